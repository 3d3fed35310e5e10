/*
 * Holds the client's copy of the open store screen's contents as static state, keyed by item kind
 * in arrival order. Arrivals for the current container update or remove kinds, while an arrival
 * marked replace, or for a different container id, clears the listing first. Every change bumps
 * version, so a screen can compare versions to tell when to read of() again.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The listing of the Store screen this client has open: one entry per item kind, arriving whole or in
 * parts, with a version that counts every change.
 */
public final class StoreListing {

    private StoreListing() {
    }

    /** One listed kind: a one-item stack and the count held. */
    public record Entry(net.minecraft.world.item.ItemStack stack, long count) {
    }

    /**
     * MIN_VALUE marks that no container's listing is held.
     */
    private static int container = Integer.MIN_VALUE;
    private static final java.util.Map<ItemKey, Entry> ENTRIES = new java.util.LinkedHashMap<>();
    private static long version;


    /** Apply one arrival. A whole listing, or one for another container, starts afresh; a zero count
     *  removes its kind. */
    static void arrived(int containerId, boolean replace, List<Entry> parts) {
        if (replace || containerId != container) { ENTRIES.clear(); container = containerId; }
        for (Entry part : parts) {
            ItemKey kind = ItemKey.of(part.stack());
            // A stack that yields no ItemKey is skipped entirely.
            if (kind == null) continue;
            if (part.count() <= 0) { ENTRIES.remove(kind); continue; }
            // Keep a one-item copy of the stack; the count lives in the entry.
            ENTRIES.put(kind, new Entry(part.stack().m_255036_(1), part.count()));
        }
        // version rises on every arrival, even one with no parts.
        version++;
    }


    /** The listing for {@code containerId}, or an empty list for any other. */
    public static List<Entry> of(int containerId) {
        // Returns a copy, so callers can neither change the listing nor be disturbed by a later
        // arrival.
        return containerId == container ? new ArrayList<>(ENTRIES.values()) : List.of();
    }


    public static long version() {
        return version;
    }

    /** Drops the listing when its container closes. */
    public static void forget(int containerId) {
        if (containerId == container) { ENTRIES.clear(); container = Integer.MIN_VALUE; version++; }
    }
}
