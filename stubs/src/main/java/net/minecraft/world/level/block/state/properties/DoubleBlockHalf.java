// Stand-in for Minecraft's `DoubleBlockHalf` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
}
