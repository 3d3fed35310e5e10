/*
 * Works out the Beast Scan's readings as static helpers. Rank names and kill spirit are looked up
 * through SectsMatter, the realm is clamped to 0..10 before use, and health and distance are
 * checked against the edge cases described below.
 */
package com.teldavo.blacktech.content;

/**
 * The Beast Scan, as numbers: how far it reads, its cooldown, and what a reading
 * shows, by the rules of {@link SectsMatter}.
 */
public final class BeastScanRules {
    private BeastScanRules() {
    }

    /** How far the scan reaches, in blocks. */
    public static final int REACH = 20;

    /** The cooldown between scans. */
    public static final int COOLDOWN = 20;

    /** The data key holding a scanned entity's stored rank. */
    public static final String RANK_KEY = "teldavo_tm_rank";

    /**
     * The rank name for a stored, one-based rank, or null when it is out of range.
     */
    public static String rank(int stored) {
        // Stored ranks are one-based, so 0, negatives and anything past the table length give null
        // rather than an index error.
        return stored >= 1 && stored <= SectsMatter.RANKS.length
                ? SectsMatter.RANKS[stored - 1] : null;
    }

    /** The realm a scanned entity is read at, clamped to 0..10. */
    public static int weighed(int realm) {
        return Math.max(0, Math.min(10, realm));
    }

    /** The spirit a kill yields at that realm. */
    public static long spirit(int realm) {
        // The realm is clamped before SectsMatter.partSpirit sees it, so realms below 0 or above
        // 10 read as 0 or 10.
        return SectsMatter.partSpirit(weighed(realm));
    }

    /**
     * Health rounded up, so a mob left at 0.4 reads 1; non-positive or NaN reads 0.
     */
    public static long health(float hp) {
        if (!(hp > 0)) {
            return 0L;
        }
        double up = Math.ceil(hp);
        // Rounds up, so 0.4 reads 1; a float large enough to reach Long.MAX_VALUE after rounding
        // is capped rather than left to the cast.
        return up >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) up;
    }

    /** Whether a squared distance is within the scan's reach. */
    public static boolean within(double distSq) {
        // Compared squared, so a reach of 20 accepts a squared distance of up to 400; negative
        // values are rejected.
        return distSq >= 0 && distSq <= (double) REACH * REACH;
    }
}
