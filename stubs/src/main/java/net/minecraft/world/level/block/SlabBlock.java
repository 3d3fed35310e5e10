// Stand-in for Minecraft's `SlabBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class SlabBlock {
}
