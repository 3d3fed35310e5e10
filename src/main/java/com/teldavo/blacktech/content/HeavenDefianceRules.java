/*
 * Holds the pure arithmetic behind HeavenDefiance: per-grade tables indexed through
 * BattlesuitRules.clampGrade, per-mille shares of damage, and SE conversions. The core's cost
 * rounds up to whole points, while the grounding bank rounds down. Each function uses negated
 * comparisons, so non-positive or NaN input gives zero or an unchanged value.
 */
package com.teldavo.blacktech.content;

/** The numbers behind {@link HeavenDefiance}. */
public final class HeavenDefianceRules {

    private HeavenDefianceRules() {}

    /** The per-mille base. */
    public static final int PER_MILLE = 1000;

    /** Share of the lost damage the heaven-defying core adds back, per grade, in per mille. */
    public static final int[] DEFIANCE_PERMILLE = { 200, 400, 600, 800, PER_MILLE };

    /** SE paid per whole point of damage the core adds back. */
    public static final long DEFIANCE_SE_PER_POINT = 10L;

    public static int defiancePermille(int grade) {
        return DEFIANCE_PERMILLE[BattlesuitRules.clampGrade(grade)];
    }

    /** The core's share of the damage the hit lost ({@code struck - lands}), or nothing when
     * the hit lost nothing or lands below zero. */
    public static float carried(float struck, float lands, int grade) {
        if (!(struck > lands) || !(lands >= 0f)) return 0f;
        // For example, struck 10 and lands 4 at 400 per mille gives 6 × 400 / 1000 = 2.4; the
        // division is in float, so fractions are kept.
        return (struck - lands) * defiancePermille(grade) / (float) PER_MILLE;
    }

    /** The SE cost of the added damage, charged per whole point, rounded up. */
    public static long defianceCost(float carried) {
        if (!(carried > 0f)) return 0;
        // A fraction is billed as a whole point, so 2.1 costs ceil(2.1) × 10 = 30 SE.
        return (long) Math.ceil(carried) * DEFIANCE_SE_PER_POINT;
    }

    /** The added damage cut to what the working SE can pay for. */
    public static float affordable(float carried, long working) {
        if (!(carried > 0f)) return 0f;
        // Negative working SE counts as zero, and the integer division floors, so 25 SE buys 2
        // points and a carried 3.6 is cut to 2.0.
        long points = Math.max(0, working) / DEFIANCE_SE_PER_POINT;
        return Math.min(carried, (float) points);
    }

    /** Whether a target at this realm position falls within the emitter's band; a negative
     * {@code upToRank} means no upper limit. */
    public static boolean presses(double position, int upToRank) {
        // Unreadable positions (NaN, below the cultivator floor) press nobody.
        if (!(position >= 1.0)) return false;
        // The band is open at the top: upToRank 2 accepts positions from 1.0 up to, but not
        // including, 3.0, so any fraction within rank 2 still counts.
        return upToRank < 0 || position < upToRank + 1.0;
    }

    public static final int[] SUPPRESSION_REACH = { 10, 20, 30, 40, 50 };
    /**
     * How far past now a pulse holds pressure, used by heldUntil.
     */
    public static final int SUPPRESSION_HOLD_TICKS = 40;

    /** The emitter's reach in blocks around the wearer. */
    public static int suppressionReach(int grade) {
        return SUPPRESSION_REACH[BattlesuitRules.clampGrade(grade)];
    }

    /** Pressure end time after a pulse: at least {@link #SUPPRESSION_HOLD_TICKS} from now. */
    public static long heldUntil(long until, long now) {
        // Taking the max means a pulse never shortens a longer hold that is already set.
        return Math.max(until, now + SUPPRESSION_HOLD_TICKS);
    }

    /** Pressure end time after lifting: pressure still running ends now. */
    public static long lifted(long until, long now) {
        // An end already past is returned unchanged, so lift rewrites the tag only while pressure
        // is still running.
        return until > now ? now : until;
    }

    /** Highest realm name the emitter suppresses, per grade; null for no upper limit. */
    public static final String[] SUPPRESSES_UP_TO = {
            "QI_REFINING", "FOUNDATION_BUILDING", "GOLDEN_CORE",
            "TRIBULATION_TRANSCENDENCE", null };

    /** The lowest realm position that counts as a cultivator. */
    public static final double CULTIVATOR_FROM = 1.0;

    /** Share of tribulation damage the grounding module takes off, per grade, in per mille. */
    public static final int[] GROUND_PERMILLE = { 100, 200, 300, 400, 500 };

    /** SE banked per whole point of grounded damage. */
    public static final long GROUND_SE_PER_POINT = 100;

    public static int groundPermille(int grade) {
        return GROUND_PERMILLE[BattlesuitRules.clampGrade(grade)];
    }

    /** The damage the grounding module takes off the strike. */
    public static float grounded(float strike, int grade) {
        if (!(strike > 0f)) return 0f;
        // For example, strike 15 at 200 per mille grounds 3.0.
        return strike * groundPermille(grade) / (float) PER_MILLE;
    }

    /** The SE banked for the grounded damage, whole points rounded down. */
    public static long banked(float grounded) {
        if (!(grounded > 0f)) return 0;
        // Fractions are dropped, so grounding 2.9 banks 200 SE. Below 1.0 nothing is banked,
        // though onHurt still takes the grounded damage off.
        return (long) Math.floor(grounded) * GROUND_SE_PER_POINT;
    }
}
