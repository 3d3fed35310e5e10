// Stand-in for Minecraft's `RenderShape` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class RenderShape {
}
