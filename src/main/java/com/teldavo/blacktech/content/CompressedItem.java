/*
 * One item type stands for every compressed cell. The held item, one of it, and the tier live in
 * the stack's NBT, and every read clamps the tier and checks the held item again. of writes a
 * cell, held and tier read it back, and unpacked builds the next lower cell, or the raw item, with
 * a count of 37. Display name, rarity and tooltip all derive from those same reads, and count
 * turns a held total into a localised scale reading through CompressRules.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A compressed cell: one item of what it was pressed from, plus a tier, both kept in its NBT. It
 * names itself after what it holds and unpacks into {@link CompressRules#PER_TIER} of the tier below.
 */
public class CompressedItem extends Item {

    /**
     * NBT keys for the held item's compound and the int tier. own and plain recognise exactly
     * these two.
     */
    static final String TAG_HELD = "Held", TAG_TIER = "Tier";

    public CompressedItem(Properties props) {
        super(props);
    }

    // =====================================================================================================================
    //  Packaging
    // =====================================================================================================================

    /** A cell of {@code tier} holding one of {@code held}. */
    public static ItemStack of(ItemStack held, int tier) {
        // A null or empty held item, or a missing compressed item, gives the empty stack rather
        // than an empty cell.
        if (held == null || held.m_41619_() || !BlackTechDense.COMPRESSED.isPresent()) {
            return ItemStack.f_41583_;
        }
        ItemStack out = new ItemStack(BlackTechDense.COMPRESSED.get());
        CompoundTag tag = out.m_41784_();
        // Only one of the held item is written, and the tier is clamped into 1 to 10 on the way
        // in, so of(x, 0) makes a tier 1 cell.
        tag.m_128365_(TAG_HELD, held.m_255036_(1).m_41739_(new CompoundTag()));
        tag.m_128405_(TAG_TIER, CompressRules.clampTier(tier));
        return out;
    }

    /** Whether {@code stack} is a cell that holds something. */
    public static boolean is(ItemStack stack) {
        // A cell whose NBT holds nothing readable, or holds another cell, does not count as a
        // cell.
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof CompressedItem && !held(stack).m_41619_();
    }

    /** What a cell was pressed from, one of it — empty when there is none. */
    public static ItemStack held(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        // 10 is the compound tag type
        if (tag == null || !tag.m_128425_(TAG_HELD, 10)) return ItemStack.f_41583_;
        // A compound that reads back as an empty stack is turned into the empty result by the
        // check that follows.
        ItemStack read = ItemStack.m_41712_(tag.m_128469_(TAG_HELD));
        // A cell of a cell is never made; refuse rather than nest.
        return read.m_41619_() || read.m_41720_() instanceof CompressedItem
                ? ItemStack.f_41583_ : read.m_255036_(1);
    }

    /** Whether {@code key} is one of the tag entries a cell writes about itself. */
    public static boolean own(String key) {
        return TAG_HELD.equals(key) || TAG_TIER.equals(key);
    }

    /** Whether {@code stack} has a tag holding nothing but a cell's own entries. */
    public static boolean plain(ItemStack stack) {
        // A stack with no tag is not plain. A tag holding only Held and Tier, or no keys at all,
        // is plain.
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        if (tag == null) return false;
        for (String key : tag.m_128431_()) {
            if (!own(key)) return false;
        }
        return true;
    }

    /** This cell's own tier; {@code 0} when it is not one. */
    public static int tier(ItemStack stack) {
        CompoundTag tag = stack == null || !(stack.m_41720_() instanceof CompressedItem)
                ? null : stack.m_41783_();
        // Non-cells and untagged stacks give 0. Any stored Tier value, missing or out of range, is
        // clamped into 1 to 10, so a tagged cell always reports at least tier 1.
        return tag == null ? 0 : CompressRules.clampTier(tag.m_128451_(TAG_TIER));
    }

    /**
     * What the cell unpacks into: {@link CompressRules#fromBelow} of the tier below, or of the held
     * item itself at the first tier. Empty when it is not a cell.
     */
    public static ItemStack unpacked(ItemStack stack) {
        ItemStack held = held(stack);
        int below = CompressRules.unpackedTier(tier(stack));
        if (held.m_41619_() || below < 0) return ItemStack.f_41583_;
        // A tier 3 cell of iron unpacks to a tier 2 iron cell with count 37. A tier 1 cell yields
        // 37 of the held item itself.
        ItemStack content = below == 0 ? held : of(held, below);
        return content.m_255036_(CompressRules.fromBelow(tier(stack)));
    }

    // =====================================================================================================================
    //  What it presents as
    // =====================================================================================================================

    @Override
    public Component m_7626_(ItemStack stack) {
        ItemStack held = held(stack);
        // A cell with nothing readable keeps the item's plain name.
        if (held.m_41619_()) return super.m_7626_(stack);
        return Component.m_237110_("item.teldavo_black_tech.compressed.named",
                held.m_41786_(), CompressRules.mark(tier(stack)));
    }

    /** Rarity by tier. */
    @Override
    public Rarity m_41460_(ItemStack stack) {
        // Tier 1 is common, 2 to 5 uncommon, 6 to 9 rare and 10 epic.
        int tier = tier(stack);
        if (tier >= CompressRules.TOP_TIER) return Rarity.EPIC;
        if (tier > 5) return Rarity.RARE;
        if (tier > CompressRules.FIRST_TIER) return Rarity.UNCOMMON;
        return Rarity.COMMON;
    }

    /** What it holds, what it was pressed from, and how to unpack it. */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        String root = "tooltip.teldavo_black_tech";
        ItemStack held = held(stack);
        // With nothing held, the tooltip stops after this single line.
        if (held.m_41619_()) {
            lines.add(Component.m_237115_(root + ".compressed.empty").m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        int tier = tier(stack);
        // A tier 3 cell reports 37^3 = 50,653 items, shown whole because that is under a million.
        lines.add(Component.m_237110_(root + ".compressed.holds",
                count(CompressRules.heldIn(tier)), held.m_41786_())
                .m_130940_(ChatFormatting.GRAY));
        // What it was pressed from: the held item at the first tier, otherwise the cell one tier down.
        Component below = tier <= CompressRules.FIRST_TIER
                ? held.m_41786_() : of(held, tier - 1).m_41786_();
        lines.add(Component.m_237110_(root + ".compressed.pressed",
                CompressRules.PER_TIER, below).m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_(root + ".compressed.unpack").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * A count for display — whole below {@link CompressRules#WHOLE_BELOW}, otherwise by a scale word.
     * Built from the parts so the word is localised.
     */
    public static Component count(long held) {
        long[] read = CompressRules.shortScale(held);
        // A scale of -1 prints the count whole. Otherwise the scale word picks the key, filled
        // with the whole part and tenths. Tier 10 gives 4,808,584,372,417,849, which reads as 4.8
        // quadrillion.
        if (read[0] < 0) return Component.m_237113_(CompressRules.whole(read[1]));
        return Component.m_237110_("number.teldavo_black_tech." + CompressRules.SCALE_WORDS[(int) read[0]],
                CompressRules.whole(read[1]), String.valueOf(read[2]));
    }
}
