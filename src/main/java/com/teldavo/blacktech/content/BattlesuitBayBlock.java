/*
 * Places and keeps up a two-block machine in which the lower half carries the machine block entity
 * and the upper half routes clicks and breaking down to it. Placement checks that there is room
 * above, then the placement callback writes the upper half and records the placing player as
 * owner. Each half watches its partner through neighbour updates and turns to air when the partner
 * is missing, is the same half or faces another way, which keeps the pair consistent.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A two-block-tall battlesuit bay. The lower half holds the block entity; the
 * upper half forwards to it.
 */
public class BattlesuitBayBlock extends MachineBlock {

    /**
     * Both halves store the same facing; a mismatch between them makes each half turn to air in
     * m_7417_.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    public BattlesuitBayBlock(Properties properties) {
        this(properties, 0);
    }

    public BattlesuitBayBlock(Properties properties, int grade) {
        super(properties, BattlesuitBayBlockEntity::new, grade);
        // The default state is the lower half, facing north and not working; placement only
        // changes FACING.
        m_49959_(f_49792_.m_61090_().m_61124_(WORKING, false).m_61124_(FACING, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // WORKING comes from MachineBlock; all three properties must be registered here for the
        // default state above to be valid.
        builder.m_61104_(WORKING, FACING, HALF);
    }

    public static boolean lower(BlockState state) {
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER;
    }

    /** The position of the lower half. */
    public static BlockPos lowerPos(BlockPos pos, BlockState state) {
        // For the upper half, the lower half is always the block directly below.
        return lower(state) ? pos : pos.m_7495_();
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half has a block entity.
        return lower(state) ? super.m_142194_(pos, state) : null;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        // Refuses placement at or above m_151558_() - 1, or when the block above cannot be
        // replaced, so the upper half always has room.
        if (pos.m_123342_() >= level.m_151558_() - 1 || !level.m_8055_(pos.m_7494_()).m_60629_(context)) {
            return null;
        }
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The upper half copies the placed state, so FACING and WORKING start out equal in both
        // halves.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        // The owner is recorded only when m_5776_ is false, and only when the placer is a player
        // and the block entity is a BattlesuitBayBlockEntity.
        if (!level.m_5776_() && placer instanceof Player player
                && level.m_7702_(pos) instanceof BattlesuitBayBlockEntity bay) {
            bay.setOwner(player);
        }
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only the partner side matters (up for the lower half, down for the upper half); updates
        // from every other direction leave the state unchanged.
        DoubleBlockHalf half = state.m_61143_(HALF);
        Direction other = half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN;
        if (direction == other && (!neighbour.m_60713_(this) || neighbour.m_61143_(HALF) == half
                || neighbour.m_61143_(FACING) != state.m_61143_(FACING))) {
            return Blocks.f_50016_.m_49966_();
        }
        return state;
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.m_5776_() && !lower(state)) {
            // Breaking the upper half also takes the lower half, lifting its
            // machine when the player is allowed to carry it.
            BlockPos below = pos.m_7495_();
            BlockState lower = level.m_8055_(below);
            if (lower.m_60713_(this) && lower(lower)) {
                // CarryRules.lifts decides from sneaking, an empty main hand, whether it holds a
                // pickaxe, and m_7500_.
                ItemStack held = player.m_21205_();
                boolean lifts = CarryRules.lifts(player.m_6144_(), held.m_41619_(),
                        pickaxe(held), player.m_7500_());
                if (lifts && level.m_7702_(below) instanceof MachineBlockEntity machine) {
                    machine.lift(level.m_46467_());
                }
                // A player who passes m_7500_ removes the lower half even without lifting, and
                // event 2001 is played at its position.
                if (lifts || player.m_7500_()) {
                    level.m_7731_(below, Blocks.f_50016_.m_49966_(), 35);
                    level.m_5898_(player, 2001, below, Block.m_49956_(lower));
                }
            }
        }
        // The parent break handling always runs, for both halves.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (lower(state)) {
            return super.m_6227_(state, level, pos, player, hand, hit);
        }
        // A click on the upper half is handled by the lower half.
        BlockPos below = pos.m_7495_();
        BlockState lower = level.m_8055_(below);
        // If the block below is no longer this bay, the click passes on without being handled.
        return lower.m_60713_(this) ? super.m_6227_(lower, level, below, player, hand, hit)
                : InteractionResult.PASS;
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING turns; HALF and WORKING are kept.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @SuppressWarnings("deprecation")
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that the mirror gives for the current facing.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
