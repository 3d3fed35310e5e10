// Stand-in for Minecraft's `BlockEntityTicker` (host): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntityTicker<T> {
}
