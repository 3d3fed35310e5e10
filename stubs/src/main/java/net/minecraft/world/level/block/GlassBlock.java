// Stand-in for Minecraft's `GlassBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class GlassBlock {
}
