/*
 * Pure arithmetic behind the item terminal: summing and sorting stored kinds, search matching, how
 * much a click takes or puts and how a request spreads over held stacks, grid scrolling with its
 * scrollbar thumb, short count labels, and cutting a catalogue into packet-sized runs. Nothing
 * here keeps state, so the methods can be called in any order. The slot, scroll and thumb methods
 * all build on rows(). putPlan is takePlan under another name, and leftAfter reads either plan
 * back against its count.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Everything the item terminal decides as plain numbers and strings.
 *
 * Amounts are clamped and added saturating, so a negative count means nothing and a huge
 * one never wraps around.
 */
public final class TerminalRules {
    private TerminalRules() {}

    public static final int COLUMNS = 9;

    /** How many rows the window shows without scrolling. */
    public static final int ROWS = 6;

    public static final int MOST_KINDS = 2_000;

    public static final int SEND_EVERY = 10;

    public static final int PART_BYTES = 500_000;

    public static final int BY_COUNT = 0;
    public static final int BY_NAME = 1;

    public static final int LEFT = 0;

    /**
     * Right click takes half, rounded up, so a single item is taken whole rather than not
     * at all.
     */
    public static final int RIGHT = 1;

    /** Never make the thumb shorter than this, so the handle stays something you can aim at. */
    public static final int LEAST_THUMB = 10;

    /** Sum of two amounts, negatives counted as none, saturating at {@code Long.MAX_VALUE}. */
    public static long add(long a, long b) {
        // Both parts are non-negative, so the sum can only go negative by overflow, which the next
        // line turns into the cap.
        long total = Math.max(0, a) + Math.max(0, b);
        return total < 0 ? Long.MAX_VALUE : total;
    }

    /**
     * Fold keyed amounts into one amount per key.
     *
     * Null keys and amounts that are null or not positive are skipped.
     */
    public static <K> Map<K, Long> sum(List<K> keys, List<Long> amounts) {
        Map<K, Long> out = new LinkedHashMap<>();
        // Pairs entries by index and stops at the shorter list, so extra keys or amounts are
        // ignored.
        for (int i = 0; i < keys.size() && i < amounts.size(); i++) {
            K key = keys.get(i);
            if (key == null || amounts.get(i) == null || amounts.get(i) <= 0) continue;
            // The LinkedHashMap keeps first-seen order, and duplicates combine through add so they
            // saturate instead of wrapping: keys a, b, a with 3, 4, 5 give a=8, b=4.
            out.merge(key, amounts.get(i), TerminalRules::add);
        }
        return out;
    }

    /**
     * Negative when a sorts first.
     *
     * By count puts the most first and the name breaks ties; by name the count breaks ties.
     */
    public static int compare(int order, String nameA, long countA, String nameB, long countB) {
        int names = nameA.compareToIgnoreCase(nameB);
        // The arguments are swapped so a larger count compares negative and sorts first. By count,
        // ("b",5) against ("a",5) ties on count and falls back to names, so "a" sorts first.
        int counts = Long.compare(countB, countA);
        if (order == BY_NAME) return names != 0 ? names : counts;
        return counts != 0 ? counts : names;
    }

    /** The next sort order. */
    public static int nextOrder(int order) {
        // Any value other than BY_COUNT, including an unknown one, moves to BY_COUNT.
        return order == BY_COUNT ? BY_NAME : BY_COUNT;
    }

    /**
     * A name matches when it contains every word of the search, case ignored. An empty
     * search matches everything.
     */
    public static boolean matches(String name, String search) {
        if (search == null || search.isBlank()) return true;
        // A null name is treated as empty, so it passes only a blank search.
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Trimming before the split means "  iron  ingot " yields just iron and ingot, with no
        // empty word that every name would contain.
        for (String word : search.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!lower.contains(word)) return false;
        }
        return true;
    }

    /** How much one click takes out of the terminal. Shift takes a whole stack either way. */
    public static long takeAmount(int button, boolean shift, long available, int maxStack) {
        // The stack limit counts as at least one and a negative stock as none. With 5 available
        // and a stack of 64, whole is 5, so right click takes (5+1)/2 = 3.
        long whole = Math.max(0, Math.min(Math.max(1, maxStack), available));
        if (shift || button != RIGHT) return whole;
        return (whole + 1) / 2;
    }

    /**
     * How much a click deposits out of what the cursor carries.
     *
     * Left puts it all down, right puts one.
     */
    public static int putAmount(int button, int carried) {
        if (carried <= 0) return 0;
        return button == RIGHT ? 1 : carried;
    }

    /**
     * How much each held stack gives up to cover the request, front to back.
     */
    public static long[] takePlan(long[] available, long wanted) {
        long[] out = new long[available == null ? 0 : available.length];
        // Takes greedily from the front: {3,5,2} with 6 wanted gives {3,3,0}. Negative entries
        // give nothing, and a null array gives an empty plan.
        long left = Math.max(0, wanted);
        for (int i = 0; i < out.length && left > 0; i++) {
            long take = Math.max(0, Math.min(available[i], left));
            out[i] = take;
            left -= take;
        }
        return out;
    }

    /**
     * Where a deposit lands, front to back, by the room each place has.
     */
    public static long[] putPlan(long[] room, long count) {
        return takePlan(room, count);
    }

    /** What the plan could not place, of the count that was offered. */
    public static long leftAfter(long[] plan, long count) {
        long placed = 0;
        for (long p : plan) placed = add(placed, p);
        // For a count of 10 and the plan {3,3,0}, 4 is left. A plan that places more than the
        // count gives 0.
        return Math.max(0, count - placed);
    }

    public static int rows(int kinds) {
        // Rounds up, so 10 kinds make 2 rows; zero or negative kinds make 0.
        return Math.max(0, (kinds + COLUMNS - 1) / COLUMNS);
    }

    /** Rows beyond what fits on a screen. */
    public static int mostScroll(int kinds) {
        return Math.max(0, rows(kinds) - ROWS);
    }

    /** A scroll offset moved by {@code by} and clamped to the rows that can be scrolled. */
    public static int scrolled(int scroll, int by, int kinds) {
        return Math.max(0, Math.min(mostScroll(kinds), scroll + by));
    }

    /** The kind a slot shows, or {@code -1} when it is past the end. */
    public static int shown(int scroll, int slot, int kinds) {
        // Counts row by row from the scroll offset: scroll 2, slot 5 gives 23. Slots outside the
        // visible 54 also give -1.
        int i = Math.max(0, scroll) * COLUMNS + slot;
        if (slot < 0 || slot >= ROWS * COLUMNS || i >= kinds) return -1;
        return i;
    }

    /** How tall the handle is, so you can see how much there is and where you are. */
    public static int thumbHeight(int track, int kinds) {
        int rows = rows(kinds);
        if (rows <= ROWS || track <= 0) return Math.max(0, track);
        // The height is proportional to the visible share of rows: a track of 100 with 12 rows
        // gives 50. With 2000 kinds (223 rows) the share is 2, which is raised to 10.
        return Math.max(Math.min(LEAST_THUMB, track), track * ROWS / rows);
    }

    /** Where the handle sits, by the scroll offset. */
    public static int thumbTop(int scroll, int track, int kinds) {
        int most = mostScroll(kinds);
        if (most <= 0) return 0;
        int room = Math.max(0, track - thumbHeight(track, kinds));
        // Linear over the free track: a track of 100 and 100 kinds give a thumb of 50, room 50 and
        // most 6, so scroll 3 puts the top at 25.
        return room * Math.max(0, Math.min(most, scroll)) / most;
    }

    /** The scroll offset a click at this height asks for. */
    public static int scrollAt(int y, int track, int kinds) {
        int most = mostScroll(kinds);
        if (most <= 0) return 0;
        int thumb = thumbHeight(track, kinds);
        int room = Math.max(1, track - thumb);
        // The click is taken as the thumb's centre, so half the thumb is subtracted before
        // clamping to the free track.
        int top = Math.max(0, Math.min(room, y - thumb / 2));
        // Rounds to the nearest offset, undoing thumbTop: y 60 gives top 35 and (35*6+25)/50 = 4.
        // Room is at least 1, so the division is never by zero.
        return Math.max(0, Math.min(most, (top * most + room / 2) / room));
    }

    private static final String[] UNITS = {"", "k", "M", "G", "T", "P", "E"};

    /**
     * The count shown on a slot, shortened with a unit from a thousand up and one decimal
     * below ten of that unit.
     */
    public static String slotCount(long count) {
        long n = Math.max(0, count);
        if (n < 1000) return Long.toString(n);
        int unit = 0;
        long whole = n;
        // Divides by a thousand per unit and stops at the last unit, so Long.MAX_VALUE ends with
        // whole 9 and shows as 9.2E.
        while (whole >= 1000 && unit < UNITS.length - 1) {
            whole /= 1000;
            unit++;
        }
        if (whole < 10) {
            // Counts under 1000 already returned, so unit is at least one here and tenth is never
            // zero. For example, 1500 gives whole 1 and tenths (1500/100)%10 = 5, shown as 1.5k.
            long tenths = (n / tenth(unit)) % 10;
            return whole + "." + tenths + UNITS[unit];
        }
        return whole + UNITS[unit];
    }

    private static long tenth(int unit) {
        long power = 1;
        for (int i = 0; i < unit; i++) power *= 1000;
        // A tenth of the unit's size: unit 1 gives 100 and unit 6 gives 10^17, which still fits in
        // a long.
        return power / 10;
    }

    /**
     * Cut a catalogue's records into runs that each fit in one packet, by their sizes.
     *
     * Returns pairs of {start, end}. A single record larger than the whole budget is left
     * out of every run.
     */
    public static List<int[]> parts(int[] bytes, int budget) {
        List<int[]> out = new ArrayList<>();
        int start = 0;
        int used = 0;
        for (int i = 0; i < bytes.length; i++) {
            int size = Math.max(0, bytes[i]);
            if (size > budget) {
                // An oversized record closes the run before it and is skipped by starting the next
                // run after it.
                if (i > start) out.add(new int[]{start, i});
                start = i + 1;
                used = 0;
                continue;
            }
            // Starts a new run when this record would overflow the budget, but never leaves a run
            // empty. Sizes {3,4,10,2} with budget 8 give {0,2} and {3,4}, and record 2 is dropped.
            if (used + size > budget && i > start) {
                out.add(new int[]{start, i});
                start = i;
                used = 0;
            }
            used += size;
        }
        // At least one pair is always returned: empty input gives {0,0}, and input made only of
        // oversized records gives an empty run at the end.
        if (start < bytes.length || out.isEmpty()) out.add(new int[]{Math.min(start, bytes.length), bytes.length});
        return out;
    }
}
