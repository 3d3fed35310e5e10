/*
 * Static helpers that read and write a handheld filter's definition in the stack's NBT and turn it
 * into a FilterRules.Filter for matching. Every write ends in tidy, so a filter with nothing set
 * ends up with no tag, and every read falls back to defaults when the tag or key is missing.
 * thing() is the single conversion from a stack to the registry id, NBT text and tag set that
 * FilterRules compares. Read caches a parsed filter beside a copy of its stack so lets can be
 * asked many times without reparsing.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads a filter off an item: the handheld one, which is a definition carried rather than installed.
 *
 * <p>The definition lives in the stack's own NBT: {@code Entries}, each a one-item stack with its
 * {@code Place}, beside the {@code Deny}, {@code MatchTag} and {@code MatchData} flags and, on an
 * advanced filter, the chosen {@code Tag}.</p>
 */
public final class ItemFilters {

    public static final String TAG_ENTRIES = "Entries";
    public static final String TAG_PLACE = "Place";
    public static final String TAG_DENY = "Deny";
    public static final String TAG_MATCH_TAG = "MatchTag";
    public static final String TAG_MATCH_DATA = "MatchData";
    public static final String TAG_CHOSEN = "Tag";

    private ItemFilters() {}

    /** The identity a stack is judged as — the one place that decides "what is this item". */
    public static FilterRules.Thing thing(ItemStack stack) {
        // An empty or null stack becomes a Thing with empty id and data and no tags.
        if (stack == null || stack.m_41619_()) return new FilterRules.Thing("", "", Set.of());
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        Set<String> tags = new HashSet<>();
        // Tags are kept as their id strings, the same form offered() uses, so a chosen tag
        // compares as text.
        stack.m_204131_().forEach(tag -> tags.add(tag.f_203868_().toString()));
        CompoundTag data = stack.m_41783_();
        return new FilterRules.Thing(id == null ? "" : id.toString(),
                data == null || data.m_128456_() ? "" : data.m_7916_(), tags);
    }

    public static boolean isFilter(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof ItemFilterItem;
    }

    public static boolean advanced(ItemStack stack) {
        return isFilter(stack) && ((ItemFilterItem) stack.m_41720_()).advanced();
    }

    /** The definition in the stack's NBT, laid onto its fixed slots — the size the stack implies. */
    public static List<ItemStack> entries(ItemStack filter) {
        // The place count comes from the stack's tier; a non-filter stack reads as basic because
        // advanced() is then false.
        int places = FilterRules.entries(advanced(filter));
        List<ItemStack> out = new ArrayList<>(places);
        // Prefilled with empty stacks so the list always has exactly places entries, whatever the
        // NBT holds.
        for (int i = 0; i < places; i++) out.add(ItemStack.f_41583_);
        CompoundTag tag = filter == null ? null : filter.m_41783_();
        if (tag == null) return out;
        // A missing Entries key yields an empty list, so nothing is read.
        ListTag list = tag.m_128437_(TAG_ENTRIES, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int place = entry.m_128451_(TAG_PLACE);
            // Places outside this tier's range are skipped, such as an advanced filter's places
            // read on a basic one; when two entries share a place the later one wins.
            if (place < 0 || place >= places) continue;
            ItemStack stack = ItemStack.m_41712_(entry);
            if (!stack.m_41619_()) out.set(place, stack.m_255036_(1));
        }
        return out;
    }

    /** Write a definition back, empties dropped and the count forced to 1 — one is all a place holds. */
    public static void setEntries(ItemStack filter, List<ItemStack> entries) {
        if (!isFilter(filter)) return;
        ListTag list = new ListTag();
        for (int i = 0; i < entries.size(); i++) {
            ItemStack stack = entries.get(i);
            if (stack == null || stack.m_41619_()) continue;
            // Each entry is the saved one-item stack with an extra Place key beside it; entries()
            // reads the stack back from the same compound.
            CompoundTag entry = stack.m_255036_(1).m_41739_(new CompoundTag());
            entry.m_128405_(TAG_PLACE, i);
            list.add(entry);
        }
        CompoundTag tag = filter.m_41784_();
        // An empty list removes the key rather than storing an empty one, so tidy can drop the
        // tag.
        if (list.isEmpty()) tag.m_128473_(TAG_ENTRIES);
        else tag.m_128365_(TAG_ENTRIES, list);
        tidy(filter);
    }

    public static boolean flag(ItemStack filter, String key) {
        CompoundTag tag = filter == null ? null : filter.m_41783_();
        // A missing tag or key reads as false.
        return tag != null && tag.m_128471_(key);
    }

    public static void setFlag(ItemStack filter, String key, boolean on) {
        if (!isFilter(filter)) return;
        // Only true is ever stored; false is kept by removing the key, so an unset flag and a
        // cleared one look the same.
        if (on) filter.m_41784_().m_128379_(key, true);
        else if (filter.m_41783_() != null) filter.m_41783_().m_128473_(key);
        tidy(filter);
    }

    public static String chosen(ItemStack filter) {
        CompoundTag tag = filter == null ? null : filter.m_41783_();
        // A basic filter always reports no chosen tag, even if a Tag key is present.
        return tag == null || !advanced(filter) ? "" : tag.m_128461_(TAG_CHOSEN);
    }

    public static void setChosen(ItemStack filter, String chosen) {
        // Basic filters never get a chosen tag written, and an empty or null choice removes the
        // key.
        if (!advanced(filter)) return;
        if (chosen == null || chosen.isEmpty()) {
            if (filter.m_41783_() != null) filter.m_41783_().m_128473_(TAG_CHOSEN);
        } else {
            filter.m_41784_().m_128359_(TAG_CHOSEN, chosen);
        }
        tidy(filter);
    }

    /** Drop an empty tag map so an untouched filter carries no NBT at all. */
    private static void tidy(ItemStack filter) {
        if (filter.m_41783_() != null && filter.m_41783_().m_128456_()) filter.m_41751_(null);
    }

    // ---- Tags ------------------------------------------------------------------------------

    /** The tags a set of entries is offering — one tab each in the chooser, in a stable order. */
    public static List<String> offered(List<ItemStack> entries) {
        // The TreeSet both merges tags shared by several entries and sorts them as text, so the
        // chooser's order does not depend on entry order.
        Set<String> tags = new TreeSet<>();
        for (ItemStack stack : entries) {
            if (stack == null || stack.m_41619_()) continue;
            stack.m_204131_().forEach(tag -> tags.add(tag.f_203868_().toString()));
        }
        return new ArrayList<>(tags);
    }

    // ---- The filter that is actually doing the work ----------------------------------------

    /** Read a whole filter definition off a stack; null when it is not a filter. */
    public static FilterRules.Filter read(ItemStack filter) {
        if (!isFilter(filter)) return null;
        List<FilterRules.Thing> things = new ArrayList<>();
        // Empty places are dropped, so the Filter sees only the set entries, without their place.
        for (ItemStack entry : entries(filter)) if (!entry.m_41619_()) things.add(thing(entry));
        return new FilterRules.Filter(things, flag(filter, TAG_DENY),
                flag(filter, TAG_MATCH_TAG), flag(filter, TAG_MATCH_DATA),
                chosen(filter));
    }

    /** Whether a filter lets this stack through. */
    public static boolean lets(FilterRules.Filter filter, ItemStack stack) {
        return FilterRules.lets(filter, thing(stack));
    }

    // ---- Sorting ---------------------------------------------------------------------------

    /**
     * A filter read once and asked many times: it keeps a copy of the filter stack it was read from
     * together with the parsed definition.
     */
    public static final class Read {
        private ItemStack stack = ItemStack.f_41583_;
        private FilterRules.Filter filter;

        /** The copy of the filter stack the definition was read from. */
        public ItemStack stack() {
            return stack;
        }

        /** Read a filter stack once; {@link #lets} asks it without reparsing. */
        public void set(ItemStack filter) {
            // Working on a copy means later changes to the held stack leave the parsed filter as
            // it was until set is called again.
            this.stack = filter == null ? ItemStack.f_41583_ : filter.m_41777_();
            this.filter = read(this.stack);
        }

        /** Whether the filter this cache reads lets {@code thing} through. */
        public boolean lets(ItemStack thing) {
            // Null or empty stacks never pass, whatever the filter's deny setting.
            return thing != null && !thing.m_41619_() && ItemFilters.lets(filter, thing);
        }
    }
}
