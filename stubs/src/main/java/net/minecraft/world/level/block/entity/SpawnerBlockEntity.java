// Stand-in for Minecraft's `SpawnerBlockEntity` (host): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A mob spawner's block entity (nothing spawns here). */
public class SpawnerBlockEntity extends BlockEntity {
    public SpawnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
