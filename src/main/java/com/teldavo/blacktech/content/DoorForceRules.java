/*
 * Pure figures and checks for forcing a door open: per-grade tables of time and qi cost, a reach
 * test on squared distance, a countdown step, and start, which turns realms, grade and held state
 * into one of five outcome codes whose index matches its word in WORDS.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/** Rules for forcing a door open: the forcer must stand at least one realm above the door's owner. */
public final class DoorForceRules {
    private DoorForceRules() {}

    /** How many realms the forcer must stand above the owner. */
    public static final int REALMS_ABOVE = 1;

    /** How far, in blocks, the forcer may stand from the door. */
    public static final int REACH = 10;

    /** Ticks in one second. */
    public static final int SECOND = 20;

    /** Seconds to force a door, and qi spent each second, by door grade. */
    public static final int[] SECONDS = {10, 20, 40, 80};
    /**
     * Indexed by grade alongside SECONDS; forceable bounds both tables by SECONDS.length.
     */
    public static final long[] QI_PER_SECOND = {10L, 20L, 40L, 80L};

    /** An owner realm that is not known. */
    public static final int UNKNOWN = -1;

    /** Outcomes of a start, with the word for each. */
    public static final int FORCES = 0;
    public static final int IMMORTAL = 1;
    public static final int UNSEEN = 2;
    public static final int TOO_LOW = 3;
    public static final int HELD = 4;
    /**
     * Each outcome code is its index in this list, so TOO_LOW maps to "low".
     */
    public static final List<String> WORDS = List.of(
            "starts", "immortal", "unseen", "low", "held");

    /** Whether a door of this grade can be forced at all. */
    public static boolean forceable(int grade) {
        return grade >= 0 && grade < SECONDS.length;
    }

    /** Seconds needed to force a door of this grade. */
    public static int seconds(int grade) {
        // Grades out of range give 0 rather than throwing.
        return forceable(grade) ? SECONDS[grade] : 0;
    }

    /** Qi spent each second on a door of this grade. */
    public static long qiPerSecond(int grade) {
        return forceable(grade) ? QI_PER_SECOND[grade] : 0L;
    }

    /** The whole qi cost of forcing a door of this grade. */
    public static long qiWhole(int grade) {
        // Widened to long before multiplying: grade 2 costs 40 × 40 = 1,600 qi, and a grade that
        // cannot be forced costs 0.
        return (long) seconds(grade) * qiPerSecond(grade);
    }

    /**
     * Whether a forcer may start on a door: IMMORTAL for a grade that cannot
     * be forced, HELD when the door is already held, UNSEEN when the owner's
     * realm is unknown, TOO_LOW when the forcer is not far enough above the
     * owner, else FORCES.
     */
    public static int start(int forcerRealm, int ownerRealm, int grade, boolean held) {
        // The checks run in this order, so an unforceable door reads IMMORTAL even when it is held
        // or its owner is unknown.
        if (!forceable(grade)) return IMMORTAL;
        if (held) return HELD;
        // Any realm at or below UNKNOWN counts as unseen.
        if (ownerRealm <= UNKNOWN) return UNSEEN;
        // With REALMS_ABOVE at 1, an owner of realm 3 needs a forcer of realm 4 or more.
        if (forcerRealm < ownerRealm + REALMS_ABOVE) return TOO_LOW;
        return FORCES;
    }

    /** Whether the forcer is still within reach of the door. */
    public static boolean near(double distanceSquared) {
        // Compared against 10 × 10 = 100, so no square root is taken; a negative input counts as
        // out of reach.
        return distanceSquared >= 0.0 && distanceSquared <= (double) REACH * REACH;
    }

    /** Seconds left once one more has passed. */
    public static int after(int left) {
        // Never drops below 0: after(1) and after(0) both give 0.
        return Math.max(0, left - 1);
    }
}
