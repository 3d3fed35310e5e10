// Stand-in for Minecraft's `AbstractGlassBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class AbstractGlassBlock {
}
