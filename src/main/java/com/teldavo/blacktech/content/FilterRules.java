/*
 * Decides whether an item passes a whitelist or blacklist filter and steps through a list of tag
 * choices. Thing and Filter replace null parts with empty values, so the matching code never meets
 * null fields. lets is the entry point: it calls matchesAny, which checks the filter's single tag
 * and then each entry through matches. turned cycles a selection through a catalog, with an extra
 * empty choice before the first item.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Set;

public final class FilterRules {

    private FilterRules() {}

    public record Thing(String item, String data, Set<String> tags) {
        public Thing {
            item = item == null ? "" : item;
            data = data == null ? "" : data;
            tags = tags == null ? Set.of() : tags;
        }
    }

    public record Filter(List<Thing> entries, boolean blacklist, boolean matchTag, boolean matchData, String tag) {
        public Filter {
            entries = entries == null ? List.of() : entries;
            tag = tag == null ? "" : tag;
        }
    }

    /**
     * An entry with an empty item never matches. A match needs the same item, plus equal data when
     * data is set. When tags is set, any tag the two share is enough, even for a different item.
     */
    public static boolean matches(Thing entry, Thing thing, boolean tags, boolean data) {
        if (entry == null || thing == null || entry.item().isEmpty()) return false;
        if (entry.item().equals(thing.item()) && (!data || entry.data().equals(thing.data()))) return true;
        if (tags) {
            for (String t : entry.tags()) {
                if (thing.tags().contains(t)) return true;
            }
        }
        return false;
    }

    public static boolean matchesAny(Filter filter, Thing thing) {
        if (!filter.tag().isEmpty() && thing.tags().contains(filter.tag())) return true;
        for (Thing entry : filter.entries()) {
            if (matches(entry, thing, filter.matchTag(), filter.matchData())) return true;
        }
        return false;
    }

    public static boolean lets(Filter filter, Thing thing) {
        if (filter == null) return true;
        if (thing == null || thing.item().isEmpty()) return false;
        // A null filter lets everything through, while a null or item-less thing never passes,
        // even a blacklist. Otherwise a whitelist passes matches and a blacklist passes everything
        // else.
        return filter.blacklist() != matchesAny(filter, thing);
    }

    public static final int ENTRIES = 9;

    public static final int ADVANCED_ENTRIES = 18;

    public static int entries(boolean advanced) { return advanced ? ADVANCED_ENTRIES : ENTRIES; }

    /**
     * Position 0 is the empty choice and catalog entries sit at 1 through size-1. For example,
     * with catalog [a, b] and selected "b", at is 2 and a step of +1 wraps to 0, returning "". A
     * selection not in the catalog, or a null catalog, starts at 0.
     */
    public static String turned(List<String> catalog, String selected, int direction) {
        int size = (catalog == null ? 0 : catalog.size()) + 1;
        int at = selected == null || selected.isEmpty() || catalog == null ? 0 : catalog.indexOf(selected) + 1;
        int next = Math.floorMod(at + direction, size);
        return next == 0 ? "" : catalog.get(next - 1);
    }
}
