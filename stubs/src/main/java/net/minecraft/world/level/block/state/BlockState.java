// Stand-in for Minecraft's `BlockState` (host): only the members this mod calls.
package net.minecraft.world.level.block.state;

public class BlockState {
}
