// Stand-in for Minecraft's `GrassBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class GrassBlock {
}
