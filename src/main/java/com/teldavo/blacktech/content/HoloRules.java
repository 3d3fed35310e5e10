/*
 * Holds the holo projector's per-grade numbers and the pure functions the block, menu and screen
 * share. Per-grade tables are read only through clamping accessors, so any int is a valid grade.
 * Offsets from the projector are packed a byte per axis into 24 bits, then into cells that also
 * carry a comparison kind and a machine flag. compare builds cells from a baseline map and a
 * current map, nearest trims them to the closest, and shown, onLevel and amiss filter or count
 * them. The rest clamps and steps the box sides, levels, zoom, lift, sky scale and radius, reading
 * three public volatile limits on every call.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The numbers and rules of the holo projector, kept apart from the block classes.
 */
public final class HoloRules {

    /**
     * No instances; every member is static.
     */
    private HoloRules() {}

    /** How far a projection reaches, in blocks, by grade. */
    public static final int[] REACH = {10, 20, 30, 40, 50};

    /** The most blocks a projection keeps, by grade. */
    public static final int[] MOST_BLOCKS = {500, 1000, 2000, 4000, 8000};

    /** Buffer keys: the low grades run on forge energy, the high ones on
     * spiritual energy. */
    public static final String FE = "fe";
    public static final String SE = "se";
    /**
     * Like REACH, each per-grade table has five entries, the range grade() clamps to.
     */
    public static final String[] CURRENT = {FE, FE, FE, SE, SE};

    /** Energy drawn, and energy stored, by grade. */
    public static final long[] DRAW = {400, 800, 1600, 10, 20};
    /**
     * Values are in the unit CURRENT names for the same grade: grade 2 draws 1600 fe and grade 3
     * draws 10 se.
     */
    public static final long[] STORE = {40_000, 80_000, 160_000, 1_000, 2_000};

    /** One second, in ticks. */
    public static final int SECOND = 20;

    /**
     * Counted in seconds; at SECOND ticks a second, 60 seconds is 1200 ticks.
     */
    public static final int RELOOK_SECONDS = 60;

    public static final int BREAKING_SECONDS = 30;

    /**
     * Counted in ticks, unlike the two constants above.
     */
    public static final int SEND_TICKS = 10;

    /** The smallest side a projection box may have. */
    public static final int LEAST_SIDE = 2;
    /** The step a side button moves a side by, and the leap. */
    public static final int SIDE_STEP = 2;
    public static final int SIDE_LEAP = 10;
    /**
     * Even and no larger than the smallest reach, 10, so side() leaves it unchanged at every
     * grade.
     */
    public static final int FIRST_SIDE = 10;
    /** Offsets are packed a byte each, counted up from here so they stay non-negative. */
    public static final int OFFSET = 128;
    private static final int BYTE = 0xFF;
    /**
     * NONE is also what kind() returns for a place empty both times, and what nextProjected
     * returns for no network.
     */
    public static final int NONE = -1;
    /**
     * The four kinds, 0 to 3, fit the two bits of KIND_MASK and index KIND_WORDS.
     */
    public static final int PRESENT = 0;
    public static final int MISSING = 1;
    public static final int ADDED = 2;
    public static final int DAMAGED = 3;

    public static int grade(int grade) {
        // Clamps to 0..4: grade(-1) is 0 and grade(9) is 4, so each accessor below can index its
        // table directly.
        return Math.max(0, Math.min(REACH.length - 1, grade));
    }

    public static int reach(int grade) { return REACH[grade(grade)]; }

    public static int mostBlocks(int grade) { return MOST_BLOCKS[grade(grade)]; }

    public static String current(int grade) { return CURRENT[grade(grade)]; }

    public static long draw(int grade) { return DRAW[grade(grade)]; }

    public static long store(int grade) { return STORE[grade(grade)]; }

    /** How much of {@code offered} fits in a buffer holding {@code held} of {@code capacity}. */
    public static long taken(long held, long capacity, long offered) {
        // Negative inputs count as zero, and a buffer already at or over capacity takes nothing.
        // For example, holding 35000 of 40000 and offered 8000, it takes 5000.
        return Math.max(0L, Math.min(Math.max(0L, offered), Math.max(0L, capacity) - Math.max(0L, held)));
    }

    /* ----- the box a projection is taken from ------------------------------ */

    public static int sideAfter(int side, boolean larger, boolean leap, int grade) {
        int by = leap ? SIDE_LEAP : SIDE_STEP;
        // sideAfter(10, true, true, 0) asks for 20, which side() clamps to grade 0's reach of 10.
        return side(larger ? side + by : side - by, grade);
    }

    /** A side, made even and kept between the least side and the grade's reach. */
    public static int side(int asked, int grade) {
        int most = reach(grade);
        // floorMod rounds negatives down too: 7 becomes 6 and -3 becomes -4, which the LEAST_SIDE
        // clamp then lifts to 2.
        int even = asked - Math.floorMod(asked, 2);
        return Math.max(LEAST_SIDE, Math.min(most, even));
    }

    public static int low(int side) {
        // low and high split a side around the projector's own column. Side 10 spans -5 to 4, one
        // more below than above, and side 5 spans -2 to 2; both always hold exactly side offsets.
        return -(side / 2);
    }

    public static int high(int side) {
        return side - side / 2 - 1;
    }

    public static boolean inBox(int dx, int dy, int dz, int width, int height, int depth) {
        // Each axis is checked against its own side, inclusive at both ends.
        return dx >= low(width) && dx <= high(width) && dy >= low(height) && dy <= high(height)
                && dz >= low(depth) && dz <= high(depth);
    }

    public static long volume(int width, int height, int depth) {
        // Widened to long before multiplying, and a negative side counts as zero, so the result is
        // never negative.
        return (long) Math.max(0, width) * Math.max(0, height) * Math.max(0, depth);
    }

    /* ----- an offset, packed into one int --------------------------------- */

    public static int pack(int dx, int dy, int dz) {
        // Each axis is shifted up by OFFSET and masked to 8 bits, so offsets from -128 to 127
        // round-trip. For example, pack(-5, 0, 3) holds 123, 128 and 131 in its three bytes.
        return (dx + OFFSET & BYTE) << 16 | (dy + OFFSET & BYTE) << 8 | dz + OFFSET & BYTE;
    }

    public static int dx(int packed) {
        // Undoes pack for one byte, so every decoded offset lies in -128..127.
        return (packed >> 16 & BYTE) - OFFSET;
    }

    public static int dy(int packed) {
        return (packed >> 8 & BYTE) - OFFSET;
    }

    public static int dz(int packed) {
        return (packed & BYTE) - OFFSET;
    }

    public static long distanceSquared(int packed) {
        long x = dx(packed);
        long y = dy(packed);
        long z = dz(packed);
        // Used only to order cells by nearness, so no square root is taken.
        return x * x + y * y + z * z;
    }

    /* ----- one grid: the baseline and now, read and tallied ---------------- */

    public static final String[] KIND_WORDS = {"present", "missing", "added", "damaged"};

    /** A cell is a packed place, its kind above it, and a bit for machines. */
    public static final int MACHINE_BIT = 1 << 26;
    private static final int KIND_SHIFT = 24;
    private static final int KIND_MASK = 3;
    /**
     * A cell keeps its place in bits 0 to 23, its kind in bits 24 and 25, and the machine flag in
     * bit 26, so each decoder masks only its own field.
     */
    private static final int PLACE_MASK = 0xFFFFFF;
    public static final int SHOW_ALL = 0;
    public static final int SHOW_MACHINES = 1;
    /**
     * Indices into SHOW_WORDS, matched against show()'s result.
     */
    public static final int SHOW_FAULTS = 2;

    /** What became of one place between the baseline and now, or NONE if it was
     * never filled. */
    public static int kind(boolean wasThere, boolean isThere, boolean same, boolean damaged) {
        // The order of checks sets priority. A place gone now is MISSING even if marked damaged. A
        // place present now and damaged is DAMAGED. A place filled both times with an equal value
        // is PRESENT, and anything else present now, changed or new, is ADDED.
        if (!wasThere && !isThere) return NONE;
        if (!isThere) return MISSING;
        if (damaged) return DAMAGED;
        if (wasThere && same) return PRESENT;
        return ADDED;
    }

    public static int cell(int packed, int kind, boolean machine) {
        // kind is masked to two bits, so NONE (-1) must be filtered out first, as compare does;
        // otherwise it would read back as DAMAGED.
        return packed & PLACE_MASK | (kind & KIND_MASK) << KIND_SHIFT | (machine ? MACHINE_BIT : 0);
    }

    public static int place(int cell) {
        return cell & PLACE_MASK;
    }

    public static int kindOf(int cell) {
        return cell >> KIND_SHIFT & KIND_MASK;
    }

    public static boolean machine(int cell) {
        return (cell & MACHINE_BIT) != 0;
    }

    /** Compares the baseline with now, keeping the {@code most} cells nearest the projector. */
    public static int[] compare(Map<Integer, Integer> baseline, Map<Integer, Integer> now, Set<Integer> damaged,
            Set<Integer> machines, int most) {
        // Baseline places come first in the baseline's key order, then places found only now, so
        // each place is visited once.
        List<Integer> places = new ArrayList<>(baseline.keySet());
        for (Integer at : now.keySet())
            if (!baseline.containsKey(at)) places.add(at);
        int[] out = new int[places.size()];
        int n = 0;
        for (Integer place : places) {
            int at = place;
            Integer was = baseline.get(at);
            Integer is = now.get(at);
            // Values are compared with Integer.equals, and a place listed in damaged counts as
            // DAMAGED only if it is still present now.
            int kind = kind(was != null, is != null, was != null && was.equals(is), damaged.contains(at));
            // A place mapped to null in both maps counts as empty and is dropped here, which is
            // why out is trimmed to n afterwards.
            if (kind == NONE) continue;
            out[n++] = cell(at, kind, machines.contains(at));
        }
        return nearest(Arrays.copyOf(out, n), most);
    }

    /** The {@code most} cells nearest the projector, nearest first. */
    public static int[] nearest(int[] cells, int most) {
        // A negative most keeps nothing, and a most above the count keeps every cell.
        int keep = Math.max(0, Math.min(most, cells.length));
        Integer[] boxed = new Integer[cells.length];
        for (int i = 0; i < cells.length; i++)
            boxed[i] = cells[i];
        // Ties in distance are broken by the packed place, so the order, and which cells survive
        // the cut, are the same on every run.
        Arrays.sort(boxed, (first, second) -> {
            int by = Long.compare(distanceSquared(place(first)), distanceSquared(place(second)));
            return by != 0 ? by : Integer.compare(place(first), place(second));
        });
        int[] out = new int[keep];
        for (int i = 0; i < keep; i++)
            out[i] = boxed[i];
        return out;
    }

    /** How many cells are missing or damaged. */
    public static int amiss(int[] cells) {
        int n = 0;
        for (int cell : cells) {
            int kind = kindOf(cell);
            if (kind == MISSING || kind == DAMAGED) n++;
        }
        return n;
    }

    public static final String[] SHOW_WORDS = {"all", "machines", "faults"};
    public static final int EVERY_LEVEL = 0;

    public static int show(int asked) {
        // floorMod wraps any int into 0..2, so -1 gives 2 (faults) and 3 gives 0 (all); callers
        // may pass a raw counter.
        return Math.floorMod(asked, SHOW_WORDS.length);
    }

    public static boolean shown(int cell, int show) {
        switch (show(show)) {
            case SHOW_MACHINES:
                return machine(cell);
            case SHOW_FAULTS:
                return kindOf(cell) == MISSING || kindOf(cell) == DAMAGED;
            default:
                return true;
        }
    }

    /* ----- levels of the projection: 0 is every level ---------------------- */

    public static int level(int asked, int height) {
        // Clamps to 0..height, with a height below 1 treated as 1; 0 stays EVERY_LEVEL.
        return Math.max(0, Math.min(Math.max(1, height), asked));
    }

    public static boolean onLevel(int cell, int level, int height) {
        int shown = level(level, height);
        // Level k is the k-th layer up from the bottom of the box. With height 10, low is -5, so
        // level 1 is dy -5 and level 10 is dy 4.
        return shown == EVERY_LEVEL || dy(place(cell)) == low(height) + shown - 1;
    }

    /** A level as a stop in the cycle, with every level after the top one. */
    public static int stop(int level, int height) {
        int shown = level(level, height);
        // Reorders levels so every-level comes last. With height 4, levels 1, 2, 3, 4 and 0 become
        // stops 0, 1, 2, 3 and 4.
        return shown == EVERY_LEVEL ? Math.max(1, height) : shown - 1;
    }

    public static int levelAt(int stop, int height) {
        // The inverse of stop: any stop at or beyond height means every level.
        return stop >= Math.max(1, height) ? EVERY_LEVEL : Math.max(1, stop + 1);
    }

    public static int levelAfter(int level, boolean higher, int height) {
        // Steps one stop without wrapping. Going higher from the top level gives every level, and
        // going higher from every level stays there. Going lower from level 1 stays at level 1,
        // since the stop is clamped at 0.
        return levelAt(Math.max(0, stop(level, height) + (higher ? 1 : -1)), height);
    }

    public static boolean alarming(int status) {
        // True for a fixed set of status numbers, which includes 78 and 79, the two unpaid results
        // of status().
        return status == 9 || status == 23 || status == 21 || status == 44 || status == 52 || status == 71
                || status == 59 || status == 60 || status == 61 || status == 62 || status == 63 || status == 78
                || status == 79;
    }

    public static int status(boolean hasBaseline, boolean tooMany, boolean paid, String current) {
        // Checks run in this order: a missing baseline is reported before too many blocks, and
        // that before payment. The unpaid number depends only on whether current equals SE.
        if (!hasBaseline) return 76;
        if (tooMany) return 77;
        if (!paid) return SE.equals(current) ? 79 : 78;
        return 75;
    }

    /* ----- colours --------------------------------------------------------- */

    public static final int[] COLOURS = {0xFF4040, 0xFF9030, 0xFFF0BF, 0x8EDDD3,
            0xE8FFFF, 0x60A0FF, 0xC080FF, 0x40FF80};

    /**
     * Names COLOURS by matching index; both arrays have eight entries.
     */
    public static final String[] COLOUR_WORDS = {"red", "orange", "gold", "jade",
            "white", "blue", "violet", "green"};

    public static final int FIRST_DAMAGED = 0;
    public static final int FIRST_MISSING = 4;
    public static final int FIRST_ADDED = 2;
    public static final int BODY = 0xD1F7F0;

    public static int colour(int carried) {
        // Wraps any int into 0..7, so -1 gives 7 and 9 gives 1.
        return Math.floorMod(carried, COLOURS.length);
    }

    /* ----- the holo helper: zoom, spin and lift ---------------------------- */

    public static final int[] ZOOMS = {100, 200, 300, 400, 500};
    public static final int FIRST_ZOOM = 200;
    public static final int SPIN_DEGREES = 10;
    public static final int FLOAT_HUNDREDTHS = 30;
    public static final int DEFAULT_MOST_LIFT = 250;
    public static final int LIFT_STEP = 10;
    public static final int LIFT_LEAP = 50;
    public static final int LIFT_CEILING_MOST = 1000;

    public static int zoom(int asked) {
        for (int zoom : ZOOMS)
            if (zoom == asked) return zoom;
        // Only exact ZOOMS entries pass; any other value, such as 250, falls back to FIRST_ZOOM.
        return FIRST_ZOOM;
    }

    /** The zoom after {@code zoom}, wrapping round. */
    public static int nextZoom(int zoom) {
        // 500 wraps round to 100, and a value not in ZOOMS restarts at 200 rather than moving on.
        for (int i = 0; i < ZOOMS.length; i++)
            if (ZOOMS[i] == zoom) return ZOOMS[(i + 1) % ZOOMS.length];
        return FIRST_ZOOM;
    }

    /** The scale that fits the wider side of the box across {@code surface}, zoomed. */
    public static double scale(int surface, int zoom, int width, int depth) {
        // Zooms are percentages: surface 16, zoom 200 and sides 10 by 20 give 16 * 2 / 20 = 1.6.
        // An unlisted zoom counts as 200, and a non-positive surface or side as 1.
        int across = Math.max(1, Math.max(width, depth));
        return Math.max(1, surface) * (zoom(zoom) / 100.0) / across;
    }

    /**
     * Read on every call of lift(), where a negative value acts as 0.
     */
    public static volatile int mostLift = DEFAULT_MOST_LIFT;
    /** The sky scale that means drawing at table size. */
    public static final int TABLE = 0;
    public static final int[] SCALES = {0, 10, 20, 50, 100, 200, 500, 1000};
    public static final int DEFAULT_MOST_SCALE = 200;
    public static volatile int mostScale = DEFAULT_MOST_SCALE;
    public static final int LEAST_RADIUS = 10;
    public static final int FIRST_RADIUS = 50;
    public static final int DEFAULT_MOST_RADIUS = 120;
    public static final int RADIUS_STEP = 10;
    public static final int RADIUS_LEAP = 50;
    public static volatile int mostRadius = DEFAULT_MOST_RADIUS;
    public static final int VIEW_BLOCKS = 100;
    public static final int SEEN_ACROSS = 10;
    public static final int MOST_GROUP = 100;

    public static int lift(int asked) {
        // With the default limit, lift(300) gives 250 and lift(-10) gives 0.
        return Math.max(0, Math.min(Math.max(0, mostLift), asked));
    }

    public static int liftAfter(int lift, boolean higher, boolean leap) {
        int by = leap ? LIFT_LEAP : LIFT_STEP;
        return lift(higher ? lift + by : lift - by);
    }

    /** The largest allowed scale no larger than {@code asked}. */
    public static int skyScale(int asked) {
        // Walks SCALES in ascending order and keeps the last entry within both mostScale and
        // asked. With the default 200, asked 150 gives 100 and asked -5 gives TABLE.
        int best = TABLE;
        for (int scale : SCALES)
            if (scale <= Math.max(TABLE, mostScale) && scale <= asked) best = scale;
        return best;
    }

    /** One scale up or down, staying put where the next one is not allowed. */
    public static int scaleAfter(int scale, boolean larger) {
        int at = 0;
        int now = skyScale(scale);
        for (int i = 0; i < SCALES.length; i++)
            if (SCALES[i] == now) at = i;
        int next = Math.max(0, Math.min(SCALES.length - 1, at + (larger ? 1 : -1)));
        // Moves one index within the table, but stays put when the neighbour exceeds mostScale.
        // With the default, scaleAfter(200, true) returns 200 because 500 is over the limit.
        return SCALES[next] <= Math.max(0, mostScale) ? SCALES[next] : now;
    }

    public static int radius(int asked) {
        // The ceiling is mostRadius kept within 10..127, 127 being the largest offset pack holds.
        // With the default, radius(500) gives 120.
        int most = Math.max(LEAST_RADIUS, Math.min(127, mostRadius));
        return Math.max(LEAST_RADIUS, Math.min(most, asked));
    }

    public static int radiusAfter(int radius, boolean larger, boolean leap) {
        int by = leap ? RADIUS_LEAP : RADIUS_STEP;
        return radius(larger ? radius + by : radius - by);
    }

    public static int networkSide(int radius) {
        // The cube's edge in blocks: radius 50 gives 101.
        return 2 * Math.max(0, radius) + 1;
    }

    public static boolean inRadius(int dx, int dy, int dz, int radius) {
        // A cube rather than a sphere, since each axis is checked on its own.
        return Math.abs(dx) <= radius && Math.abs(dy) <= radius && Math.abs(dz) <= radius;
    }

    /** The table scale at sky scale 0, otherwise the sky scale in hundredths. */
    public static double drawnScale(int surface, int zoom, int width, int depth, int skyScale) {
        // A sky scale of 200 draws at 2.0; 0 or below falls back to the table-fitting scale.
        return skyScale <= 0 ? scale(surface, zoom, width, depth) : skyScale / 100.0;
    }

    public static double seenFrom(double across) {
        // Across 5 gives 100 + 50 = 150; a negative across counts as 0.
        return VIEW_BLOCKS + (double) SEEN_ACROSS * Math.max(0.0, across);
    }

    /** The network after {@code sought} in {@code fused}; from NONE the first one,
     * and NONE after the last. */
    public static int nextProjected(int sought, int[] fused) {
        // Follows fused in its given order. An empty array gives NONE even from NONE, and a sought
        // value not in the array also gives NONE.
        if (sought == NONE) return fused.length > 0 ? fused[0] : NONE;
        for (int i = 0; i < fused.length; i++)
            if (fused[i] == sought) return i + 1 < fused.length ? fused[i + 1] : NONE;
        return NONE;
    }

    public static List<ScreenRules.Rect> fuse(Collection<ScreenRules.Cell> cells) {
        return ScreenRules.join(cells);
    }
}
