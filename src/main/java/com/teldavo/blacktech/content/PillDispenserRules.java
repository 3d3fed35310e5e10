/*
 * Pure rule checks for a pill dispenser: percentage cutoffs on a bar, how many pills fit in a
 * store of HOLDS, which feed-below share is valid and which comes next, and whether enough time
 * has passed since the last feeding. Every method is static and keeps no state. FEED_BELOW is the
 * one table that feedBelow and nextShare both walk, so its order sets the click cycle.
 */
package com.teldavo.blacktech.content;

/**
 * The pill dispenser's rules, with no Minecraft inside them.
 */
public final class PillDispenserRules {

    private PillDispenserRules() {}

    /** How many pills the dispenser holds. */
    public static final int HOLDS = 10;

    public static final int HEAL_BELOW_PERCENT = 30;
    public static final int QI_BELOW_PERCENT = 30;

    /** The percentages a dispenser may be set to feed below, in the order a click cycles them. */
    public static final int[] FEED_BELOW = {
            10, 20, 30, 40, 50
    };
    public static final String FED_AT = "FedAt";
    public static final int PAUSE_SECONDS = 10;
    public static final int SECOND = 20;

    public static final String HEALING = "Healing";
    public static final String QI = "Qi";
    public static final String FEED_BELOW_KEY = "FeedBelow";

    /**
     * Whether {@code left} is below {@code cutoff} percent of {@code whole}. A bar with no
     * positive maximum, or a value that is not a number, never falters.
     */
    public static boolean falters(double left, double whole, int cutoff) {
        if (whole <= 0 || Double.isNaN(left)) {
            return false;
        }
        // Compares by multiplying both sides instead of dividing. With left 29 of 100 at cutoff
        // 30, 2900 < 3000 falters. Left 30 gives 3000 < 3000 and does not falter, so a value
        // exactly at the cutoff is not below it.
        return left * 100 < whole * cutoff;
    }

    /** How many of {@code has} offered pills fit beside {@code held}, never below zero. */
    public static int takes(int held, int has) {
        // A negative held counts as empty, and a held above HOLDS leaves no room. Held 7 with has
        // 5 takes min(5, 3) = 3; held 12 takes 0.
        return Math.max(0, Math.min(has, HOLDS - Math.max(0, held)));
    }

    /** {@code value} if it is one of {@link #FEED_BELOW}, otherwise {@code stands}. */
    public static int feedBelow(int value, int stands) {
        for (int floor : FEED_BELOW) {
            if (floor == value) {
                return value;
            }
        }
        return stands;
    }

    /** The share after {@code value} in {@link #FEED_BELOW}, wrapping; the first one for an unknown value. */
    public static int nextShare(int value) {
        for (int i = 0; i < FEED_BELOW.length; i++) {
            if (FEED_BELOW[i] == value) {
                // Wraps from the last share back to the first: 50 gives 10, and 20 gives 30.
                return FEED_BELOW[(i + 1) % FEED_BELOW.length];
            }
        }
        return FEED_BELOW[0];
    }

    /**
     * Whether the pause since {@code fedAt} has passed: also true when never fed, or when the
     * clock now reads earlier than the last feeding.
     */
    public static boolean ready(long now, long fedAt) {
        // With fedAt 1000, now 1199 is not ready and now 1200 is. Now 999 counts as ready because
        // the clock reads earlier than the last feeding.
        return fedAt <= 0 || now - fedAt >= 200 || now < fedAt;
    }
}
