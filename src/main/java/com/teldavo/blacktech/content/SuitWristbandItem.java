/*
 * An item that binds itself to one battlesuit bay and then calls that bay's suit. Its tag holds
 * the bay's world id string and packed position, which together form the binding, plus an optional
 * catch flag. Using it on a bay the player may use writes the binding. A plain use passes the band
 * to SuitRecall.call and starts a one-second cooldown, while a sneak-use flips the catch flag.
 * catching and boundTo read the same tag keys for the recall's fall watch and for code matching
 * bands to a bay.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The wristband.
 * <p>
 * Using it on a battlesuit bay you may use binds it to that bay (the position
 * and the world are the whole binding); use calls the suit back
 * ({@link SuitRecall}); sneak-use switches the fall catch.
 */
public class SuitWristbandItem extends Item {

    /**
     * Holds the dimension id as a string, compared by exact text.
     */
    static final String TAG_WORLD = "BayWorld";
    /**
     * Holds the bay's lower block position packed into one long.
     */
    static final String TAG_BAY = "BayPos";
    /**
     * Whether a bound band calls the suit when its wearer falls. Off until
     * the wearer switches it on.
     */
    static final String TAG_CATCH = "Catch";

    public SuitWristbandItem(Properties properties) {
        super(properties);
    }

    /** Does this tag hold a bay binding? */
    static boolean bound(@Nullable CompoundTag tag) {
        // Both keys are required; a tag holding only one of them counts as unbound.
        return tag != null
                && tag.m_128441_(TAG_WORLD) && tag.m_128441_(TAG_BAY);
    }

    /** Is the fall catch switched on? */
    static boolean catches(@Nullable CompoundTag tag) {
        // A missing flag reads as false, so bands start with the catch off.
        return tag != null && tag.m_128471_(TAG_CATCH);
    }

    /** The bound, catching wristband this player carries, if they carry one. */
    static ItemStack catching(Player player) {
        // Only a band that is bound and has the catch on qualifies; when none is carried, the
        // caller receives an empty stack.
        return WristbandSlots.find(player, stack ->
                stack.m_41720_() instanceof SuitWristbandItem
                        && bound(stack.m_41783_()) && catches(stack.m_41783_()));
    }

    /** {@code true} iff {@code stack} is bound to exactly this bay in exactly this world. */
    static boolean boundTo(ItemStack stack, String world, BlockPos bay) {
        // The bay is matched by comparing packed longs, so it must be the lower block the binding
        // stores.
        CompoundTag tag = stack.m_41783_();
        return stack.m_41720_() instanceof SuitWristbandItem && bound(tag)
                && world.equals(tag.m_128461_(TAG_WORLD))
                && tag.m_128454_(TAG_BAY) == bay.m_121878_();
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        BlockState state = level.m_8055_(context.m_8083_());
        // Passing on any other block lets the item's normal use run instead.
        if (!(state.m_60734_() instanceof BattlesuitBayBlock)) {
            return InteractionResult.PASS;
        }
        // The client reports success without touching the tag; only the server writes the binding.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // The bay is two blocks tall; the binding is always its lower half.
        BlockPos lower = BattlesuitBayBlock.lower(state)
                ? context.m_8083_() : context.m_8083_().m_7495_();
        Player player = context.m_43723_();
        String ns = "teldavo_black_tech";
        // With no bay block entity below or no player, the click passes on unhandled.
        if (!(level.m_7702_(lower) instanceof BattlesuitBayBlockEntity bay) || player == null) {
            return InteractionResult.PASS;
        }
        // A refused owner check still consumes the click, so it does not fall through to a recall.
        if (!bay.mayUse(player)) {
            player.m_5661_(
                    Component.m_237115_("message." + ns + ".wristband.not_yours"), true);
            return InteractionResult.CONSUME;
        }
        // Creates the tag if needed and overwrites any earlier binding; an existing catch flag is
        // kept.
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(TAG_WORLD, level.m_46472_().m_135782_().toString());
        tag.m_128356_(TAG_BAY, lower.m_121878_());
        player.m_5661_(Component.m_237110_("message." + ns + ".wristband.bound",
                lower.m_123341_(), lower.m_123342_(), lower.m_123343_()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_()) {
            // On the client the stack is returned without a call; the server does the work.
            return InteractionResultHolder.m_19090_(stack);
        }
        String ns = "teldavo_black_tech";
        // Sneak-use switches the fall catch, without a cooldown.
        if (player.m_6144_()) {
            // A band with no flag yet reads as off, so the first sneak-use arms it.
            boolean arming = !catches(stack.m_41783_());
            stack.m_41784_().m_128379_(TAG_CATCH, arming);
            player.m_5661_(Component.m_237115_("message." + ns
                    + ".wristband.catch_" + (arming ? "on" : "off")), true);
            return InteractionResultHolder.m_19096_(stack);
        }
        // The cooldown of 20 ticks applies after every call, refused ones included.
        if (player instanceof ServerPlayer server) {
            player.m_5661_(SuitRecall.call(server, stack), true);
            // One call per second.
            player.m_36335_().m_41524_(this, 20);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";
        CompoundTag tag = stack.m_41783_();
        // A bound band shows the decoded bay coordinates and the stored world; otherwise it shows
        // the unbound line.
        if (bound(tag)) {
            BlockPos at = BlockPos.m_122022_(tag.m_128454_(TAG_BAY));
            tooltip.add(Component.m_237110_("tooltip." + ns + ".wristband.bound",
                    at.m_123341_(), at.m_123342_(), at.m_123343_(), tag.m_128461_(TAG_WORLD))
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.m_237115_("tooltip." + ns + ".wristband.unbound")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // The catch line and the two help lines are always added, bound or not.
        tooltip.add(Component.m_237115_("tooltip." + ns + ".wristband."
                + (catches(tag) ? "catch_on" : "catch_off")).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".wristband.near")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".wristband.use")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
