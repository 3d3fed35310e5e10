/*
 * A hollow duct block whose state holds a facing plus OPEN and LIT flags, with one shape per
 * facing built once that leaves out the wall on the back face. Placing it, replacing it with
 * another block, or a neighbour change all call VentLines.changed so the lines are rebuilt; the
 * neighbour case skips this when level.m_5776_() is true. A right click hands the position and
 * player to VentLines.tell when level.m_5776_() is false. Each block carries a
 * VentSegmentBlockEntity and uses whatever ticker BlackTechVents gives for the level.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A vent duct segment: a hollow block walled on every side but its open front.
 * Any change to it tells {@link VentLines} to rebuild the lines; right-clicking it reports its line.
 */
public class VentSegmentBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /** Wall thickness, in pixels. */
    private static final int WALL_PIXELS = VentRules.WALL_PIXELS;
    private static final int BLOCK_PIXELS = VentRules.BLOCK_PIXELS;

    /** The shape for each facing: all six walls but the one opposite the facing. */
    private static final VoxelShape[] SHAPES = shapes();

    /**
     * walls has one box per index, each WALL_PIXELS thick against one side: 0 is y 0..2, 1 is y
     * 14..16, 2 and 3 are the low and high z sides, and 4 and 5 are the low and high x sides. For
     * each facing, every wall except the one on the side opposite the facing is added, so the
     * missing wall is on the face that back returns.
     */
    private static VoxelShape[] shapes() {
        VoxelShape[] walls = {
                Block.m_49796_(0, 0, 0, 16, WALL_PIXELS, 16),
                Block.m_49796_(0, 16 - WALL_PIXELS, 0, 16, 16, 16),
                Block.m_49796_(0, 0, 0, 16, 16, WALL_PIXELS),
                Block.m_49796_(0, 0, 16 - WALL_PIXELS, 16, 16, 16),
                Block.m_49796_(0, 0, 0, WALL_PIXELS, 16, 16),
                Block.m_49796_(16 - WALL_PIXELS, 0, 0, 16, 16, 16)
        };
        // Six entries, one per Direction value, each stored at its facing's m_122411_ index, the
        // same index m_5940_ reads.
        VoxelShape[] out = new VoxelShape[6];
        for (Direction facing : Direction.values()) {
            VoxelShape shape = Shapes.m_83040_();
            for (Direction side : Direction.values()) if (side != facing.m_122424_()) {
                shape = Shapes.m_83110_(shape, walls[side.m_122411_()]);
            }
            out[facing.m_122411_()] = shape;
        }
        return out;
    }

    public VentSegmentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH with OPEN and LIT false.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false).m_61124_(LIT, false));
    }

    /** The back of the segment, opposite its facing; south if the state has no facing. */
    public static Direction back(BlockState state) {
        // A state without FACING falls back to SOUTH, so callers can pass any block's state.
        return state.m_61138_(FACING) ? state.m_61143_(FACING).m_122424_() : Direction.SOUTH;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, OPEN, LIT);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The facing is set opposite to the context's m_7820_ direction, so back ends up equal to
        // that direction, and that is the face where the wall is missing and where VentRules.joins
        // lets a segment join.
        return m_49966_().m_61124_(FACING, context.m_7820_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returns the shape built for the state's facing; nothing is computed per call.
        return SHAPES[state.m_61143_(FACING).m_122411_()];
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Answers false for every path computation type.
        return false;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        // Any neighbour change asks for a rebuild, except when level.m_5776_() is true.
        if (!level.m_5776_()) VentLines.changed(level);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // Fires only when the old state is of another block, so changes to FACING, OPEN or LIT on
        // the same block do not ask for a rebuild here.
        if (!old.m_60713_(state.m_60734_())) VentLines.changed(level);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        super.m_6810_(state, level, pos, now, moving);
        // Likewise, a removal asks for a rebuild only when the new state is of another block, not
        // when only this block's properties change.
        if (!now.m_60713_(state.m_60734_())) VentLines.changed(level);
    }

    /** A right click tells the player about the line this segment is on. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // When m_5776_ is true the click reports SUCCESS without telling anything; otherwise
        // VentLines.tell runs and the click is consumed.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        VentLines.tell(level, pos, player);
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new VentSegmentBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The ticker depends only on the level; the state and type are not consulted.
        return BlackTechVents.ticker(level);
    }
}
