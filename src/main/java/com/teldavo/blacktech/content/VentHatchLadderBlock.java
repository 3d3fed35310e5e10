/*
 * Ladder rungs that hang from an open hatch or from the rung above, and vanish when that support
 * goes. canSurvive passes VentRules.rungHangs whether the block above is a rung or a hatch that
 * lowers ladders. updateShape turns the block to air when the cell above changes and support is
 * gone, and each removal sets off the same check in the rung below, so a whole column clears from
 * the top down.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// 检修梯：挂在敞开的检修口或上一格检修梯下面，没有碰撞，谁都能爬；上面挂不住了就消失。
public class VentHatchLadderBlock extends Block {
    /** 选中框：格子正中一条竖板。 */
    private static final VoxelShape AIMED = Block.m_49796_(3, 0, 7, 13, 16, 9);

    public VentHatchLadderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockState above = level.m_8055_(pos.m_7494_());
        boolean rung = above.m_60734_() instanceof VentHatchLadderBlock;
        /// 上面是会放梯子的敞开检修口。
        boolean hatch = above.m_60734_() instanceof VentHatchBlock
            && VentRules.lowersLadder(above.m_61143_(VentHatchBlock.FACING).m_122411_(), VentHatchBlock.swung(above));
        return VentRules.rungHangs(rung, hatch);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState othr, LevelAccessor level, BlockPos pos, BlockPos nbr) {
        // Only changes from above are checked, since support depends only on the block above.
        return dir == Direction.UP && !m_7898_(state, level, pos) ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return AIMED;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An empty collision shape lets players pass through, while the selection box stays the
        // thin panel.
        return Shapes.m_83040_();
    }

    @Override
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        return true;
    }
}
