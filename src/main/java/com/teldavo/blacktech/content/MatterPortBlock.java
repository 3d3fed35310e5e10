/*
 * Defines a facing machine block of a given tier whose block entity is a MatterPortBlockEntity. It
 * tells MatterStore about the level each time a port appears at or leaves a position.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** One matter port block: a facing machine block that tells the matter store when a port is placed or removed. */
public class MatterPortBlock extends FacingMachineBlock {

    public MatterPortBlock(BlockBehaviour.Properties props, int tier) {
        super(props, MatterPortBlockEntity::new, tier);
    }

    /** Only a change of block counts, not a change of state of the same block. */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
        super.m_6807_(state, level, pos, old, movedByPiston);
        // A new state of the same block leaves the store alone; any other old block, air included,
        // triggers changed.
        if (!old.m_60713_(state.m_60734_())) MatterStore.changed(level);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean movedByPiston) {
        super.m_6810_(state, level, pos, now, movedByPiston);
        // Mirrors placement: changed runs only when the new block is a different block.
        if (!now.m_60713_(state.m_60734_())) MatterStore.changed(level);
    }
}
