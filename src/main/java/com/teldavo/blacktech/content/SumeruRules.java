/*
 * Holds the Sumeru grid's rules as static functions over char and boolean arrays. slots flattens a
 * pattern into 37 letters, problem vets a pattern against its keys, and matches, begun, placed and
 * fill judge a grid from three 37-long arrays of wanted, filled and fits. The remaining helpers
 * choose between crafting and pressing, map statuses, step a browse index, clamp and check SE
 * prices, and price the press grades. Row lengths and buffer sizes come from DenseRules and
 * MachineGrades.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;

/**
 * Sumeru crafting's rules as pure functions over plain arrays and strings, with no Minecraft
 * types.
 *
 * <p>The grid has seven rows of 3, 5, 7, 7, 7, 5 and 3 slots, 37 in all. A recipe is matched
 * by which slots are filled and whether each filled slot holds what the pattern asks there.
 */
public final class SumeruRules {

    private SumeruRules() {}

    public static final char EMPTY = ' ';

    /** The grid's seven rows. */
    public static final int ROWS = 7;

    /** The grid's slots, 3 + 5 + 7 + 7 + 7 + 5 + 3. */
    public static final int SLOTS = 37;

    // --- pattern problems ---
    public static final String NO_ROWS =
            "a Sumeru recipe's pattern has its seven rows of 3, 5, 7, 7, 7, 5 and 3 slots";
    public static final String ROW_LENGTH =
            "a row of a Sumeru recipe's pattern is not the grid's row there";
    public static final String UNKNOWN_KEY =
            "a Sumeru recipe's pattern names a key it does not define";
    public static final String UNUSED_KEY =
            "a Sumeru recipe defines a key its pattern never asks";
    public static final String SPACE_KEY =
            "a Sumeru recipe defines a space as a key: a space is an empty slot";
    public static final String NOTHING =
            "a Sumeru recipe's pattern asks nothing";
    public static final String ONE_THING =
            "a Sumeru recipe of one key in every slot would take a pressing from the press";

    // --- what the machine does with the grid ---
    public static final int NEITHER = 0;
    public static final int CRAFT = 1;
    public static final int PRESS = 2;

    /** No index or grade. */
    public static final int NONE = -1;

    /** The highest SE price one recipe may ask. */
    public static final long MOST_SE = 100_000_000L;

    /** One row's slots, 3, 5, 7, 7, 7, 5, 3. */
    public static int rowLength(int row) {
        // Delegates to DenseRules.rowSlots, so the grid's row shape is defined there, and both
        // slots and problem depend on it.
        return DenseRules.rowSlots(row);
    }

    /**
     * The pattern's problem with the given keys, or null where it is well formed.
     */
    public static String problem(String[] pattern, String keys) {
        // Checks run in a fixed order and the first failure wins: row count, row lengths, a space
        // among the keys, a pattern letter with no key, a key never used, an all-space pattern,
        // then one key in every slot. Row lengths are checked before slots is called so its
        // padding cannot hide a short row.
        if (pattern == null || pattern.length != ROWS) return NO_ROWS;
        for (int row = 0; row < ROWS; row++) {
            if (pattern[row] == null || pattern[row].length() != rowLength(row)) return ROW_LENGTH;
        }
        // A null keys string counts as no keys, which fails UNKNOWN_KEY for any pattern holding a
        // letter.
        keys = keys == null ? "" : keys;
        if (keys.indexOf(EMPTY) >= 0) return SPACE_KEY;
        char[] slots = slots(pattern);
        for (char slot : slots) {
            if (slot != EMPTY && keys.indexOf(slot) < 0) return UNKNOWN_KEY;
        }
        for (int i = 0; i < keys.length(); i++) {
            // Each key is searched for in the flattened pattern; keys "ab" with a pattern using
            // only a returns UNUSED_KEY.
            if (new String(slots).indexOf(keys.charAt(i)) < 0) return UNUSED_KEY;
        }
        // An all-space pattern with no keys passes every key check, so this is what rejects a
        // recipe with nothing to place.
        if (asked(slots) == 0) return NOTHING;
        // one key in every slot is left to the press
        if (oneThing(slots)) return ONE_THING;
        return null;
    }

    /** The rows flattened to thirty-seven slots, short or absent rows padded with spaces. */
    public static char[] slots(String[] pattern) {
        char[] slots = new char[SLOTS];
        Arrays.fill(slots, EMPTY);
        if (pattern == null) return slots;
        // c is a flat index across rows, and the c < SLOTS guard keeps writes inside 37 slots
        // whatever rowLength returns; rows beyond ROWS and characters beyond a row's length are
        // dropped.
        int c = 0;
        for (int row = 0; row < Math.min(ROWS, pattern.length); row++) {
            String text = pattern[row] == null ? "" : pattern[row];
            for (int col = 0; col < rowLength(row) && c < SLOTS; col++, c++) {
                slots[c] = col < text.length() ? text.charAt(col) : EMPTY;
            }
        }
        return slots;
    }

    /** How many slots the grid asks. */
    public static int asked(char[] slots) {
        int n = 0;
        if (slots == null) return n;
        for (char key : slots) if (key != EMPTY) n++;
        return n;
    }

    /** How many different keys the grid asks. */
    public static int kinds(char[] slots) {
        StringBuilder seen = new StringBuilder();
        if (slots == null) return 0;
        for (char key : slots) {
            // Each distinct non-space letter is recorded once, so a grid asking a, b and a counts
            // 2.
            if (key != EMPTY && seen.indexOf(String.valueOf(key)) < 0) seen.append(key);
        }
        return seen.length();
    }

    /** Whether all thirty-seven slots ask the same key. */
    public static boolean oneThing(char[] slots) {
        if (slots == null || slots.length != SLOTS) return false;
        // An all-space grid is not one thing; otherwise every slot must equal slot 0.
        if (slots[0] == EMPTY) return false;
        for (char key : slots) if (key != slots[0]) return false;
        return true;
    }

    /**
     * Whether exactly the asked slots are filled, each with what it asks, and at least one slot
     * is asked.
     */
    public static boolean matches(boolean[] wanted, boolean[] filled, boolean[] fits) {
        // Null or wrongly sized arrays always give false. wanted and filled must agree in every
        // slot: wanted {0,1} with {0,1,5} filled fails at slot 5, and with only slot 0 filled
        // fails at slot 1.
        if (!sized(wanted, filled, fits)) return false;
        boolean asks = false;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (wanted[slot] != filled[slot]) return false;
            if (wanted[slot] && !fits[slot]) return false;
            asks |= wanted[slot];
        }
        return asks;
    }

    /**
     * Whether at least one slot is filled and every filled slot is asked and holds what it asks.
     */
    public static boolean begun(boolean[] wanted, boolean[] filled, boolean[] fits) {
        // Unlike matches, empty wanted slots are allowed; only a filled slot that is unwanted or
        // does not fit ends the check, and an all-empty grid is not begun.
        if (!sized(wanted, filled, fits)) return false;
        boolean began = false;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!filled[slot]) continue;
            if (!wanted[slot] || !fits[slot]) return false;
            began = true;
        }
        return began;
    }

    /** How many asked slots hold what they ask. */
    public static int placed(boolean[] wanted, boolean[] filled, boolean[] fits) {
        if (!sized(wanted, filled, fits)) return 0;
        int n = 0;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (wanted[slot] && filled[slot] && fits[slot]) n++;
        }
        return n;
    }

    /**
     * The empty asked slots that take the item, in slot order, at most {@code count} of them.
     * Empty where nothing may go.
     */
    public static int[] fill(boolean[] wanted, boolean[] filled, boolean[] fits, int count) {
        // out is sized SLOTS because no more than 37 slots can qualify, then trimmed to the n
        // found; the loop stops once count slots are chosen.
        if (!sized(wanted, filled, fits) || count <= 0) return new int[0];
        int[] out = new int[SLOTS];
        int n = 0;
        for (int slot = 0; slot < SLOTS && n < count; slot++) {
            if (wanted[slot] && !filled[slot] && fits[slot]) out[n++] = slot;
        }
        return Arrays.copyOf(out, n);
    }

    private static boolean sized(boolean[] a, boolean[] b, boolean[] c) {
        return a != null && b != null && c != null
                && a.length == SLOTS && b.length == SLOTS && c.length == SLOTS;
    }

    /** CRAFT where a recipe matches, else PRESS where all slots hold the same, else NEITHER. */
    public static int way(boolean recipeMatches, boolean allSame) {
        // A match takes precedence, so a grid that both matches a recipe and holds the same thing
        // everywhere crafts rather than presses.
        if (recipeMatches) return CRAFT;
        if (allSame) return PRESS;
        return NEITHER;
    }

    /** The status shown: 306 and 307 show as 311 while a recipe is begun. */
    public static int shown(int key, boolean begun) {
        // Only 306 and 307 are replaced, and only while begun; every other value passes through.
        if (begun && (key == 306 || key == 307)) return 311;
        return key;
    }

    /**
     * Steps the browsed recipe index by the sign of {@code step}, cycling through
     * 0..count-1 and NONE.
     */
    public static int browse(int answer, int step, int count) {
        if (count <= 0) return NONE;
        // NONE acts as one extra position, giving count + 1 stops. With count 3: NONE and step 1
        // goes to 0, 2 and step 1 goes to NONE, 0 and step -1 wraps to NONE; step 0 keeps an
        // in-range index, and an out-of-range answer starts from NONE.
        int mod = count + 1;
        int at = answer >= 0 && answer < count ? answer : count;
        int next = Math.floorMod(at + Integer.signum(step), mod);
        return next == count ? NONE : next;
    }

    /** The SE price clamped to 0..MOST_SE. */
    public static long price(long se) {
        // For example -5 becomes 0 and 200_000_000 becomes 100_000_000.
        return Math.max(0L, Math.min(MOST_SE, se));
    }

    /**
     * The craft's status: 310 where the price exceeds the store, 309 where too little is held,
     * else 308.
     */
    public static int craftStatus(long se, long inStore, long room) {
        // room is tested before inStore, so a price beyond room reports 310 even when too little
        // is also held; negative room or store count as 0. With se 500, room 1000 and inStore 200
        // the result is 309.
        long spent = price(se);
        if (spent > Math.max(0L, room)) return 310;
        if (Math.max(0L, inStore) < spent) return 309;
        return 308;
    }

    /** Whether a matched craft can be paid. */
    public static boolean crafts(boolean answered, long se, long inStore, long room) {
        // Needs both a match and status 308; an unmatched grid never crafts, however much SE is
        // held.
        return answered && craftStatus(se, inStore, room) == 308;
    }

    // --- the press ---

    /** SE prices of the deeper grades. */
    public static final long[] DEEP_PRICE = {
            10_000L,
            40_000L,
            160_000L,
            600_000L,
            2_000_000L,
    };

    /** A deeper grade's SE price, the grade clamped to the table. */
    public static long deepPrice(int grade) {
        // An out-of-range grade takes the nearest end of the table: -3 prices at 10_000 and 9 at
        // 2_000_000.
        return DEEP_PRICE[Math.max(0, Math.min(DEEP_PRICE.length - 1, grade))];
    }

    /**
     * The lowest machine grade whose buffer holds the price, or NONE where none does.
     */
    public static int lowestGrade(long price) {
        // The price is clamped first, and grades are tried from 0 upward, so the first whose
        // DenseRules.bufferAt value reaches it wins.
        long spent = price(price);
        for (int grade = 0; grade < MachineGrades.count(); grade++) {
            if (DenseRules.bufferAt(grade) >= spent) return grade;
        }
        return NONE;
    }
}
