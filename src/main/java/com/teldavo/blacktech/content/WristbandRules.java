/*
 * Holds the wristband's fixed numbers and its stateless rules: configured values are clamped to
 * their ranges, and flight progress, arrival, dressing, fall catching and qi payment are decided
 * from plain arguments. Every rule that takes a configured value clamps it itself, so callers may
 * pass raw config.
 */
package com.teldavo.blacktech.content;

/**
 * The numbers and rules behind the wristband, with clamping for configured values.
 */
public final class WristbandRules {
    /** Default speed, in blocks per second. */
    public static final int DEFAULT_SPEED = 80;

    /**
     * Range that speed() clamps into; for example, 500 gives 200 and 5 gives 20.
     */
    public static final int LEAST_SPEED = 20;
    public static final int MOST_SPEED = 200;

    /** Default reach, in blocks. */
    public static final int DEFAULT_REACH = 10_000;

    /**
     * Range for reach(); inReach compares squared distances against the squared clamped limit, so
     * the default 10,000 becomes 100,000,000.
     */
    public static final int LEAST_REACH = 100;
    public static final int MOST_REACH = 100_000;

    /** Default qi cost. */
    public static final int DEFAULT_QI = 100;

    /**
     * Range for qiCost(); a configured 0 stays 0, which pays() treats as free.
     */
    public static final int LEAST_QI = 0;
    public static final int MOST_QI = 100_000;

    /** Default fall distance, in blocks, at which the band catches a fall. */
    public static final int DEFAULT_CATCH_FALL = 10;

    /**
     * The least value equals the default, so the catch distance can only be raised, up to 100
     * blocks.
     */
    public static final int LEAST_CATCH_FALL = 10;
    public static final int MOST_CATCH_FALL = 100;

    /** Distance, in blocks, within which the whole journey is taken as the lead. */
    public static final int ARRIVAL_LEAD = 40;

    public static final int ARRIVE_TENTHS = 20;

    /**
     * Gap between pieces in dressing(); with four pieces they go on at ticks 0, 10, 20 and 30.
     */
    public static final int DRESS_TICKS = 10;
    public static final int CATCH_HOLD_TICKS = 100;
    public static final int COOLDOWN_TICKS = 20;

    public static final int MOST_FLIGHT_TICKS = 1200;

    /**
     * Ticks per second, used by perTick: the default speed of 80 gives 4 blocks per tick.
     */
    public static final int SECOND = 20;

    /** Whether near-sends are on by default. */
    public static final boolean DEFAULT_SENDS_NEAR = true;

    /** Clamps a configured speed to its range. */
    public static int speed(int configured) {
        return Math.max(LEAST_SPEED, Math.min(MOST_SPEED, configured));
    }

    /** Clamps a configured reach to its range. */
    public static int reach(int configured) {
        return Math.max(LEAST_REACH, Math.min(MOST_REACH, configured));
    }

    public static int qiCost(int configured) {
        return Math.max(LEAST_QI, Math.min(MOST_QI, configured));
    }

    public static int catchFall(int configured) {
        return Math.max(LEAST_CATCH_FALL, Math.min(MOST_CATCH_FALL, configured));
    }

    /** Blocks moved per tick at the clamped speed. */
    public static double perTick(int configuredSpeed) {
        return speed(configuredSpeed) / (double) SECOND;
    }

    /**
     * A near-send happens only when the setting allows it, the band is bound, a suit is held
     * but no piece of it is worn, the band is powered and the player is not already flying.
     */
    public static boolean sendsNear(boolean setting, boolean bandBound, boolean holdsSuit,
            boolean wearsAnyPiece, boolean powered, boolean alreadyFlying) {
        return setting && bandBound && holdsSuit && !wearsAnyPiece && powered && !alreadyFlying;
    }

    /** Whether a destination lies within the clamped reach. */
    public static boolean inReach(double metersSquared, int configuredReach) {
        // A negative squared distance is always rejected. Reach is clamped before squaring, so a
        // configured 50 still allows 100 blocks, a squared value of 10,000.
        double limit = reach(configuredReach);
        return metersSquared >= 0.0D && metersSquared <= limit * limit;
    }

    /**
     * The share of the journey covered by the arrival lead: all of it when the distance is at
     * most the lead, otherwise the lead's share of the distance.
     */
    public static double leadShare(double metersTotal) {
        // Example: a 100-block journey gives 0.4, and a 30-block one gives 1.0.
        return metersTotal <= ARRIVAL_LEAD ? 1.0D : ARRIVAL_LEAD / metersTotal;
    }

    /**
     * The share of the remaining distance one tick covers, never above the whole way.
     */
    public static double stepShare(double metersLeft, double perTickMeters) {
        // Example: 10 blocks left at 4 per tick gives 0.4, and 3 left gives 1.0. A zero or
        // negative remainder also returns 1.0 before any division.
        if (metersLeft <= perTickMeters || metersLeft <= 0.0D) return 1.0D;
        return perTickMeters / metersLeft;
    }

    /** Within two blocks of the end counts as arrived. */
    public static boolean arrived(double metersSquared) {
        return metersSquared <= 4.0D;
    }

    /**
     * The piece to put on at `ticksSinceArrival`: one every DRESS_TICKS ticks, -1 between them
     * or once all pieces are on.
     */
    public static int dressing(int ticksSinceArrival, int pieces) {
        // Example with 3 pieces: tick 20 gives piece 2, tick 25 gives -1, and tick 30 gives -1
        // because no piece 3 exists.
        if (ticksSinceArrival < 0 || ticksSinceArrival % DRESS_TICKS != 0) return -1;
        int piece = ticksSinceArrival / DRESS_TICKS;
        return piece < pieces ? piece : -1;
    }

    /** Whether a fall calls the band in. */
    public static boolean fallCalls(boolean bandCatches, boolean onGround, boolean flying,
            float fallenMeters, int configuredCatchFall) {
        // The fall is compared against the clamped distance, so a configured 5 still needs a
        // 10-block fall.
        return bandCatches && !onGround && !flying && fallenMeters >= catchFall(configuredCatchFall);
    }

    /**
     * Whether the qi reserve covers the cost; a zero cost is always paid.
     */
    public static boolean pays(long reserve, int qiCostPerSecond) {
        // The cost is clamped first, so a negative configured cost counts as zero and is always
        // paid; otherwise the reserve must reach the clamped cost, for example 150 against a
        // reserve of 100 fails.
        return qiCost(qiCostPerSecond) <= 0 || reserve >= qiCost(qiCostPerSecond);
    }

    private WristbandRules() {
    }
}
