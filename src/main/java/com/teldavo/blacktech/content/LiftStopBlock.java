/*
 * A horizontally facing lift stop that carries two flags: POWERED, set while a car is docked,
 * which drives both its light and its redstone output, and TRIGGERED, which remembers the last
 * redstone input so only a rise calls the lift. Calls come from a hand click or a rising signal
 * and go to whichever lift LiftPlatform.serving finds. Lighting is switched from outside through
 * the static light method, and a self-renewing check every CHECK_TICKS clears it once
 * LiftPlatform.dockedAt finds no car.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * <p>
 * A lift stop. Right-clicking it or a rising redstone signal calls the lift serving it via
 * {@link LiftPlatform#call(BlockPos)}; while a car is docked here it is lit and gives off a redstone signal.
 * </p>
 */
public class LiftStopBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;
    public static final BooleanProperty TRIGGERED = BlockStateProperties.f_61360_;
    /** The light level while a car is docked. */
    public static final int LIGHT = 10;
    /** The redstone signal strength while a car is docked. */
    public static final int SIGNAL = 15;
    /** How often a lit stop re-checks that a car is still docked here. */
    public static final int CHECK_TICKS = 20;

    public LiftStopBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new stop starts facing north with both flags false; placement then sets the facing.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(POWERED, false)
                .m_61124_(TRIGGERED, false));
    }

    /** The light this state gives off: {@code 10} while a car is docked, else {@code 0}. */
    public static int light(BlockState state) {
        return state.m_61143_(POWERED) ? LIGHT : 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties are registered here, which the default state above relies on to set
        // them.
        builder.m_61104_(f_54117_, POWERED, TRIGGERED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_54117_, context.m_8125_());
    }

    /** The direction this stop faces, or {@code null} if {@code pos} is not a stop at all. */
    public static Direction facing(BlockGetter level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Any other block, air included, gives null, which callers read as not a stop.
        return state.m_60734_() instanceof LiftStopBlock ? state.m_61143_(f_54117_) : null;
    }

    /** Turn the light on or off in place. A no-op if {@code pos} isn't a stop, or if nothing would change. */
    public static void light(Level level, BlockPos pos, boolean docked) {
        // Nothing changes where m_5776_ is true, or unless m_46749_ holds for the position.
        if (level.m_5776_() || !level.m_46749_(pos)) return;
        BlockState state = level.m_8055_(pos);
        // When POWERED already equals docked, the method returns before writing the state or
        // scheduling a second check.
        if (!(state.m_60734_() instanceof LiftStopBlock stop) || state.m_61143_(POWERED) == docked) return;
        level.m_7731_(pos, state.m_61124_(POWERED, docked), 3);
        // Only switching on schedules a check; the check below then renews itself while a car
        // stays, so a dark stop has none pending.
        if (docked) level.m_186460_(pos, stop, CHECK_TICKS);
    }

    // A held lift platform passes, so the item can place a car on this stop.
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (player.m_21120_(hand).m_41720_() instanceof LiftPlatformItem) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        LiftPlatform lift = LiftPlatform.serving((ServerLevel) level, pos);
        if (lift == null) {
            // Report the reach when no lift serves this stop.
            player.m_5661_(Component.m_237110_("message.teldavo_black_tech.lift.none", LiftPlatform.reach()), true);
        } else {
            // The boolean from call picks the message: true gives the called text, false the here
            // text.
            player.m_5661_(Component.m_237115_(lift.call(pos) ? "message.teldavo_black_tech.lift.called" : "message.teldavo_black_tech.lift.here"), true);
        }
        // CONSUME is returned on every path past the m_5776_ check, even when no lift serves the
        // stop.
        return InteractionResult.CONSUME;
    }

    /**
     * A redstone signal calls the lift too. Only the rising edge calls; dropping the signal again only clears the
     * trigger.
     */
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
        if (level.m_5776_()) return;
        boolean signal = signalled(level, pos);
        // Updates that leave the input as TRIGGERED already records are ignored, so a held signal
        // calls only once.
        if (signal == state.m_61143_(TRIGGERED)) return;
        // TRIGGERED is stored before the lift is looked up, so the edge is recorded even when no
        // lift serves the stop; a falling edge ends here.
        level.m_7731_(pos, state.m_61124_(TRIGGERED, signal), 2);
        if (!signal) return;
        LiftPlatform lift = LiftPlatform.serving((ServerLevel) level, pos);
        if (lift != null) lift.call(pos);
    }

    /** Whether any neighbour of {@code pos} feeds a signal into it; other stops do not count. */
    static boolean signalled(Level level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            BlockPos near = pos.m_121945_(side);
            // Skipping other stops keeps a lit neighbour, which outputs SIGNAL on every side, from
            // calling this one.
            if (level.m_8055_(near).m_60734_() instanceof LiftStopBlock) continue;
            if (level.m_277185_(near, side) > 0) return true;
        }
        return false;
    }

    /** While lit, keeps checking that a car is still docked here, and goes dark once none is. */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A check that arrives after the stop went dark does nothing and is not renewed.
        if (!state.m_61143_(POWERED)) return;
        // A car still docked renews the check CHECK_TICKS later; otherwise POWERED is cleared,
        // which drops light and signal together.
        if (LiftPlatform.dockedAt(level, pos) != null) level.m_186460_(pos, this, CHECK_TICKS);
        else level.m_7731_(pos, state.m_61124_(POWERED, false), 3);
    }

    @Override
    public boolean m_7899_(BlockState state) { return true; }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The same strength goes out on every side: 15 while docked, 0 otherwise.
        return state.m_61143_(POWERED) ? SIGNAL : 0;
    }

    @Override
    public void m_5871_(ItemStack stack, BlockGetter level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech.lift_stop.set").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech.lift_stop.call").m_130940_(ChatFormatting.GRAY));
    }
}
