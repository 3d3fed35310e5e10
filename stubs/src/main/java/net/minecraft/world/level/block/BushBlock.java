// Stand-in for Minecraft's `BushBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A small plant: it stands on dirt-like ground or farmland. */
public class BushBlock extends Block {
    public BushBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** mayPlaceOn: the ground it may stand on (#dirt or farmland). */
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_204336_(BlockTags.f_144274_) || state.m_60713_(Blocks.f_50093_);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { // canSurvive: the block below is ground it may stand on
        BlockPos below = pos.m_7495_();
        return m_6266_(level.m_8055_(below), level, below);
    }
}
