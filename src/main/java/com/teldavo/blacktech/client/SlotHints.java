/*
 * Works out which registered items each slot accepts, and turns that into a faint ghost drawing
 * and a tooltip while the slot is empty. A Taken holds the result, of(Slot) finds or makes it, and
 * until() gives a deadline. Each read call resumes the registry walk until that deadline, so one
 * full scan is spread over many frames. ghost and tooltip show something only once says() agrees
 * the slot is selective, and the tooltip text is fixed only after the walk ends.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.SlotKinds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hints for empty slots: an empty slot draws a faint sample of an item it would take, and its
 * tooltip names what it takes. What a slot takes is found by asking it about every registered
 * item, a little at a time across frames, and kept per distinct item-handler slot.
 */
final class SlotHints {
    /** What one slot takes, gathered over time and kept. */
    static final class Taken {
        /** Every item that fits: several can share a slot, so the ghost cycles through them. */
        private final List<Item> taken = new ArrayList<>();
        /** Where the walk over the registry stopped; resumed, never restarted. */
        private Iterator<Item> next;
        /** Non-empty items asked so far. */
        private int asked;
        /**
         * Set once the registry iterator is exhausted. From then on read does nothing and words
         * caches its result.
         */
        private boolean done;
        /** The tooltip words, kept once every item has been asked. */
        private Component said;

        /** Asks the slot about more registry items until the time limit is reached. */
        void read(Slot slot, long until) {
            if (done) {
                return;
            }
            if (next == null) {
                next = ForgeRegistries.ITEMS.getValues().iterator();
            }
            // Either the deadline or the end of the registry stops the loop. In both cases the
            // iterator keeps its place for the next call.
            while (next.hasNext() && System.nanoTime() < until) {
                Item item = next.next();
                try {
                    ItemStack stack = new ItemStack(item);
                    if (stack.m_41619_()) {
                        continue;
                    }
                    // Counted before the slot is asked, so an item whose test throws still counts
                    // as asked but never as taken. An item whose stack construction throws counts
                    // as neither.
                    asked++;
                    if (slot.m_5857_(stack)) {
                        taken.add(item);
                    }
                } catch (RuntimeException ignored) {
                    // one item throwing must not stop the walk
                }
            }
            if (!next.hasNext()) {
                done = true;
            }
        }

        /** True when something fits, and, once all items are asked, not everything fits. */
        boolean says() {
            // Before the walk ends, any fit is enough. After it, a slot that took every asked item
            // (say 800 of 800) gets no hint at all, while 799 of 800 still does.
            return !taken.isEmpty() && (!done || taken.size() < asked);
        }

        /** The ghost image, cycling through the first few fitting items, or empty. */
        ItemStack shown() {
            if (!says()) {
                return ItemStack.f_41583_;
            }
            // says() has just guaranteed at least one fitting item, so count is at least 1 and the
            // modulo never divides by zero. Each SHOWN_MILLIS step in the Util.m_137550_ value
            // advances one sample: with 3 items, a value of 7500 gives 7 % 3 = 1, which is the
            // second item. Items past the first MOST_SHOWN never appear.
            int count = Math.min(MOST_SHOWN, taken.size());
            return new ItemStack(taken.get((int) (Util.m_137550_() / SHOWN_MILLIS % count)));
        }

        /** What the slot takes: named kinds first, then the remaining items. */
        Component words() {
            if (said != null) {
                return said;
            }
            String ns = "teldavo_black_tech";
            // Parts are joined through translation keys, so each language can order them itself.
            List<Component> parts = new ArrayList<>();
            List<Item> rest = new ArrayList<>(taken);
            // Each kind claims its matching items and removes them from rest. An item that matches
            // two kinds is therefore named only under whichever kind comes first in
            // SlotKinds.KINDS.
            for (SlotKinds.Kind kind : SlotKinds.KINDS) {
                boolean any = false;
                Iterator<Item> it = rest.iterator();
                while (it.hasNext()) {
                    if (of(kind, it.next())) {
                        it.remove();
                        any = true;
                    }
                }
                if (any) {
                    parts.add(Component.m_237115_("takes." + ns + "." + kind.word()));
                }
            }
            // Leftover items: one is named outright. Several are shown as the first one's name
            // plus a count of the others, so 5 left gives that name and 4.
            if (rest.size() == 1) {
                parts.add(new ItemStack(rest.get(0)).m_41786_());
            } else if (rest.size() > 1) {
                parts.add(Component.m_237110_("takes." + ns + ".and_more",
                        new ItemStack(rest.get(0)).m_41786_(), rest.size() - 1));
            }
            if (parts.isEmpty()) {
                return Component.m_237119_(); // nothing to name
            }
            // Joining runs right to left. The last two parts go into the or key, and each earlier
            // part wraps the result in the and key. Parts A, B, C become and(A, or(B, C)).
            Component joined = parts.get(parts.size() - 1);
            if (parts.size() > 1) {
                joined = Component.m_237110_("takes." + ns + ".or",
                        parts.get(parts.size() - 2), joined);
            }
            for (int i = parts.size() - 3; i >= 0; i--) {
                joined = Component.m_237110_("takes." + ns + ".and", parts.get(i), joined);
            }
            // Capitalize the first letter of the finished sentence.
            String written = joined.getString();
            Component words = Component.m_237113_(written.isEmpty() ? written
                    : Character.toUpperCase(written.charAt(0)) + written.substring(1));
            if (done) {   // only keep the words once every item has been asked
                said = words;
            }
            return words;
        }
    }

    /** Time budget for one reading pass. */
    private static final long SHARE_NANOS = 2_000_000L;
    /** How long each sample in the cycle shows. */
    private static final long SHOWN_MILLIS = 1_000L;
    /** Translucent white drawn over the sample so it reads as a ghost. */
    private static final int VEIL = 0x30FFFFFF;
    /** The most samples the ghost cycles through. */
    private static final int MOST_SHOWN = 10;
    /** One entry per distinct item-handler slot, kept while its handler is in use. */
    private static final Map<IItemHandler, Map<Integer, Taken>> KNOWN = new WeakHashMap<>();

    private SlotHints() {
    }

    /** The deadline for one reading pass started now. */
    static long until() {
        // With SHARE_NANOS at 2,000,000, each reading pass gets 2 ms of the System.nanoTime clock.
        return System.nanoTime() + SHARE_NANOS;
    }

    /** Whether the item belongs to the kind; an item that throws does not. */
    private static boolean of(SlotKinds.Kind kind, Item item) {
        try {
            return kind.of().test(new ItemStack(item));
        } catch (RuntimeException unasked) {
            return false;
        }
    }

    /** The kept entry for an item-handler slot, keyed by handler and index; other slots get a fresh one. */
    static Taken of(Slot slot) {
        if (slot instanceof SlotItemHandler handled) {
            // The key is the handler itself and the slot index, so two handlers of the same class
            // keep separate entries; a handler's entries go once nothing else holds it.
            return KNOWN.computeIfAbsent(handled.getItemHandler(), handler -> new HashMap<>())
                    .computeIfAbsent(handled.getSlotIndex(), index -> new Taken());
        }
        // This Taken is not kept here. The caller must hold it across frames, or the registry walk
        // starts over each time.
        return new Taken();
    }

    /** Draws the ghost sample into an empty, active slot. */
    static void ghost(GuiGraphics graphics, Taken taken, Slot slot, int left, int top) {
        if (taken == null || slot.m_6657_() || !slot.m_6659_()) {
            return;
        }
        ItemStack shown = taken.shown();
        if (shown.m_41619_()) {
            return;
        }
        // Slot positions are relative to the container, so the container's left and top turn them
        // into screen coordinates.
        int x = left + slot.f_40220_;
        int y = top + slot.f_40221_;
        // The sample first, the veil over it.
        graphics.m_280203_(shown, x, y);
        // The veil covers the 16 by 16 slot square. Drawing it after the item is what makes the
        // item look faded.
        graphics.m_285944_(RenderType.m_285811_(), x, y, x + 16, y + 16, VEIL);
    }

    /** The tooltip words for an empty, active slot that takes something, or null. */
    static Component tooltip(Taken taken, Slot slot) {
        if (taken == null || slot == null || slot.m_6657_() || !slot.m_6659_() || !taken.says()) {
            return null;
        }
        Component words = taken.words();
        // An empty result, which words returns when nothing is named, becomes null. Callers then
        // need only a null check.
        return words.getString().isEmpty() ? null : words;
    }
}
