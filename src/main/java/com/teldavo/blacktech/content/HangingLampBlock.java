/*
 * A light block with two forms, hanging from the block above or standing on the block below,
 * chosen by HANGING. Placement tries the vertical directions in the player's look order and takes
 * the first form that can survive. Survival checks only the holder's face, and a change on that
 * side with no support left turns the lamp into air. The shape depends on the form and on whether
 * the block was built as a lantern.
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * <p>灯有两种形态：吊在上方的方块下，或立在下方的方块上</p>
 *
 * <p>它只靠上下两个面中的一个承着；承着它的那一面没了，灯就消失</p>
 */
public class HangingLampBlock extends QiLightBlock {

    /** 真 = 吊着；假 = 立在地上 */
    public static final BooleanProperty HANGING = BlockStateProperties.f_61435_;

    // 立在地上的灯
    private static final VoxelShape LAMP_STANDING = Shapes.m_83110_(
            Block.m_49796_(4, 0, 4, 12, 8, 12),
            Block.m_49796_(5, 8, 5, 11, 10, 11));
    // 吊着的灯，上面连一截绳到顶
    private static final VoxelShape LAMP_HANGING = Shapes.m_83124_(
            Block.m_49796_(4, 2, 4, 12, 10, 12),
            Block.m_49796_(5, 10, 5, 11, 12, 11),
            Block.m_49796_(7, 12, 7, 9, 16, 9));

    // 灯笼的立地与吊挂形态
    private static final VoxelShape LANTERN_STANDING = Shapes.m_83110_(
            Block.m_49796_(3, 1, 3, 13, 11, 13),
            Block.m_49796_(5, 0, 5, 11, 12, 11));
    /**
     * Coordinates are in sixteenths of a block; each hanging shape ends in a thin column reaching
     * y 16 to meet the block above.
     */
    private static final VoxelShape LANTERN_HANGING = Shapes.m_83124_(
            Block.m_49796_(3, 3, 3, 13, 13, 13),
            Block.m_49796_(5, 2, 5, 11, 14, 11),
            Block.m_49796_(7, 14, 7, 9, 16, 9));

    /**
     * Only selects which pair of shapes is used.
     */
    private final boolean lantern;

    public HangingLampBlock(BlockBehaviour.Properties properties, boolean lantern) {
        super(properties);
        this.lantern = lantern;
        // New lamps default to standing, unlit and unpowered; LIT and POWERED come from
        // QiLightBlock.
        m_49959_(this.f_49792_.m_61090_().m_61124_(HANGING, false).m_61124_(LIT, false).m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be declared here, or setting LIT or POWERED on a state would
        // fail.
        builder.m_61104_(HANGING, LIT, POWERED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        boolean hanging = state.m_61143_(HANGING);
        if (lantern) {
            return hanging ? LANTERN_HANGING : LANTERN_STANDING;
        }
        return hanging ? LAMP_HANGING : LAMP_STANDING;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // 按视线方向依次试上下两向：朝上则吊着，朝下则立着，取第一个站得住的
        for (Direction direction : context.m_6232_()) {
            // Horizontal directions are skipped, so at most two candidates are tried.
            if (direction.m_122434_() != Direction.Axis.Y) {
                continue;
            }
            boolean hanging = direction == Direction.UP;
            BlockState candidate = m_49966_().m_61124_(HANGING, hanging);
            // Looking up tries hanging first; if the block above cannot hold it, the standing form
            // is tried next.
            if (candidate.m_60710_(context.m_43725_(), context.m_8083_())) {
                return powered(candidate, context);
            }
        }
        // Null refuses the placement when neither face can hold the lamp.
        return null;
    }

    /** 承着它的那个格子：吊着在上，立着在下 */
    private static Direction holder(BlockState state) {
        return state.m_61143_(HANGING) ? Direction.UP : Direction.DOWN;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // 只看承着它的那一个面
        Direction toward = holder(state);
        // Uses the holder neighbour's face that points back at the lamp.
        return Block.m_49863_(level, pos.m_121945_(toward), toward.m_122424_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change on the holder's side re-checks survival; other neighbour changes go to the
        // parent.
        return direction == holder(state) && !state.m_60710_(level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, direction, neighbour, level, pos, neighbourPos);
    }
}
