/*
 * Pure functions and bounds for the broadband receiver. A stone key such as immortal_5 is split by
 * gradeOf and levelOf, checked by takes, and turned into a block reach by reach with a Figures
 * record; within, hears and linkHolds then compare squared distances against such reaches. The
 * remaining helpers clamp configured values, decide access and re-look timing, and map flat slot
 * indexes onto parts.
 */
package com.teldavo.blacktech.content;

import java.util.UUID;

/**
 * The pure rules of the broadband receiver: which spirit stones a module may carry, how far such
 * a stone reaches in blocks, and the distance checks built on that.
 */
public final class BroadbandRules {
    /** Module sockets of a receiver. */
    public static final int MODULE_SLOTS = 4;

    /** The supreme grade, levels {@link #LEAST_SUPREME_LEVEL} to {@link #LEVELS}. */
    public static final String SUPREME = "supreme";

    /** The immortal grade, levels 1 to {@link #LEVELS}. */
    public static final String IMMORTAL = "immortal";

    /** The lowest supreme level a module takes. */
    public static final int LEAST_SUPREME_LEVEL = 7;

    /** The highest level of either grade. */
    public static final int LEVELS = 9;

    /** The reach of the weakest {@link #SUPREME} stone, in blocks, with its bounds. */
    public static final int FIRST_REACH = 5;
    public static final int FIRST_REACH_LEAST = 1;
    public static final int FIRST_REACH_MOST = 100;
    /** Each further level reaches this many more blocks than the one below, with its bounds. */
    public static final int STEP = 2;
    public static final int STEP_LEAST = 0;
    public static final int STEP_MOST = 20;
    /** The first immortal stone reaches this many blocks beyond the strongest supreme one. */
    public static final int JUMP = 10;
    public static final int JUMP_LEAST = 0;
    public static final int JUMP_MOST = 100;

    /** The default link reach, in blocks, with its bounds. */
    public static final int LINK_REACH = 100;
    public static final int LINK_REACH_LEAST = 10;
    public static final int LINK_REACH_MOST = 1000;

    /** The default uplink reach, in blocks, with its bounds. */
    public static final int UPLINK_REACH = 20;
    public static final int UPLINK_REACH_LEAST = 0;
    public static final int UPLINK_REACH_MOST = 1000;

    /** The default hearing before the grade shift, in blocks, with its bounds. */
    public static final int EAR_REACH = 500;
    public static final int EAR_REACH_LEAST = 0;
    public static final int EAR_REACH_MOST = 100000;

    /** Ticks between looks at a paired machine, with its bounds. */
    public static final int UPLINK_LOOK_TICKS = 20;
    public static final int UPLINK_LOOK_TICKS_LEAST = 1;
    public static final int UPLINK_LOOK_TICKS_MOST = 200;

    /** The number of uplink grades. */
    public static final int UPLINK_GRADES = 5;

    private BroadbandRules() {
    }

    /**
     * The configurable reach figures.
     *
     * @param first the reach of the weakest {@link #SUPREME} stone, in blocks
     * @param step  what each further level adds
     * @param jump  what the first immortal stone adds above the strongest supreme one
     */
    public record Figures(int first, int step, int jump) {

        /** The default figures. */
        public static final Figures SHIPPED = new Figures(FIRST_REACH, STEP, JUMP);

        /**
         * Figures clamped into their bounds.
         *
         * @param first the reach of the weakest supreme stone, in blocks
         * @param step  the spacing between levels
         * @param jump  what an immortal stone adds above the strongest supreme one
         * @return the clamped figures
         */
        public static Figures held(int first, int step, int jump) {
            // Each figure is clamped on its own: first 0, step 30 and jump -5 become 1, 20 and 0.
            return new Figures(
                clamp(first, FIRST_REACH_LEAST, FIRST_REACH_MOST),
                clamp(step, STEP_LEAST, STEP_MOST),
                clamp(jump, JUMP_LEAST, JUMP_MOST));
        }
    }

    /** Clamps {@code value} into {@code [least, most]}. */
    static int clamp(int value, int least, int most) {
        // Needs least not above most; then clamping 0 into 1 to 100 gives 1 and 150 gives 100.
        return Math.max(least, Math.min(most, value));
    }

    /**
     * @param grade a grade; anything else is taken by nothing
     * @param level the level
     * @return whether a module takes a stone of this grade and level
     */
    public static boolean takes(String grade, int level) {
        // Supreme takes levels 7 to 9 only and immortal 1 to 9; any other grade string, null
        // included, takes nothing.
        if (SUPREME.equals(grade)) {
            return level >= LEAST_SUPREME_LEVEL && level <= LEVELS;
        }
        if (IMMORTAL.equals(grade)) {
            return level >= 1 && level <= LEVELS;
        }
        return false;
    }

    /**
     * The reach of one stone, in blocks.
     *
     * @param grade   a grade
     * @param level   its level
     * @param figures the figures to read the numbers off
     * @return its reach, or {@code 0} for a stone no module takes
     */
    public static int reach(String grade, int level, Figures figures) {
        if (!takes(grade, level) || figures == null) return 0;
        if (SUPREME.equals(grade)) {
            // With the shipped figures 5, 2 and 10: supreme_7 reaches 5, supreme_8 7 and supreme_9
            // 9.
            return figures.first() + figures.step() * (level - LEAST_SUPREME_LEVEL);
        }
        // The ladder continues above the strongest supreme stone, here 5 + 2 × 2 = 9, so
        // immortal_1 reaches 9 + 10 = 19 and immortal_9 reaches 19 + 2 × 8 = 35.
        int topSupreme = figures.first() + figures.step() * (LEVELS - LEAST_SUPREME_LEVEL);
        return topSupreme + figures.jump() + figures.step() * (level - 1);
    }

    /**
     * The stones a module may carry, in ladder order.
     *
     * @return every key, supreme levels 7 to 9 before immortal levels 1 to 9
     */
    public static String[] stones() {
        // Three supreme keys plus nine immortal keys, twelve in all.
        String[] out = new String[(LEVELS - LEAST_SUPREME_LEVEL + 1) + LEVELS];
        int i = 0;
        for (int level = LEAST_SUPREME_LEVEL; level <= LEVELS; level++) out[i++] = key(SUPREME, level);
        for (int level = 1; level <= LEVELS; level++) out[i++] = key(IMMORTAL, level);
        return out;
    }

    /**
     * @param grade a grade
     * @param level its level
     * @return the stone's key, such as {@code immortal_3}
     */
    public static String key(String grade, int level) {
        return grade + "_" + level;
    }

    /**
     * A stone's grade off its key.
     *
     * @param key a key of any shape
     * @return the grade when the key names a stone a module takes, otherwise blank
     */
    public static String gradeOf(String key) {
        // The last underscore splits grade from level, so the grade part may itself contain
        // underscores; a key with no underscore, or one starting with it, gives blank.
        int at = key == null ? -1 : key.lastIndexOf('_');
        if (at <= 0) return "";
        String grade = key.substring(0, at);
        // The grade is returned only when the level part also names a stone a module takes, so
        // supreme_3 and immortal_x both give blank.
        return takes(grade, levelOf(key)) ? grade : "";
    }

    /**
     * @param key a key of any shape
     * @return its level when it names a stone a module takes, otherwise {@code 0}
     */
    public static int levelOf(String key) {
        int at = key == null ? -1 : key.lastIndexOf('_');
        // A key ending in an underscore has no level text and gives 0 without parsing.
        if (at <= 0 || at == key.length() - 1) return 0;
        try {
            int level = Integer.parseInt(key.substring(at + 1));
            // A parsed number is still refused when grade and level don't go together: supreme_4
            // gives 0, supreme_8 gives 8.
            return takes(key.substring(0, at), level) ? level : 0;
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /**
     * @param key     a key of any shape
     * @param figures the figures to read the numbers off
     * @return the stone's reach; {@code 0} for a key naming no valid stone
     */
    public static int reach(String key, Figures figures) {
        // For an invalid key gradeOf and levelOf give blank and 0, so reach falls to 0 through
        // takes.
        return reach(gradeOf(key), levelOf(key), figures);
    }

    /**
     * The item id of a stone.
     *
     * @param grade a grade
     * @param level its level
     * @return such as {@code teldavo_realm_expansion:immortal_spirit_stone_5}
     */
    public static String stoneItem(String grade, int level) {
        // Builds the id from the grade text as given, with no check on grade or level.
        return "teldavo_realm_expansion:" + grade + "_spirit_stone_" + level;
    }

    /**
     * The farthest of several reaches.
     *
     * @param reaches the reaches
     * @return the largest, {@code 0} for none
     */
    public static int widest(int... reaches) {
        int most = 0;
        // Starts at 0, so negative reaches and an empty or null array all give 0.
        if (reaches != null) for (int r : reaches) most = Math.max(most, r);
        return most;
    }

    /**
     * Whether a displacement lies within reach, inclusively, without a square root.
     *
     * @return whether it lies within; a reach of zero or less reaches nothing
     */
    public static boolean within(long dx, long dy, long dz, int reach) {
        if (reach <= 0) return false;
        // Squares are summed as longs and the reach is widened before squaring, so a reach of
        // 100000 squares to 10^10 without int overflow; dx 3, dy 4, dz 0 against reach 5 gives 25
        // <= 25, inside.
        return dx * dx + dy * dy + dz * dz <= (long) reach * reach;
    }

    /**
     * Whether the asker may use what the owner set up: everyone when open to all, otherwise the
     * owner and allies.
     *
     * @param owner    the owner
     * @param asker    who is asking
     * @param allied   whether the asker is allied with the owner
     * @param everyone whether it is open to all
     * @return whether access is offered
     */
    public static boolean offered(UUID owner, UUID asker, boolean allied, boolean everyone) {
        // Open access is checked first, so it holds even when owner or asker is null.
        if (everyone) return true;
        if (owner == null || asker == null) return false;
        // The asker is let in as the owner or when the caller reports an alliance.
        return owner.equals(asker) || allied;
    }

    /**
     * Whether a link over this displacement holds, with the reach clamped into its bounds.
     */
    public static boolean linkHolds(long dx, long dy, long dz, int linkRange) {
        // A configured reach of 5 is raised to 10 and one of 5000 lowered to 1000 before the
        // distance test.
        return within(dx, dy, dz, clamp(linkRange, LINK_REACH_LEAST, LINK_REACH_MOST));
    }

    /**
     * The hearing of an ear: the clamped low reach shifted left once per grade, grades 0 to 4.
     */
    public static int earHearing(int lowReach, int grade) {
        int low = clamp(lowReach, EAR_REACH_LEAST, EAR_REACH_MOST);
        // The grade is clamped to 0 to 4, so the shift multiplies by at most 16: the default 500
        // becomes 8000 at grade 4, and the bound 100000 at most 1600000, still within an int.
        return low << clamp(grade, 0, 4);
    }

    /**
     * The hearing at a grade: the low reach clamped to 0..1000 and shifted left once per grade,
     * grades 0 to 4.
     */
    public static int hearing(int lowReach, int grade) {
        int low = clamp(lowReach, 0, 1000);
        // Differs from earHearing only in the tighter bound on the low reach; 1000 at grade 4
        // gives 16000.
        return low << clamp(grade, 0, 4);
    }

    /**
     * Whether a broadcast is heard over a displacement: within the broadcast reach plus the
     * hearing. A broadcast of zero or less is heard by nothing.
     */
    public static boolean hears(long dx, long dy, long dz, int broadcast, int hearing) {
        if (broadcast <= 0) return false;
        // Negative hearing adds nothing; a broadcast of 19 with hearing 8000 is tested as a reach
        // of 8019.
        return within(dx, dy, dz, broadcast + Math.max(0, hearing));
    }

    /**
     * Whether to look again now: never looked, at least {@code every} ticks (clamped 1 to 200)
     * passed, or the clock went back.
     *
     * @param lookedAt the tick of the last look, {@code Long.MIN_VALUE} for never
     * @param now      the current tick
     * @param every    ticks between looks
     */
    public static boolean looksAgain(long lookedAt, long now, int every) {
        // Checked before the subtraction, which would overflow with Long.MIN_VALUE.
        if (lookedAt == Long.MIN_VALUE) return true;
        // With looks every 20 and the last at 100, now 115 waits and now 120 looks; now 50 looks
        // because the clock went back; every of 0 counts as 1.
        return now - lookedAt >= clamp(every, 1, 200) || now < lookedAt;
    }

    /**
     * Which part a flat slot index falls in, and where within that part.
     *
     * @param sizes the sizes of the parts in order; negative sizes count as zero
     * @param slot  the flat slot index
     * @return {part, slot within part}, or {@code null} when the slot lies in no part
     */
    public static int[] locate(int[] sizes, int slot) {
        // Null sizes or a negative slot give null rather than an index outside the parts.
        if (sizes == null || slot < 0) return null;
        int left = slot;
        for (int i = 0; i < sizes.length; i++) {
            int size = Math.max(0, sizes[i]);
            // With sizes 4 and 9, slot 6 passes the first part's 4 slots and lands at slot 2 of
            // part 1; slot 13 runs past both and gives null.
            if (left < size) return new int[] {i, left};
            left -= size;
        }
        return null;
    }
}
