/*
 * Pure arithmetic for the root scanner: a reach test on squared distances, a multiplier-to-percent
 * conversion, and a repeatable weighted draw. seed mixes a UUID's two halves into one long, draw
 * maps that long onto a run of weights, and again derives a second value from the first. Together
 * they make a two-stage pick come out the same on every call.
 */
package com.teldavo.blacktech.content;

/**
 * The scanner's rules, kept free of the world: the reach, the talent read out of a root, and a draw that gives the same
 * result for the same UUID every time.
 */
public final class RootScanRules {

    /** How near a thing must be for the scanner to reach it. */
    public static final int REACH = 10;
    /** Ticks the scanner sits out after a use. */
    public static final int COOLDOWN = 20;
    /** At most this many are read by one sweep. */
    public static final int LIST_MOST = 10;

    /** The factor turning an efficiency multiplier into a percentage. */
    public static final int PLAIN_PERCENT = 100;

    private RootScanRules() { }

    /** A squared distance the scanner would read — the edge of the reach included. */
    public static boolean within(double distanceSquared) {
        // Compares squared values so no square root is needed: with REACH 10 the bound is 100, so
        // a distance of exactly 10 passes and a negative input fails.
        return distanceSquared >= 0.0D && distanceSquared <= (double) REACH * REACH;
    }

    /** A root's efficiency multiplier as a rounded percentage; 0 where it is not positive. */
    public static long talentPercent(double multiplier) {
        // Written as not-greater-than so that NaN also returns 0.
        if (!(multiplier > 0.0D)) return 0;
        double percent = Math.rint(multiplier * PLAIN_PERCENT);
        // Huge multipliers saturate at Long.MAX_VALUE. For example, 0.875 gives 87.5, which rint
        // rounds to the even 88.
        return percent >= (double) Long.MAX_VALUE ? Long.MAX_VALUE : (long) percent;
    }

    /** Scrambles the two halves of a UUID into a well-spread 64 bits. */
    public static long seed(long mostBits, long leastBits) {
        // Long multiplication and shifts wrap silently, and the mixing relies on that.
        long z = mostBits * 0x9E3779B97F4A7C15L + leastBits;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Walks a run of weights with a number already drawn: the index the number falls on, or -1 where nothing may be drawn. */
    public static int draw(long seed, int[] weights) {
        long total = 0;
        // Negative weights count as zero, both in the total and in the walk below.
        for (int weight : weights) total += Math.max(0, weight);
        if (total <= 0) return -1;
        // floorMod keeps the position in 0..total-1 even for a negative seed. With weights {3,0,5}
        // the total is 8 and a seed of -3 gives 5: 5-3=2, 2-0=2, 2-5<0, so index 2. A zero weight
        // is never landed on.
        long at = Math.floorMod(seed, total);
        for (int i = 0; i < weights.length; i++) {
            at -= Math.max(0, weights[i]);
            if (at < 0) return i;
        }
        return -1;
    }

    /** Steps the scrambler on — a second number read from the first. */
    public static long again(long seed) {
        return seed(seed, 7146057691288625177L);
    }
}
