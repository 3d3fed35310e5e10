/*
 * Keeps an ordered list of stop positions in the remote's tag under ROUTE, appends to it when a
 * stop is clicked with m_36341_ true, and clears or reports it when used in the air. route is the
 * one reader, shared by the air use and the tooltip, and it never returns more than
 * LiftRules.MOST_STOPS entries; the click path enforces the same cap when writing. All writes and
 * messages happen where m_5776_ is false.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * <p>
 * A remote that remembers a route of lift stops. Sneak-clicking a stop adds it to the route, in the order tapped;
 * sneak-using the remote in the air clears the route.
 * </p>
 */
public class LiftRemoteItem extends Item {
    /** The remembered stops, a vanilla list of {@code {X,Y,Z}} in the order they were tapped. */
    public static final String ROUTE = "LiftRoute";

    public LiftRemoteItem(Properties properties) {
        super(properties);
    }

    /** The remembered stops, in the order they were tapped. */
    public static List<BlockPos> route(ItemStack remote) {
        // With no tag at all the route is an empty list, never null.
        List<BlockPos> out = new ArrayList<>();
        CompoundTag tag = remote.m_41783_();
        if (tag == null) return out;
        ListTag list = tag.m_128437_(ROUTE, 10); // 10: compound tags
        // The loop stops at MOST_STOPS, so a tag carrying 25 entries still reads as its first 20.
        for (int i = 0; i < list.size() && out.size() < LiftRules.MOST_STOPS; i++)
            out.add(NbtUtils.m_129239_(list.m_128728_(i)));
        return out;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // Without a player, or with m_36341_ false, the click passes on untouched.
        if (player == null || !player.m_36341_()) return InteractionResult.PASS;

        Level level = context.m_43725_();
        BlockPos stop = context.m_8083_();
        if (LiftStopBlock.facing(level, stop) == null) {
            if (!level.m_5776_())
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.remote.not_stop"), true);
            return InteractionResult.FAIL;
        }
        // The stop check and its refusal run first, so the side where m_5776_ is true also returns
        // FAIL for a non-stop; only a real stop gets SUCCESS there.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        ItemStack remote = context.m_43722_();
        ListTag list = remote.m_41784_().m_128437_(ROUTE, 10);
        // The cap is checked before adding: with 19 stored the 20th is taken and the 21st refused.
        // The same stop may be added twice, since nothing checks for repeats.
        if (list.size() >= LiftRules.MOST_STOPS) {
            player.m_5661_(Component.m_237110_("message.teldavo_black_tech.lift.remote.full", LiftRules.MOST_STOPS), true);
            return InteractionResult.FAIL;
        }
        list.add(NbtUtils.m_129224_(stop));
        // Putting the list back under ROUTE keeps the new stop even when no route was stored
        // before and the read could not have come from the tag.
        remote.m_41784_().m_128365_(ROUTE, list);
        // The count sent is the size after adding, so the first stop marked reports 1.
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech.lift.remote.marked",
                list.size(), stop.m_123341_(), stop.m_123342_(), stop.m_123343_()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack remote = player.m_21120_(hand);
        if (level.m_5776_()) return InteractionResultHolder.m_19090_(remote);
        if (player.m_36341_()) {
            // Only the ROUTE entry is removed; a remote with no tag has nothing to remove but
            // still reports that it was cleared.
            if (remote.m_41783_() != null) remote.m_41783_().m_128473_(ROUTE);
            player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.remote.cleared"), true);
            return InteractionResultHolder.m_19096_(remote);
        }
        List<BlockPos> route = route(remote);
        if (route.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.teldavo_black_tech.lift.remote.empty"), true);
        } else {
            // Only the count and the first stop are reported, not the whole list.
            BlockPos first = route.get(0);
            player.m_5661_(Component.m_237110_("message.teldavo_black_tech.lift.remote.route",
                    route.size(), first.m_123341_(), first.m_123342_(), first.m_123343_()), true);
        }
        return InteractionResultHolder.m_19096_(remote);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // The stored count is shown against the MOST_STOPS cap, using the capped reading from
        // route.
        lines.add(Component.m_237110_("tooltip.teldavo_black_tech.lift_remote.route", route(stack).size(), LiftRules.MOST_STOPS).m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech.lift_remote.mark").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech.lift_remote.give").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech.lift_remote.read").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
