// Stand-in for Minecraft's `LiquidBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock {
}
