/*
 * Holds the constants and pure arithmetic behind a set of sensing tools: a qi density gauge, a
 * kind counter checked against a figure, a tripwire beam, an entry tracker, a compass and bearing,
 * underground listening boxes, a fluid sonar and a sun reading. Every method takes plain numbers,
 * arrays, lists or maps and returns a value without touching shared or mutable state, so calls can
 * come in any order. Saved settings come back through counted and figure, which fold out-of-range
 * values to defaults. Step functions such as holdAfter and tripsAfter take the previous value in
 * and return the next one for the caller to store.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The pure sums behind the sensors, kept free of the world so they can be tested
 * on their own.
 */
public final class SensorRules {

    /**
     * Never instantiated; every member is static.
     */
    private SensorRules() {
    }

    // === Qi density ========================================

    /** How far out the qi sensor reads, in blocks. */
    public static final int QI_REACH = 10;

    /** The meter's cooldown, in ticks. */
    public static final int METER_COOLDOWN = 20;

    /**
     * Whether a place offset by {@code dx}/{@code dy}/{@code dz} from the wielder
     * falls inside the sensor's reach: the ball of radius {@link #QI_REACH}, summed
     * in long arithmetic so large offsets cannot overflow.
     *
     * @param dx the block's offset east of the wielder, in blocks
     * @param dy the block's offset above the wielder, in blocks
     * @param dz the block's offset south of the wielder, in blocks
     * @return whether the block lies within the sensor's reach
     */
    public static boolean inReach(int dx, int dy, int dz) {
        // Each square is widened to long before multiplying, so even Integer.MAX_VALUE offsets sum
        // without wrapping; an offset of (6, 8, 0) gives 100 and sits exactly on the edge, which
        // still counts as in reach.
        long d = (long) dx * dx + (long) dy * dy + (long) dz * dz;
        return d <= (long) QI_REACH * QI_REACH;
    }

    /**
     * How many blocks the sensor's reach takes in — the number of offsets for
     * which {@link #inReach(int, int, int)} holds.
     */
    public static int reachBlocks() {
        // Brute force over the 21 by 21 by 21 cube around the wielder, 9261 offsets, counting
        // those inReach accepts; the count is recomputed on every call.
        int n = 0;
        for (int dx = -QI_REACH; dx <= QI_REACH; dx++) {
            for (int dy = -QI_REACH; dy <= QI_REACH; dy++) {
                for (int dz = -QI_REACH; dz <= QI_REACH; dz++) {
                    if (inReach(dx, dy, dz)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    /**
     * The qi density the sensor reads: the qi summed over the blocks in its reach,
     * divided across them.
     *
     * <p>The division is onto whole units, the remainder dropped. No blocks or no
     * qi reads as no density rather than dividing by zero.</p>
     *
     * @param held  the qi summed across the reach
     * @param blocks how many blocks the reach took in
     * @return the density, in qi per block
     */
    public static long density(long held, long blocks) {
        // A non-positive block count or total both read as 0, which also keeps a negative total
        // from giving a negative density; 105 qi over 10 blocks gives 10, with the 5 left over
        // dropped.
        if (blocks <= 0 || held <= 0) {
            return 0;
        }
        return held / blocks;
    }

    // === The gauge's reading =================================

    /** The density bands' lower edges, thinnest first; below the first is the first band. */
    public static final int[] BAND_EDGES = { 10, 20, 40, 80 };

    /** The name under each band. */
    public static final String[] BANDS = {
            "barren", "thin", "fair", "rich", "abundant"
    };

    /** The colour each band is shown in. */
    public static final String[] BAND_COLOURS = {
            "dark_gray", "aqua", "green", "gold", "light_purple"
    };

    /** The marks round the dial. */
    public static final int NEEDLE_MARKS = 10;

    /** How much density one mark stands for. */
    public static final int NEEDLE_STEP = 10;

    /** The mark the needle stands at: one per {@link #NEEDLE_STEP}, capped at {@link #NEEDLE_MARKS}. */
    public static int needle(long density) {
        // Zero and negative densities pin the needle at mark 0; otherwise 37 gives 3, and 250
        // gives 25, capped to 10, so the result runs 0 through NEEDLE_MARKS.
        if (density <= 0) {
            return 0;
        }
        return (int) Math.min(NEEDLE_MARKS, density / NEEDLE_STEP);
    }

    /** Where the density falls: how many of the band edges it reaches. */
    public static int band(long density) {
        // Counts every edge reached rather than stopping at the first miss, so the result runs 0
        // through BAND_EDGES.length and indexes BANDS and BAND_COLOURS, which hold one more entry
        // than the edges; a density of 40 reaches 10, 20 and 40, giving 3, rich.
        int band = 0;
        for (int edge : BAND_EDGES) {
            if (density >= edge) {
                band++;
            }
        }
        return band;
    }

    /** The percentage {@code held} is of {@code most}, capped at the whole; nothing when there is no most. */
    public static int share(long held, long most) {
        // A zero or negative most has no share, so it reads 0; held is clamped to most first, so
        // 150 of 100 is handed on as 100 of 100.
        if (most <= 0L) {
            return 0;
        }
        return ScreenRules.percent(Math.min(held, most), most);
    }

    /** The index of the largest count above zero, or -1 when there is none. */
    public static int leading(long[] tally) {
        if (tally == null) {
            return -1;
        }
        int best = -1;
        // Starting most at 0 with a strict comparison means zero and negative counts never lead,
        // and on a tie the earliest index keeps the lead; {0, 4, 4} gives 1 and all zeros give -1.
        long most = 0L;
        for (int i = 0; i < tally.length; i++) {
            if (tally[i] > most) {
                most = tally[i];
                best = i;
            }
        }
        return best;
    }

    /** How often the gauge reads, in ticks. */
    public static final int GAUGE_PERIOD = 200;

    // === Cultivator's eye ==================================

    /** The cap on the tally's lines. */
    public static final int TALLY_MOST = 10;

    /** How many tracked entries are kept at most. */
    public static final int TRACK_MOST = 20;

    /** How often tracking is refreshed, in ticks. */
    public static final int TRACK_PERIOD = 20;

    /** The kinds that can be counted, cycled through in this order. */
    public static final String[] COUNTS = { "all", "monsters", "animals", "beasts" };

    /**
     * Indexes into COUNTS; these four must stay in step with that array's order.
     */
    public static final int COUNT_ALL = 0;
    public static final int COUNT_MONSTERS = 1;
    public static final int COUNT_ANIMALS = 2;
    public static final int COUNT_BEASTS = 3;

    /** The step between the figures a count is compared against. */
    public static final int FIGURE_STEP = 10;

    /** The highest figure. */
    public static final int FIGURE_MOST = 100;

    /** The figure used when the saved one is not valid. */
    public static final int DEFAULT_FIGURE = 10;

    /**
     * TRIP_REACH caps beamLength, and TRIP_HOLD is the value holdAfter resets to on a broken beam.
     */
    public static final int TRIP_REACH = 20;
    public static final int TRIP_HOLD = 20;
    public static final int BEAM_PERIOD = 20;
    public static final int SHOW_PERIOD = 10;
    public static final int TRIP_LIGHT = 10;
    public static final int DART_COOLDOWN = 10;
    public static final float DART_SPEED = 1.5F;
    public static final float DART_STRAY = 1.0F;

    /** One press turns to the next kind, wrapping round to all. */
    public static int nextCounted(int kind) {
        // Passing through counted first means a corrupt saved kind restarts the cycle at monsters;
        // 3 wraps to 0 since COUNTS has four entries.
        return (counted(kind) + 1) % COUNTS.length;
    }

    /** A saved kind out of range reads as all. */
    public static int counted(int saved) {
        // Negative values and values at or past COUNTS.length fall back to COUNT_ALL, so the
        // result can always index COUNTS.
        return saved >= 0 && saved < COUNTS.length ? saved : COUNT_ALL;
    }

    /** A saved figure, or the default when it is out of range or off the step. */
    public static int figure(int saved) {
        // Valid figures are the multiples of FIGURE_STEP from 10 through 100; 0, 25 or 110 all
        // become DEFAULT_FIGURE.
        if (saved >= FIGURE_STEP && saved <= FIGURE_MOST && saved % FIGURE_STEP == 0) {
            return saved;
        }
        return DEFAULT_FIGURE;
    }

    /** The next figure, wrapping back to the first past the highest. */
    public static int nextFigure(int figure) {
        // Sanitises before stepping, so 100 gives 110, which is past FIGURE_MOST and wraps to
        // DEFAULT_FIGURE, and a bad 25 is taken as 10 and gives 20.
        int next = figure(figure) + FIGURE_STEP;
        return next > FIGURE_MOST ? DEFAULT_FIGURE : next;
    }

    /** Whether a count is above the figure. */
    public static boolean passes(long count, int figure) {
        // Strictly above: a count of 10 against figure 10 does not pass, and an invalid figure is
        // judged as the default.
        return count > figure(figure);
    }

    /** Full redstone signal when passing, none otherwise. */
    public static int signal(boolean passes) {
        // FULL_LIGHT doubles as the strongest redstone level, 15.
        return passes ? FULL_LIGHT : 0;
    }

    /** How many clear blocks the beam runs before the first blocked one, up to {@link #TRIP_REACH}. */
    public static int beamLength(boolean[] clear) {
        // A null sample reads as a beam of length 0.
        if (clear == null) {
            return 0;
        }
        int length = 0;
        // Stops at the first blocked cell, the end of the sample or TRIP_REACH, whichever comes
        // first; {true, true, false, true} gives 2 because cells past a block are never looked at.
        while (length < clear.length && length < TRIP_REACH && clear[length]) {
            length++;
        }
        return length;
    }

    /** A broken beam resets the hold; otherwise it counts down to zero. */
    public static int holdAfter(boolean broken, int hold) {
        // Each broken reading sets the hold back to full, so it stays tripped as long as the beam
        // stays broken.
        if (broken) {
            return TRIP_HOLD;
        }
        // Each whole reading drops one, floored at 0, so from 20 it steps 19 down to 0 and stays
        // tripped for 19 more whole readings; a negative hold comes back as 0.
        return Math.max(0, hold - 1);
    }

    /**
     * Tripped exactly while the hold from holdAfter is above zero.
     */
    public static boolean tripped(int hold) {
        return hold > 0;
    }

    /** Counts one trip each time the beam goes from whole to broken, never overflowing. */
    public static long tripsAfter(boolean wasBroken, boolean broken, long trips) {
        // A negative stored count is treated as 0.
        long held = Math.max(0L, trips);
        // Only the whole-to-broken edge counts, so a beam held broken over many readings adds one
        // trip; at Long.MAX_VALUE the count stops rising instead of wrapping negative.
        return broken && !wasBroken && held < Long.MAX_VALUE ? held + 1L : held;
    }

    // === Structure names ===================================

    /**
     * The structure's name from its resource path: the last path segment, its
     * underscore-separated words capitalised and joined by spaces.
     *
     * @param path the structure's path, or null
     * @return the name, or empty
     */
    public static String structureName(String path) {
        // Null and empty paths give an empty name.
        if (path == null || path.isEmpty()) {
            return "";
        }
        // lastIndexOf gives -1 when there is no slash, so the +1 keeps the whole path; a trailing
        // slash leaves an empty segment and so an empty name.
        String last = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder name = new StringBuilder();
        // Empty pieces from doubled, leading or trailing underscores are skipped, so no extra
        // spaces appear; ancient__city gives Ancient City.
        for (String word : last.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append(' ');
            }
            // Only the first letter is raised; the rest of each word keeps its case as given.
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    // === The tally sorted ==================================

    /**
     * Rank the kinds, most first, and keep no more of them than {@link #TALLY_MOST}.
     * Ties break on the key, so the order does not depend on the map's order.
     *
     * @param counts the kinds and the count under each (null reads as none)
     * @return the kinds in ranked order
     */
    public static List<Map.Entry<String, Long>> tally(Map<String, Long> counts) {
        // A null map gives an empty immutable list.
        if (counts == null) {
            return List.of();
        }
        // Entries with a null key, a null value or a count of zero or less are dropped before
        // sorting. The sort is by count descending, then key ascending, so {b=5, a=5, c=9} yields
        // c, a, b. Each kept entry is copied into a fresh Map.entry, and toList makes the result
        // unmodifiable.
        return counts.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null && entry.getValue() > 0)
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(TALLY_MOST)
                .map(entry -> Map.<String, Long>entry(entry.getKey(), entry.getValue()))
                .toList();
    }

    // === Tracking ==========================================

    /**
     * The entries already tracked, with the struck one moved to the end, cut to
     * {@link #TRACK_MOST}. An entry with the same key as the struck one is dropped
     * rather than kept twice.
     *
     * @param known  the entries already tracked
     * @param struck the new entry, or null
     * @param keyOf  how two entries are told apart
     * @param <T>    the entries
     * @param <K>    their keys
     * @return the tracked entries, oldest first
     */
    public static <T, K> List<T> tracked(List<T> known, T struck, Function<T, K> keyOf) {
        // Builds a fresh list, so the caller's list is not changed.
        List<T> out = new ArrayList<>();
        // When struck is null, or its key is null, nothing in known is treated as a duplicate;
        // keyOf is never called with null.
        K struckKey = struck == null ? null : keyOf.apply(struck);
        if (known != null) {
            for (T one : known) {
                // Null entries in known are dropped, and every earlier entry sharing the struck
                // key is removed, so striking one again moves it to the end: known [A, B, C] with
                // a new B gives [A, C, B].
                if (one != null && (struckKey == null || !struckKey.equals(keyOf.apply(one)))) {
                    out.add(one);
                }
            }
        }
        if (struck != null) {
            out.add(struck);
        }
        // The oldest fall out first.
        while (out.size() > TRACK_MOST) {
            // With 21 entries after adding, the one at index 0 goes, leaving TRACK_MOST.
            out.remove(0);
        }
        return out;
    }

    /**
     * Which entry is followed: the kept one if in range, else the last, else none.
     *
     * @param kept which entry was kept
     * @param know how many entries there are
     * @return the followed index, or -1
     */
    public static int followed(int kept, int know) {
        // With no entries there is nothing to follow, whatever kept says.
        if (know <= 0) {
            return -1;
        }
        // A stale index, as after the list shrank, falls back to the newest entry: kept 5 with 3
        // entries gives 2.
        return kept >= 0 && kept < know ? kept : know - 1;
    }

    /**
     * The entry after the followed one, wrapping round.
     *
     * @param kept which entry is followed
     * @param know how many entries there are
     * @return the next index, or -1
     */
    public static int nextFollowed(int kept, int know) {
        if (know <= 0) {
            return -1;
        }
        // Normalises through followed first, so an out-of-range kept steps on from the last entry
        // and wraps: kept 9 with 3 entries gives (2 + 1) % 3 = 0.
        return (followed(kept, know) + 1) % know;
    }

    // === The needle turning =================================

    /** The compass points, one per eighth of the ring, north first going east. */
    public static final String[] COMPASS = {
            "north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"
    };

    /** The units a time ago is given in. */
    public static final String[] AGO = { "seconds", "minutes", "hours" };

    /**
     * Spans in ticks used by agoUnit and agoFigure; MINUTE is 60 times SECOND and HOUR is 60 times
     * MINUTE.
     */
    public static final long SECOND = 20L;
    public static final long MINUTE = 1200L;
    public static final long HOUR = 72000L;

    /**
     * Which eighth of the compass a horizontal offset lies in: 0 is north
     * (Minecraft's south is positive Z), counting east round through the eight.
     * No offset at all reads as north.
     *
     * @param east  blocks east
     * @param south blocks south
     * @return the eighth, 0–7
     */
    public static int compass(double east, double south) {
        // Written as a negated comparison so NaN offsets, as well as a zero one, fall to north.
        if (!(east * east + south * south > 0)) {
            return 0;
        }
        // atan2 of east over negated south measures clockwise from north: east 1, south -1 gives
        // 45.
        double bearing = Math.toDegrees(Math.atan2(east, -south));
        if (bearing < 0) {
            bearing += 360;
        }
        // Eighths are 45 wide, each centred on its name: north spans 337.5..22.5.
        return (int) Math.floor((bearing + 22.5d) / 45d) % COMPASS.length;
    }

    /**
     * The straight-line distance, rounded to the nearest block and capped at
     * {@link Long#MAX_VALUE}.
     *
     * @param dx blocks east
     * @param dy blocks up
     * @param dz blocks south
     * @return the distance in blocks
     */
    public static long blocksAway(double dx, double dy, double dz) {
        double away = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The negated test sends NaN as well as zero to 0.
        if (!(away > 0)) {
            return 0;
        }
        // Values at or beyond the long range, such as an infinite distance, report Long.MAX_VALUE;
        // 2.5 blocks rounds half up to 3.
        return away >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.round(away);
    }

    /** Whether something last seen at {@code seen} still counts as in sight at {@code now}. */
    public static boolean inSight(long seen, long now, boolean fallen) {
        // The gap now - seen must lie within 0 through TRACK_PERIOD inclusive, so a sighting
        // stamped after now, or one more than 20 ticks old, is out of sight, and anything fallen
        // is never in sight.
        return !fallen && now - seen >= 0L && now - seen <= TRACK_PERIOD;
    }

    /** Which unit of {@link #AGO} a span of ticks is told in. */
    public static int agoUnit(long ticks) {
        // Negative spans count as 0.
        long t = Math.max(0L, ticks);
        // Picks the largest unit the span fills at least once: 1500 ticks gives 1 for minutes,
        // 72000 gives 2 for hours, and anything under MINUTE gives 0 for seconds.
        return t >= HOUR ? 2 : t >= MINUTE ? 1 : 0;
    }

    /** A span of ticks as a whole number of its {@link #agoUnit} units. */
    public static long agoFigure(long ticks) {
        long t = Math.max(0L, ticks);
        // Divides by the unit agoUnit chose, dropping the remainder, so 1500 ticks reads as 1
        // minute and 119 ticks as 5 seconds.
        return switch (agoUnit(t)) {
            case 1 -> t / MINUTE;
            case 2 -> t / HOUR;
            default -> t / SECOND;
        };
    }

    // === The geological sensor ===============================

    /** The horizontal reach of the geological sensor, either way from the wielder. */
    public static final int GEO_REACH = 20;

    /** How far below the wielder the sensor listens. */
    public static final int GEO_DEPTH = 30;

    /** How often the sensor listens to the ground, in ticks. */
    public static final int GEO_PERIOD = 20;

    /** How long a heard sound is remembered, in ticks. */
    public static final int GEO_MEMORY = 200;

    /** How many sounds are held at once. */
    public static final int GEO_SOUNDS_MOST = 20;

    /**
     * Whether an offset lies inside the geological sensor's reach: below the
     * wielder, no deeper than {@link #GEO_DEPTH}, and within {@link #GEO_REACH}
     * either way horizontally.
     */
    public static boolean hears(int dx, int dy, int dz) {
        // A box, not a ball: dy runs -1 through -GEO_DEPTH, so the wielder's own layer and
        // everything above it are excluded, and each horizontal axis is bounded on its own, so a
        // corner offset like (20, -5, 20) still counts.
        return dy < 0 && dy >= -GEO_DEPTH
                && Math.abs(dx) <= GEO_REACH && Math.abs(dz) <= GEO_REACH;
    }

    /**
     * Whether a sound heard at {@code struck} is still remembered at {@code now}.
     *
     * @param struck the tick the sound was heard
     * @param now    the current world tick
     * @return whether it is kept
     */
    public static boolean remembered(long struck, long now) {
        // Kept while the age is 0 through GEO_MEMORY - 1 ticks; a sound stamped after now is not
        // remembered.
        return now - struck >= 0 && now - struck < GEO_MEMORY;
    }

    /** A full turn, in degrees. */
    private static final double TURN = 360.0d;

    /** Half a turn, in degrees. */
    private static final double HALF_TURN = 180.0d;

    /**
     * The bearing of a horizontal offset, in whole degrees from north, counting east.
     *
     * <p>Minecraft's south is the increasing Z and its east the increasing X, so a
     * horizontal offset {@code (dx, dz)} lies at {@code atan2(dx, -dz)} from north.</p>
     *
     * @param dx offset east, in blocks
     * @param dz offset south, in blocks
     * @return whole degrees from north, 0–359 (no offset reads north)
     */
    public static int bearing(double dx, double dz) {
        // The negated test also sends NaN offsets to north.
        if (!(dx * dx + dz * dz > 0.0d)) {
            return 0;                    // dead above or below: no direction to point
        }
        // Uses the same clockwise-from-north measure as compass: dx -1, dz 0 gives -90, which is
        // lifted to 270 below.
        double angle = Math.toDegrees(Math.atan2(dx, -dz));
        if (angle < 0) {
            angle += TURN;
        }
        // Rounding can reach 360, as for 359.6, which folds back to 0 so the range stays 0 through
        // 359.
        int whole = (int) Math.round(angle);
        return whole >= (int) TURN ? 0 : whole;
    }

    /**
     * Whether a pin still holds.
     *
     * @param stands the tick the pin stands until, in world time
     * @param now    the current world tick
     * @return whether it is still pinned
     */
    public static boolean pinned(long stands, long now) {
        // Strictly before: at the tick stands itself, the pin has lapsed.
        return now < stands;
    }

    // === The divining compass ==================

    /** How far the compass reaches, either way on every axis. */
    public static final int HEAD_REACH = 10;

    /** How often the compass re-reads, in ticks. */
    public static final int HEAD_PERIOD = 20;

    /** The box {@link #HEAD_REACH} either way around a block: min x, y, z then max x, y, z. */
    public static double[] headBox(int x, int y, int z) {
        // The max side adds 1 so the box covers the block's whole unit cell; x 0 spans -10 to 11.
        return new double[] { x - HEAD_REACH, y - HEAD_REACH, z - HEAD_REACH,
                x + 1 + HEAD_REACH, y + 1 + HEAD_REACH, z + 1 + HEAD_REACH };
    }

    /** The geological sensor's box: {@link #GEO_REACH} either way, {@link #GEO_DEPTH} down, up to the block. */
    public static double[] geoBox(int x, int y, int z) {
        // Same horizontal shape as headBox, but the top is y itself and the bottom is y -
        // GEO_DEPTH, matching the downward reach of hears.
        return new double[] { x - GEO_REACH, y - GEO_DEPTH, z - GEO_REACH,
                x + 1 + GEO_REACH, y, z + 1 + GEO_REACH };
    }

    /**
     * Whether an offset lies in the radar's sweep: below, no deeper than
     * {@link #RADAR_DEPTH}, and within {@link #RADAR_RADIUS} horizontally.
     *
     * @param dx offset east, in blocks
     * @param dy offset up, in blocks
     * @param dz offset south, in blocks
     * @return whether the offset is swept
     */
    public static boolean inSweep(int dx, int dy, int dz) {
        // Same box test as hears but with RADAR_RADIUS and RADAR_DEPTH: dy from -1 to -40 and each
        // horizontal axis within 10.
        return dy < 0 && dy >= -RADAR_DEPTH
                && Math.abs(dx) <= RADAR_RADIUS
                && Math.abs(dz) <= RADAR_RADIUS;
    }

    /** The sound kinds' label keys. */
    public static final String[] SOUNDS = { "digging", "footsteps" };

    /** Which name digging answers to. */
    public static final int SOUND_DIGGING = 0;

    /** Which name footsteps answer to. */
    public static final int SOUND_FOOTSTEPS = 1;

    /** The farthest a mark is shown, in blocks. */
    public static final int REACH_SHOWN = 40;

    /** Whether an offset is within {@link #REACH_SHOWN} to be shown. */
    public static boolean shownNear(double dx, double dy, double dz) {
        // Compares squared lengths to avoid a square root; exactly 40 away, as at (0, 0, 40),
        // still counts.
        return dx * dx + dy * dy + dz * dz <= REACH_SHOWN * REACH_SHOWN;
    }

    /** How long a pin keeps, in ticks. */
    public static final int PIN_TICKS = 1200;

    /** How often a scan runs, in ticks. */
    public static final int SCAN_PERIOD = 10;

    // === The sonar ========================================

    /** How deep the sonar counts a fluid column, in blocks. */
    public static final int SONAR_REACH = 100;

    /** How far the sonar looks for the fluid's surface, in blocks. */
    public static final int SURFACE_GAP = 10;

    /** How often the sonar sounds, in ticks. */
    public static final int SONAR_PERIOD = 20;

    public static final int SONAR_RADIUS = 10;

    /**
     * Finds the first fluid block within {@link #SURFACE_GAP} and how deep the
     * fluid runs from there, up to {@link #SONAR_REACH}.
     *
     * @param fluid whether each block down the column is fluid
     * @return the surface index (-1 when none) and the depth
     */
    public static int[] sounding(boolean[] fluid) {
        // A null column reads as no surface and no depth.
        if (fluid == null) {
            return new int[] { -1, 0 };
        }
        int surface = -1;
        // Only the first SURFACE_GAP cells are searched for the surface; fluid first met at index
        // 10 or later reads as none.
        for (int i = 0; i < fluid.length && i < SURFACE_GAP; i++) {
            if (fluid[i]) {
                surface = i;
                break;
            }
        }
        if (surface < 0) {
            return new int[] { -1, 0 };
        }
        int depth = 0;
        // Depth counts the unbroken run from the surface, the surface cell included. The cap
        // applies to the index surface + depth, so a surface at 3 allows at most 97. {false,
        // false, true, true, false} gives surface 2, depth 2.
        while (surface + depth < fluid.length && surface + depth < SONAR_REACH && fluid[surface + depth]) {
            depth++;
        }
        return new int[] { surface, depth };
    }

    // === The structure radar =================================

    /** The radar's horizontal reach, either way. */
    public static final int RADAR_RADIUS = 10;

    /** How far below the radar reaches. */
    public static final int RADAR_DEPTH = 40;

    /** The radar's cooldown, in ticks. */
    public static final int RADAR_COOLDOWN = 40;

    public static final int RADAR_STRUCTURE_STEP = 10;

    // === The celestial compass ===============================

    /** How often the sky is read, in ticks. */
    public static final int SUN_PERIOD = 20;

    /** The brightest light level. */
    public static final int FULL_LIGHT = 15;

    /** The sun's height at noon, in degrees. */
    private static final double OVERHEAD = 90.0d;

    /** The sun's horizontal mark in the afternoon half. */
    public static final int SUN_EAST = 90;

    /** The sun's horizontal mark in the morning half. */
    public static final int SUN_WEST = 270;

    /** Degrees the sun has turned since noon, from the fraction of the day's turn. */
    static double sinceNoon(double dayTurn) {
        // Keeps only the fractional part, so whole turns drop out and negatives wrap: 1.25 and
        // -0.75 both give 90.
        return (dayTurn - Math.floor(dayTurn)) * TURN;
    }

    /**
     * The sun's height: 90 overhead, 0 on the horizon, -90 beneath.
     *
     * @param dayTurn the sun's turn
     * @return vertical degrees, -90 through 90
     */
    public static double sunVertical(double dayTurn) {
        // Past half a turn the angle is mirrored, so the height falls and rises evenly: since 90
        // and 270 both give 0, on the horizon, and 180 gives -90.
        double since = sinceNoon(dayTurn);
        double above = since <= HALF_TURN ? since : TURN - since; // 0 at noon, 180 at midnight
        return OVERHEAD - above;                                  // 90 overhead, 0 on the horizon, -90 beneath
    }

    /** The sun's horizontal mark: west for the first half turn after noon, east for the second. */
    public static int sunHorizontal(double dayTurn) {
        // Below half a turn reads west, and from half a turn on reads east, so exactly 180 is
        // east.
        return sinceNoon(dayTurn) < HALF_TURN ? SUN_WEST : SUN_EAST;
    }

    /** Whether the sun stands above the horizon. */
    public static boolean daytime(double dayTurn) {
        // Strictly above: at exactly 0, on the horizon, it is not daytime.
        return sunVertical(dayTurn) > 0.0d;
    }

    /**
     * The sun's light: the skylight less the darkening, kept within 0 to 15.
     *
     * @param skyLight  block light from the sky
     * @param darkening sky darkening subtracted from it
     * @return the sun's light, 0 through 15
     */
    public static int sunlight(int skyLight, int darkening) {
        // Clamped both ways: 12 less 4 gives 8, a darkening larger than the light gives 0, and a
        // result above 15 is held at 15.
        return Math.max(0, Math.min(15, skyLight - darkening));
    }

    // === The logistics sensing monitor ========================

    /** How far the monitor reaches, in blocks. */
    public static final int LOGIC_REACH = 50;

    public static final int LOGIC_LIGHT = 10;

    public static final String LOGIC_REDSTONE = "redstone";

    /** A value as a redstone signal: rounded, capped at {@link #FULL_LIGHT}, none when not positive. */
    public static int logicSignal(double value) {
        // The negated test sends NaN and non-positive values to 0.
        if (!(value > 0.0d)) {
            return 0;
        }
        // Math.round rounds half up, so 0.4 gives 0, 7.5 gives 8, and 100 is capped at 15.
        return (int) Math.min(FULL_LIGHT, Math.round(value));
    }
}
