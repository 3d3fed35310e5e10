/*
 * Stores a two-step mark on the item stack and uses it to pair two Twinned block entities.
 * onItemUseFirst acts only on a Twinned target. With no mark it writes the target's world name and
 * packed position into the stack's tag. With a mark it checks pairability, loads the marked block,
 * requires the same class, calls letGo on both sides, then calls pairWith on each and wipes the
 * mark. A crouching use in the air clears a mark, and the tooltip reads the same two tag keys.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The pairing talisman: links two twinned blocks of the same kind.
 *
 * <p>Touch the talisman to one block and it remembers that block's place and world. Touch
 * it to a second block that may be paired with the first and is of the same kind, and the
 * two are paired: each learns the other's place and world. Any earlier pairings of either
 * block are released first. The talisman is emptied afterwards and may be used again. To
 * forget a mark, crouch and use it in the air.
 */
public class PairingTalismanItem extends Item {

    /**
     * Both keys are written and cleared together, and only markedWorld decides whether a mark
     * exists, so a place stored without a world counts as unmarked.
     */
    static final String TAG_WORLD = "PadWorld";
    static final String TAG_PLACE = "PadPlace";

    public PairingTalismanItem(Properties properties) {
        super(properties);
    }

    /** The world this talisman is currently set to, or nothing. */
    static String markedWorld(ItemStack stack) {
        // An empty string means no mark throughout this class, so callers test isEmpty rather than
        // null.
        CompoundTag tag = stack.m_41783_();
        // 8 is the string tag type.
        return tag != null && tag.m_128425_(TAG_WORLD, 8)
                ? tag.m_128461_(TAG_WORLD)
                : "";
    }

    /** The place this talisman is currently set to, packed. */
    static long markedPlace(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // With no tag this yields 0L; every caller here reads the place only after markedWorld is
        // non-empty.
        return tag == null ? 0L : tag.m_128454_(TAG_PLACE);
    }

    /**
     * Removes both keys so markedWorld returns empty afterwards; called after a pairing, when the
     * marked block is gone, and on a crouching use in the air.
     */
    static void wipe(ItemStack stack) {
        stack.m_41749_(TAG_WORLD);
        stack.m_41749_(TAG_PLACE);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.m_43725_();
        // Returning PASS here means the talisman does nothing for blocks that have no Twinned
        // block entity.
        if (!(level.m_7702_(context.m_8083_()) instanceof Twinned pad)) {
            return InteractionResult.PASS;
        }
        // When m_5776_ reports true the method answers SUCCESS without touching the stack; every
        // tag write happens on the ServerLevel path below.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.m_43723_();
        // A ServerLevel is required because HeavenSight.worldName and HeavenSight.world both work
        // from one.
        if (!(level instanceof ServerLevel here)) {
            return InteractionResult.PASS;
        }
        String world = HeavenSight.worldName(here);
        // The position is packed into a long, the same form stored under TAG_PLACE and decoded
        // later with BlockPos.m_122022_.
        long place = context.m_8083_().m_121878_();

        String held = markedWorld(stack);
        // First touch: the mark is stored and the method returns, so no pairing check runs on the
        // first block.
        if (held.isEmpty()) {
            stack.m_41784_().m_128359_(TAG_WORLD, world);
            stack.m_41784_().m_128356_(TAG_PLACE, place);
            tell(player, "pairing_talisman.marked");
            return InteractionResult.SUCCESS;
        }
        // A mark that cannot pair with this block (such as the same block again) is refused.
        long heldPlace = markedPlace(stack);
        if (!HeavenRules.pairable(held, heldPlace, world, place)) {
            tell(player, "pairing_talisman.same");
            return InteractionResult.SUCCESS;
        }
        // Look up the marked block; it must still be there and be of the same kind.
        ServerLevel to = HeavenSight.world(here.m_7654_(), held);
        // If the named world cannot be resolved, to is null and toBlock stays null, which falls
        // into the gone branch and wipes the mark.
        BlockEntity toBlock = to == null ? null : to.m_7702_(BlockPos.m_122022_(heldPlace));
        if (!(toBlock instanceof Twinned other)) {
            // The marked block is gone; forget the mark.
            wipe(stack);
            tell(player, "pairing_talisman.gone");
            return InteractionResult.SUCCESS;
        }
        // Exact class equality is required, so a subclass and its parent are refused even though
        // both are Twinned; the mark is kept so another block can be tried.
        if (other.getClass() != pad.getClass()) {
            tell(player, "pairing_talisman.other_kind");
            return InteractionResult.SUCCESS;
        }
        // Release any earlier pairings of both blocks first.
        letGo(pad, world, place);
        letGo(other, held, heldPlace);

        pad.pairWith(held, heldPlace);
        other.pairWith(world, place);
        // Both casts succeed together because the classes already match; pad was touched second
        // and becomes the receiver, other was marked first and becomes the sender.
        if (pad instanceof QiRelayBlockEntity receiver && other instanceof QiRelayBlockEntity sender) {
            // The relay marked first sends; the one touched now receives.
            sender.sends(true);
            receiver.sends(false);
            sender.meet(receiver);
            receiver.meet(sender);
        }
        // The mark is wiped only after both pairWith calls; the message then decodes heldPlace
        // from the local copy, since the tag is gone.
        wipe(stack);
        BlockPos mark = BlockPos.m_122022_(heldPlace);
        tell(player, "pairing_talisman.paired",
                mark.m_123341_(), mark.m_123342_(), mark.m_123343_(), held);
        return InteractionResult.SUCCESS;
    }

    /**
     * Frees a pad's current twin, but only if that twin still names the given place as its
     * own twin and is of the same kind. A twin in an unknown or unloaded world is left alone.
     */
    private static void letGo(Twinned pad, String fromWorld, long fromPlace) {
        // Returns early for a null or unpaired pad, for one that is not a BlockEntity, or for one
        // whose level is not a ServerLevel, since the twin lookup needs the server.
        if (pad == null || !pad.paired() || !(pad instanceof BlockEntity block)
                || !(block.m_58904_() instanceof ServerLevel here)) {
            return;
        }
        ServerLevel there = HeavenSight.world(here.m_7654_(), pad.twinWorld());
        BlockPos twinPos = BlockPos.m_122022_(pad.twinPlace());
        // A twin in an unknown world or at a position m_46749_ rejects is skipped, so its stored
        // link stays as it is.
        if (there == null || !there.m_46749_(twinPos)) {
            return;
        }
        // The twin is unpaired only if HeavenRules.twins matches its stored twin with fromWorld
        // and fromPlace; a twin that has already moved on to another partner keeps that pairing.
        if (there.m_7702_(twinPos) instanceof Twinned twin
                && twin.getClass() == pad.getClass()
                && HeavenRules.twins(fromWorld, fromPlace, twin.twinWorld(), twin.twinPlace())) {
            twin.unpair();
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a crouching player holding a marked talisman reaches the wipe; every other use
        // returns m_19098_ with the stack unchanged.
        if (player.m_6144_() && !markedWorld(stack).isEmpty()) {
            if (!level.m_5776_()) {
                wipe(stack);
                tell(player, "pairing_talisman.wiped");
            }
            // The wipe and message run only when m_5776_ is false, but both sides return through
            // m_19092_ with m_5776_ as its flag.
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // True exactly when a mark exists, using the same empty-string test as onItemUseFirst.
        return !markedWorld(stack).isEmpty();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // This id matches the prefix used by tell, so tooltip keys and message keys share a
        // namespace.
        String id = "teldavo_black_tech";
        String held = markedWorld(stack);
        if (held.isEmpty()) {
            tooltip.add(Component.m_237115_("tooltip." + id + ".pairing_talisman.blank")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Coordinates and world are passed in the same order as the paired message: x, y, z, then
        // world name.
        BlockPos place = BlockPos.m_122022_(markedPlace(stack));
        tooltip.add(Component.m_237110_("tooltip." + id + ".pairing_talisman.marked",
                        place.m_123341_(), place.m_123342_(), place.m_123343_(), held)
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237115_("tooltip." + id + ".pairing_talisman.wipe")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * player comes straight from context.m_43723_, so a null player is skipped; true is passed
     * with every message.
     */
    private static void tell(Player player, String key, Object... args) {
        if (player != null) {
            player.m_5661_(Component.m_237110_("message.teldavo_black_tech." + key, args), true);
        }
    }
}
