/*
 * Places a lift car on the stop block that was clicked, once the block is confirmed as a stop, no
 * car already docks there and the new car's box is free. LiftStopBlock.facing supplies the shaft
 * direction handed to the car, and once the car is added the stop is lit through
 * LiftStopBlock.light.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * <p>
 * The right-clickable kit that drops a {@link LiftPlatform} on a marked stop.
 * </p>
 */
public class LiftPlatformItem extends Item {

    public LiftPlatformItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos stop = context.m_8083_();
        Player player = context.m_43723_();

        // facing returns null for any block that is not a stop, and that is the only way this
        // check fails.
        Direction shaft = LiftStopBlock.facing(level, stop);
        if (shaft == null) {
            // The refusal message is sent only where m_5776_ is false, although FAIL is returned
            // on both sides.
            if (player != null && !level.m_5776_())
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.not_stop"), true);
            return InteractionResult.FAIL;
        }
        // Where m_5776_ is true the use succeeds without building anything; the car is made,
        // checked and added only on the other side.
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        LiftPlatform lift = BlackTechLifts.PLATFORM.get().m_20615_(level);
        if (lift == null) return InteractionResult.FAIL;

        // settle runs before the room check because the box tested next is taken from the car
        // after settling.
        lift.settle(stop, shaft);

        // Refuse when a car already docks here or the new car would not fit.
        if (LiftPlatform.dockedAt(level, stop) != null
                || !level.m_45756_(lift, lift.m_20191_().m_82406_(0.001))) {
            if (player != null)
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.no_room"), true);
            return InteractionResult.FAIL;
        }
        level.m_7967_(lift);
        LiftStopBlock.light(level, stop, true);

        if (player != null) {
            player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.placed"), true);
            // The stack shrinks by one only when there is a player whose m_150110_ value has
            // f_35937_ false; with no player the car is placed and nothing is used up.
            if (!player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech.lift_platform.set").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech.lift_platform.ride").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech.lift_platform.take_up").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
