/*
 * Pure rules for the battlesuit, all indexed by grade: which model parts show, the halo's angle
 * and size, how many store and charge slots open, how many items a slot accepts, and how much qi
 * is drawn each second. Every per-grade lookup goes through clampGrade, so a grade outside 0–4
 * behaves as grade 0, not as the top grade. The per-grade arrays must keep GENERATIONS entries.
 * The qi methods chain together: qiFloor feeds qiAbove, which feeds qiDrawn, whose result source
 * uses to name the second's power source.
 */
package com.teldavo.blacktech.content;

/**
 * The battlesuit's rules, free of game imports: the parts it wears, its halo,
 * its store and its qi draw, by grade.
 */
public final class SuitRules {

    // ===================================================================
    //  What it looks like, and how much of it there is.
    // ===================================================================

    /** The number of grades. Everything below is sized to it. */
    public static final int GENERATIONS = 5;
    /**
     * Twenty game ticks make one second.
     */
    public static final int SECOND = 20;

    /**
     * Holds only static rules, so it is never instantiated.
     */
    private SuitRules() {}

    /**
     * The shell parts, each named because the model keys boxes by name.
     */
    public static final String[] PARTS = {
        "core", "pauldron",
        "fin_a", "crest_a",
        "core_frame", "fin_b", "horn",
        "crest_b", "back", "heel",
        "fin_c",
    };

    /** The grade each entry in {@link #PARTS} first appears at, same order. */
    public static final int[] PART_FROM = {
        0, 0,
        1, 1,
        2, 2, 2,
        3, 3, 3,
        4,
    };

    /** Does a suit of this grade wear this part? Unknown part names wear nothing. */
    public static boolean wears(int grade, String part) {
        // Linear search by name: the first matching entry decides, and its PART_FROM value is
        // compared with the clamped grade.
        for (int i = 0; i < PARTS.length; i++) {
            if (PARTS[i].equals(part)) {
                return clampGrade(grade) >= PART_FROM[i];
            }
        }
        // Names not in PARTS never show.
        return false;
    }

    /** How many parts a suit of this grade wears. */
    public static int partsWorn(int grade) {
        // Counts matches across PARTS: grade 0 wears 2 parts, grade 2 wears 7 (two at 0, two at 1,
        // three at 2), and grade 4 wears all 11.
        int worn = 0;
        for (String part : PARTS) {
            if (wears(grade, part)) {
                worn++;
            }
        }
        return worn;
    }

    /**
     * Where the halo stands, in degrees: one turn every
     * {@link #HALO_TURN_SECONDS}, computed from the game time alone.
     */
    public static float haloAngle(long gameTime, float partialTick) {
        // One turn lasts 20 seconds × 20 ticks = 400 ticks.
        long turn = HALO_TURN_SECONDS * 20L;
        // floorMod keeps negative times within 0..399, and partialTick is clamped to 0..1. For
        // example, time 500 with partial 0.5 gives (100 + 0.5) / 400 = 0.25125, which is about
        // 90.45°.
        double at = (Math.floorMod(gameTime, turn) + Math.max(0.0F, Math.min(1.0F, partialTick))) / turn;
        // At the end of a turn the fraction reaches exactly 1; the modulo turns that 360° into 0°.
        return (float) (at * 360.0 % 360.0);
    }

    /** The halo's size per grade, in hundredths. */
    public static final int[] HALO_SIZE_HUNDREDTHS = {60, 70, 80, 90, 100};

    /** Seconds per turn of the halo. */
    public static final int HALO_TURN_SECONDS = 20;

    public static final int HALO_BEHIND_HUNDREDTHS = 30;

    /** From this grade the halo has an inner ring. */
    public static final int HALO_INNER_FROM = 2;

    /** The inner ring's size, as a percentage of the outer's. */
    public static final int HALO_INNER_PERCENT = 60;

    /** Does this grade wear the inner ring? */
    public static boolean innerRing(int grade) {
        // Grades 2, 3 and 4 wear the inner ring; a grade out of range clamps to 0 and has none.
        return clampGrade(grade) >= HALO_INNER_FROM;
    }

    /** The halo's size: 0.6 at grade 0, 1.0 at grade 4. */
    public static float haloSize(int grade) {
        // For example, grade 2 gives 80 / 100 = 0.8, and grade 9 clamps to 0 and gives 0.6.
        return HALO_SIZE_HUNDREDTHS[clampGrade(grade)] / 100.0F;
    }

    /**
     * The halo draws only while the suit is powered and the wearer has it shown.
     */
    public static boolean haloShows(boolean powered, boolean shown) {
        return powered && shown;
    }

    // ===================================================================
    //  What it carries.
    // ===================================================================

    /** Slots per store row. */
    public static final int STORE_ROW = 10;

    /** The largest store any grade opens. */
    public static final int MOST_STORE_SLOTS = 5 * STORE_ROW;

    /** Store slots open at each grade. */
    public static final int[] STORE_SLOTS = {10, 20, 30, 40, 50};

    /** Store slots open at this grade. */
    public static int storeSlots(int grade) {
        // The slot count rises by ten per grade; an out-of-range grade opens ten.
        return STORE_SLOTS[clampGrade(grade)];
    }

    /** Store rows at this grade. */
    public static int storeRows(int grade) {
        // Integer division by ten: grade 3 opens 40 / 10 = 4 rows.
        return storeSlots(grade) / STORE_ROW;
    }

    /** The most store rows any grade opens. */
    public static int mostRows() {
        // Matches MOST_STORE_SLOTS / STORE_ROW only while the top grade opens five rows and
        // GENERATIONS is five.
        return GENERATIONS;
    }

    /** Charge slots at this grade: one per store row. */
    public static int stoneSlots(int grade) {
        // Charge slots track store rows one for one, so grade 0 has one and grade 4 has five.
        return storeRows(grade);
    }

    /** Can this grade reach store slot {@code slot}? */
    public static boolean storeOpen(int slot, int grade) {
        // Negative indices are always closed; grade 1 opens slots 0 through 19.
        return slot >= 0 && slot < storeSlots(grade);
    }

    /** Can this grade reach a charge slot? */
    public static boolean stoneOpen(int slot, int grade) {
        // Grade 2 opens charge slots 0, 1 and 2.
        return slot >= 0 && slot < stoneSlots(grade);
    }

    /**
     * How many of the offered items a slot takes: none into a slot holding
     * another kind, and never past the smaller of the stack and slot limits.
     */
    public static int accepted(int offered, int held, boolean sameKind, int stackLimit, int slotLimit) {
        // An offer of nothing, or a negative offer, takes nothing.
        if (offered <= 0) {
            return 0;
        }
        // An empty slot takes any kind; only a non-empty slot holding something else refuses.
        if (held > 0 && !sameKind) {
            return 0;
        }
        // The tighter of the two limits applies, never below zero.
        int limit = Math.max(0, Math.min(stackLimit, slotLimit));
        // A negative held count is treated as zero. For example, offering 40 to a slot holding 50
        // of the same kind, with limits 64 and 99, takes 64 − 50 = 14.
        return Math.max(0, Math.min(offered, limit - Math.max(0, held)));
    }

    /** A grade outside the known range is treated as grade 0. */
    public static int clampGrade(int grade) {
        // Out-of-range grades fall to 0, the weakest grade, in both directions.
        return (grade < 0 || grade >= GENERATIONS) ? 0 : grade;
    }

    public static final int STONES_A_SECOND = 1;

    // ===================================================================
    //  The qi draw — never below the wearer's floor.
    // ===================================================================

    /** The share of maximum qi the suit never draws below. */
    public static final int QI_FLOOR_PERCENT = 50;

    /** Where a second of power came from: nothing. */
    public static final int SOURCE_NONE = 0;
    /** From spirit stones. */
    public static final int SOURCE_STONES = 1;
    /** From the wearer's qi. */
    public static final int SOURCE_QI = 2;
    /** The sources' names, by index. */
    public static final String[] SOURCE_WORDS = {"none", "stones", "qi"};

    /**
     * The most qi a suit draws per second at each grade.
     */
    public static final long[] QI_DRAW_PER_SECOND = {10, 20, 50, 100, 200};

    /** The qi the suit leaves to the wearer. */
    public static long qiFloor(long maxQi) {
        // A negative maximum counts as zero. For example, a maximum of 101 gives (5050 + 99) / 100
        // = 51, so 50.5 rounds up.
        long sea = Math.max(0L, maxQi);
        return (sea * QI_FLOOR_PERCENT + 99) / 100; // rounds up: the floor never falls short
    }

    /** The qi above the floor the suit may draw — zero at or below the floor. */
    public static long qiAbove(long qi, long maxQi) {
        // Current qi is clamped to 0..maxQi before the floor is taken off: 80 of 100 leaves 80 −
        // 50 = 30 to draw, and 40 of 100 leaves 0.
        return Math.max(0L, Math.min(Math.max(0L, qi), Math.max(0L, maxQi)) - qiFloor(maxQi));
    }

    /** Whole spiritual energy this qi buys at the given ratio; zero for non-positive inputs. */
    public static long seOfQi(long qi, long qiPerSpiritualEnergy) {
        // Zero or a negative ratio buys nothing, which also avoids dividing by zero.
        if (qi <= 0 || qiPerSpiritualEnergy <= 0) {
            return 0;
        }
        // Integer division discards any remainder: 25 qi at 10 per unit buys 2.
        return qi / qiPerSpiritualEnergy;
    }

    /**
     * The qi drawn this second: none when not allowed or when a stone burned;
     * otherwise limited by the grade's rate, the qi above the floor and the
     * room left, and rounded down to whole spiritual energy.
     */
    public static long qiDrawn(boolean allowed, boolean stoneBurned, long qi, long maxQi,
            int grade, long room, long qiPerSpiritualEnergy) {
        // A burned stone covers the second, so qi is drawn only when no stone burned, the draw is
        // allowed, there is room, and the ratio is positive.
        if (!allowed || stoneBurned || room <= 0 || qiPerSpiritualEnergy <= 0) {
            return 0;
        }
        // The grade's rate and the qi above the floor bound the draw.
        long most = Math.min(qiDrawPerSecond(grade), qiAbove(qi, maxQi));
        // Room is turned into qi only when the product cannot overflow; a room too large for that
        // leaves the draw unbounded by room.
        if (room < Long.MAX_VALUE / qiPerSpiritualEnergy) { // no overflow
            most = Math.min(most, room * qiPerSpiritualEnergy);
        }
        // Round down to whole spiritual energy.
        return Math.max(0, most - most % qiPerSpiritualEnergy);
    }

    /** The most qi a suit of this grade draws per second. */
    public static long qiDrawPerSecond(int grade) {
        // Out-of-range grades draw at grade 0's rate of 10.
        return QI_DRAW_PER_SECOND[clampGrade(grade)];
    }

    /** Which source powered this second. */
    public static int source(boolean stoneBurned, long qiDrawn) {
        // A burned stone takes precedence: the second counts as stone-powered even if some qi was
        // also reported.
        return stoneBurned ? SOURCE_STONES : qiDrawn > 0 ? SOURCE_QI : SOURCE_NONE;
    }

    /**
     * Whether what is held plus what is added covers the powered drain; no
     * drain always pays.
     */
    public static boolean topUpPays(long held, long added, long poweredDrain) {
        if (poweredDrain <= 0) {
            return true; // nothing to cover
        }
        // Negative inputs count as zero: holding 3 and adding 2 covers a drain of 5 exactly.
        return Math.max(0, held) + Math.max(0, added) >= poweredDrain;
    }
}
