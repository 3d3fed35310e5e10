/*
 * Defines a directional QiLightBlock whose FACING, taken from the clicked face, selects both its
 * shape from a precomputed table and the neighbour it needs for support. Placement, the support
 * test and neighbour updates all look at the block opposite FACING. Placement is refused when that
 * block's face cannot hold it, and a later change on that side turns the panel into the default
 * state of Blocks.f_50016_. Rotation and mirroring only remap FACING, leaving LIT and POWERED as
 * they were.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A light panel mounted on a wall, floor or ceiling.
 *
 * <p>It carries a {@code FACING}: the direction it points, away from the block it is
 * attached to. It needs a sturdy face behind it and breaks when that support goes.
 */
public class PanelLightBlock extends QiLightBlock {

    /** Which way the panel points -- away from the block it is attached to. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    /** One shape per facing, indexed by the facing's 3D data value. */
    private static final VoxelShape[] SHAPES = shapes(HallRules.PANEL_BOX);

    public PanelLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state sets every property registered in m_7926_: FACING starts UP, and LIT
        // and POWERED start false.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.UP)
                .m_61124_(LIT, Boolean.FALSE).m_61124_(POWERED, Boolean.FALSE));
    }

    /**
     * Builds a six-entry table from one base box by running HallRules.turnBox once per direction
     * and storing each result at that direction's m_122411_ value, the same index m_5940_ reads.
     */
    protected static VoxelShape[] shapes(int[] box) {
        VoxelShape[] shapes = new VoxelShape[6];
        for (Direction direction : Direction.values()) {
            int[] b = HallRules.turnBox(box, direction.m_122411_());
            shapes[direction.m_122411_()] = Block.m_49796_(b[0], b[1], b[2], b[3], b[4], b[5]);
        }
        return shapes;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // super is not called here, so all three properties must be listed for the default state
        // in the constructor to set them.
        builder.m_61104_(FACING, LIT, POWERED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape is a direct array lookup, so no shape is built per call.
        return SHAPES[state.m_61143_(FACING).m_122411_()];
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING is the clicked face, so the panel points away from the block it was placed on.
        BlockState state = m_49966_().m_61124_(FACING, context.m_43719_());
        // When m_60710_ rejects the state, null is returned instead of a state; otherwise the
        // state passes through powered with the same context.
        return state.m_60710_(context.m_43725_(), context.m_8083_())
                ? powered(state, context)
                : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(FACING);
        // Example: FACING UP means wall is the block below pos, and its UP face is the one tested.
        BlockPos wall = pos.m_121945_(facing.m_122424_());
        return level.m_8055_(wall).m_60783_(level, wall, facing);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // The panel breaks as soon as the block behind it can no longer hold it.
        if (direction == state.m_61143_(FACING).m_122424_() && !state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        // Changes on any other side, or while the support still holds, are left to QiLightBlock.
        return super.m_7417_(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING is turned; LIT and POWERED carry over unchanged.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring goes through m_60717_ with the rotation derived from the current FACING.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
