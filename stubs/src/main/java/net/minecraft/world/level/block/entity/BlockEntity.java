// Stand-in for Minecraft's `BlockEntity` (host): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
