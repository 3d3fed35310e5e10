/*
 * Timing and path helpers for the flow animations in machine screens. Paths are flat x,y knot
 * arrays. length, at and clear walk them leg by leg, pairing each knot with the one before it;
 * straight and inside check their shape and bounds. period turns ticks per cycle into
 * milliseconds, and pulse, turn and breath map a millisecond clock onto a position, an angle or a
 * brightness. Each of those uses floorMod, so negative times still land within a period.
 */
package com.teldavo.blacktech.client;

/**
 * Timing and path data for the animated flow lines in machine screens. A path is a flat array
 * of x,y knots joined by axis-aligned legs; pulses move along it by distance.
 */
public final class FlowRules {

    private FlowRules() {
    }

    public static final int MILLIS_PER_TICK = 50;
    /** Shortest time one traversal may take, in milliseconds. */
    public static final int QUICKEST = 500;

    /** Store animation period, in milliseconds. */
    public static final int STORE_PERIOD = 2000;

    // Ring animation periods, in milliseconds.
    public static final int RING_STILL = 20000;
    public static final int RING_WORKING = 6000;
    /** Breathing period, in milliseconds. */
    public static final int BREATH = 1200;
    /** Degrees in one full turn. */
    public static final int TURN = 360;

    public static final int[][] COMPILER = {
            {60, 194, 4, 194, 4, 32, 184, 32, 184, 42, 214, 42},
            {4, 108, 184, 108, 184, 52, 214, 52},
            {254, 42, 284, 42, 284, 160, 198, 160, 198, 162},
    };
    public static final int COMPILER_IN = 2;

    public static final String DECOMPILER_MACHINE = "matter_decompiler";
    public static final int[][] DECOMPILER = {
            {170, 31, 172, 31, 172, 64, 4, 64, 4, 24, 6, 24},
            {4, 39, 6, 39},
    };

    public static final int[][] STORE = {
            {4, 24, 4, 150},
            {258, 24, 258, 150},
            {4, 74, 130, 74},
    };

    /** Manhattan length of a run. */
    public static int length(int[] run) {
        int total = 0;
        // Legs are measured between consecutive knots. For {4, 24, 4, 150} the one leg is 0 + 126
        // = 126. A run with fewer than two knots has length 0.
        for (int i = 2; i + 1 < run.length; i += 2) {
            total += Math.abs(run[i] - run[i - 2]) + Math.abs(run[i + 1] - run[i - 1]);
        }
        return total;
    }

    /** Whether the run has at least two knots and every leg is axis-aligned. */
    public static boolean straight(int[] run) {
        if (run.length < 4 || run.length % 2 != 0) {
            return false;
        }
        for (int i = 2; i + 1 < run.length; i += 2) {
            // A leg fails only when both x and y change; a leg where neither changes still passes.
            if (run[i] != run[i - 2] && run[i + 1] != run[i - 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The point {@code distance} along the run. Clamps at both ends: a negative distance gives
     * the first knot, an overshoot the last.
     */
    public static int[] at(int[] run, int distance) {
        int remaining = Math.max(0, distance);
        for (int i = 2; i + 1 < run.length; i += 2) {
            int dx = run[i] - run[i - 2];
            int dy = run[i + 1] - run[i - 1];
            int leg = Math.abs(dx) + Math.abs(dy);
            if (remaining <= leg) {
                // Moves along the leg's direction by the remaining distance. On {4, 74, 130, 74},
                // distance 50 gives {54, 74}. This is exact only for axis-aligned legs, where the
                // leg length equals the one changing coordinate's delta.
                return new int[]{run[i - 2] + Integer.signum(dx) * remaining, run[i - 1] + Integer.signum(dy) * remaining};
            }
            remaining -= leg;
        }
        // Reached only when the distance passes the whole run.
        return new int[]{run[run.length - 2], run[run.length - 1]};
    }

    /** One traversal's time from the ticks per cycle, never faster than QUICKEST. */
    public static long period(int ticksPerCycle) {
        // Ticks below 1 count as 1, and results under 500 ms are raised to 500: 5 ticks gives 250,
        // so 500; 20 ticks gives 1000.
        return Math.max((long) QUICKEST, (long) Math.max(1, ticksPerCycle) * MILLIS_PER_TICK);
    }

    /**
     * Distance along a run of the given length for pulse {@code which} of {@code pulses}: all
     * pulses travel one run length per period, spread evenly along the run.
     */
    public static int pulse(int length, int pulses, int which, long millis, long period) {
        if (length <= 0 || pulses <= 0 || period <= 0) {
            return 0;
        }
        // For length 126, 3 pulses, pulse 1, millis 2500 and period 2000: into = 500 × 126 / 2000
        // = 31 and spread = 126 × 1 / 3 = 42, giving 73.
        long into = Math.floorMod(millis, period) * length / period;
        long spread = (long) length * Math.floorMod(which, pulses) / pulses;
        // The final mod wraps pulses that pass the end back to the start of the run.
        return (int) ((into + spread) % length);
    }

    /** Angle in degrees, one full revolution per period. */
    public static float turn(long millis, long period) {
        if (period <= 0) {
            return 0.0F;
        }
        // For millis 3000 and period 6000 the angle is 180 degrees.
        return TURN * (float) Math.floorMod(millis, period) / (float) period;
    }

    /**
     * Triangle-wave brightness: {@code least} at the period's edges, {@code most} at its middle.
     */
    public static int breath(long millis, long period, int least, int most) {
        if (period <= 0) {
            return least;
        }
        // The max keeps half at least 1, so a period of 1 cannot divide by zero.
        long half = Math.max(1L, period / 2);
        long phase = Math.floorMod(millis, period);
        long mirrored = phase < half ? phase : period - phase; // 0 at the edges, half in the middle
        // With an odd period the mirrored phase can exceed half (period 5: half 2, phase 2 mirrors
        // to 3), so it is capped there. With period 1200, least 40 and most 100, millis 300 gives
        // 40 + 60 × 300 / 600 = 70.
        long ramp = Math.min(mirrored, half);
        return least + (int) ((long) (most - least) * ramp / half);
    }

    /** Whether every knot of every run lies inside a width by height area. */
    public static boolean inside(int[][] runs, int width, int height) {
        for (int[] run : runs) {
            for (int i = 0; i + 1 < run.length; i += 2) {
                // Bounds are half-open: a knot at x = width counts as outside.
                if (run[i] < 0 || run[i] >= width || run[i + 1] < 0 || run[i + 1] >= height) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether no leg of the run overlaps the given rectangle. */
    public static boolean clear(int[] run, int left, int top, int width, int height) {
        for (int i = 2; i + 1 < run.length; i += 2) {
            int x0 = Math.min(run[i - 2], run[i]), x1 = Math.max(run[i - 2], run[i]);
            int y0 = Math.min(run[i - 1], run[i + 1]), y1 = Math.max(run[i - 1], run[i + 1]);
            // A leg's own box includes both ends, while the rectangle excludes its right and
            // bottom edges: a leg at x = left + width does not overlap.
            if (x0 < left + width && left <= x1 && y0 < top + height && top <= y1) {
                return false;
            }
        }
        return true;
    }
}
