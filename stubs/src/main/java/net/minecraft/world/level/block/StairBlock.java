// Stand-in for Minecraft's `StairBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class StairBlock {
}
