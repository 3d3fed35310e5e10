/*
 * Holds the fixed numbers of a lift and the formulas built on them: where a car docks, how far a
 * moving car advances each tick, how the client's display closes on the server's figure, how far a
 * rider may sit off centre and which stop comes next. Slider speeds are clamped to 10..200 tenths
 * by speed and turned into blocks per tick by perTick, so the default 40 gives 0.2. A stop at X
 * 10, Y 64 with a step of +1 docks its car at X 12.5 and Y 64.5.
 */
package com.teldavo.blacktech.content;

/**
 * <p>
 * The arithmetic of a lift: pace, client catch-up, seats, stop order and where a car docks.
 * </p>
 *
 * <p>
 * All of it is pure functions, so the client and the server get the same answer from the same inputs.
 * </p>
 */
public final class LiftRules {
    private LiftRules() {}

    /** A car is three blocks across. */
    public static final int WIDTH = 3;
    /** How far below the top of the block above its stop a docked car sits. */
    public static final double DECK = 0.5;
    /** How many blocks out from the stop a car docks, along the stop's facing. */
    public static final int OUT = 2;

    /** The speed slider reads in tenths of a block per second, so 40 means four blocks a second. */
    public static final int SPEED_TENTHS = 40;
    /** The least the slider may carry. */
    public static final int SPEED_LEAST = 10;
    /** The most the slider may carry. */
    public static final int SPEED_MOST = 200;
    /** Ticks the car spends winding up to speed (and the same again slowing to a halt). */
    public static final int RAMP_TICKS = 10;

    /** Ticks a car waits at a stop. */
    public static final int WAIT_TICKS = 40;
    /** The most the wait may stretch. */
    public static final int WAIT_MOST = 1200;
    /** Default reach in blocks. */
    public static final int REACH = 100;
    /** The least the slider may carry. */
    public static final int REACH_LEAST = 10;
    /** The most the slider may carry. */
    public static final int REACH_MOST = 1000;
    /** How many ticks before a car with nowhere to go tries again. */
    public static final int RETRY_TICKS = 20;
    /** Stops one remote may remember. */
    public static final int MOST_STOPS = 20;
    /** Riders one car will carry. */
    public static final int MOST_RIDERS = 10;
    /** How hard must your face point up or down before it means up or down. */
    public static final int LOOK_DEGREES = 30;
    public static final double DRIFT = 1.0;
    /** How fast the client drags its display toward what the server last reported. */
    public static final double CATCH_UP = 0.1;

    /** Ticks per second. */
    public static final int SECOND = 20;

    /** Blocks per second in the slider's units, as blocks per tick. */
    public static double perTick(int tenths) { return (tenths / 10.0) / SECOND; }

    /** The slider, clamped to its range. */
    public static int speed(int tenths) { return Math.max(SPEED_LEAST, Math.min(SPEED_MOST, tenths)); }

    /** The X a car docks at, {@link #OUT} blocks from the stop's centre along the step. */
    public static double dockX(int stopX, int stepX) { return stopX + 0.5 + stepX * OUT; }
    /** The Z a car docks at, {@link #OUT} blocks from the stop's centre along the step. */
    public static double dockZ(int stopZ, int stepZ) { return stopZ + 0.5 + stepZ * OUT; }

    /** The Y a car docks at: half a block above the stop's base. */
    public static double dockY(int stopY) { return stopY + 1 - DECK; }

    /**
     * How far a car may cover in one tick, given the top speed (blocks per tick), the last tick's step, and the
     * distance still owed. It ramps up, stays at top speed, and slows down in time to stop at the target.
     */
    public static double pace(double top, double last, double left) {
        // Zero or negative top speed, or nothing left to cover, means no movement.
        if (top <= 0 || left <= 0) return 0;
        // With a top of 0.2 a tick, ramp is 0.02, so a car starting from rest covers 0.02, 0.04
        // and so on, reaching top speed after RAMP_TICKS ticks.
        double ramp = top / RAMP_TICKS; // speed gained or lost per tick
        // The fastest approach to a stop this ramp can still decelerate in, from v(v+ramp) = 2 * ramp * left.
        double stopping = ramp * (Math.sqrt(0.25 + 2 * left / ramp) - 0.5);
        // The smallest of three limits wins: top speed, one ramp step above the last tick, and the
        // speed that can still brake in time. With top 0.2, last 0 and left 10, stopping is 0.02 ×
        // (√1000.25 − 0.5), about 0.62, so 0.02 is taken.
        double pace = Math.min(top, Math.min(last + ramp, stopping));
        // The floor of one ramp step stops the car creeping as stopping shrinks, and the cap at
        // left makes the last tick land exactly: with 0.01 left the result is 0.01, not 0.02.
        return Math.min(left, Math.max(ramp, pace));
    }

    /**
     * Where a client's display moves within one tick toward what the server last reported.
     *
     * <p>NaN is the sentinel for "never heard from this car": the display then just takes its own pace.</p>
     */
    public static double caughtUp(double pace, double left, double serverLeft) {
        if (Double.isNaN(serverLeft)) return pace;
        // With pace 0.2, left 5 here and 4 on the server, the display lags by 1 and moves 0.2 +
        // 0.1 = 0.3; with the server at 6 it moves 0.1. The result stays between 0 and left.
        return Math.max(0, Math.min(left, pace + (left - serverLeft) * CATCH_UP));
    }

    /** Where across the car an offset from centre is allowed: the wider the rider, the less room to either side. */
    public static double seat(double offset, double riderWidth) {
        // 1.5 is half of WIDTH: a rider 0.6 wide may sit up to 1.2 from centre, and one 3 or more
        // wide is pinned at 0.
        double most = Math.max(0, 1.5 - riderWidth / 2);
        return Math.max(-most, Math.min(most, offset));
    }

    /** The stop after {@code at}, or the first one when there is none. */
    public static int next(int count, int at) {
        if (count <= 0) return -1;
        // No stops gives -1; any out-of-range at, including -1, restarts at 0, and with 3 stops
        // index 2 wraps to 0.
        return at < 0 || at >= count ? 0 : (at + 1) % count;
    }

    /**
     * The nearest stop in the looking direction, or -1. Going up takes a stop above; going down, one below.
     *
     * @param heights every stop's Y
     * @param from the Y to travel from
     * @param way +1 up, -1 down, 0 refused outright
     */
    public static int toward(int[] heights, int from, int way) {
        if (way == 0) return -1;
        int best = -1;
        for (int i = 0; i < heights.length; i++) {
            int rise = heights[i] - from;
            // Stops level with from are never chosen, whichever way is asked.
            if (way > 0 ? rise <= 0 : rise >= 0) continue;
            // Strict less-than keeps the earlier of two equally near stops. With heights {64, 70,
            // 80}, from 64 and way +1, index 1 wins with a rise of 6.
            if (best < 0 || Math.abs(rise) < Math.abs(heights[best] - from)) best = i;
        }
        return best;
    }

    /** The travel direction a look says, or 0 when it says neither up nor down. */
    public static int way(float pitch) {
        // A pitch at or below -30 means up and at or above 30 means down, so -45 gives 1 and 10
        // gives 0.
        return pitch <= -LOOK_DEGREES ? 1 : pitch >= LOOK_DEGREES ? -1 : 0;
    }
}
