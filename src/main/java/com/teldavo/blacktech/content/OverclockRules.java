/*
 * Maps an overclock rung (index 0 to 4) to its speed and power cost, clamps rungs to the ladder
 * and to a speed ceiling, and works out how much one overclocked batch yields and uses up. Scaling
 * of amounts and timers goes through MachineGrades.Rules. A machine's status is packed into one
 * int by tell and read back by the told* methods. The only shared state is ceilingPercent, which
 * the methods here never read: callers pass a ceiling in, and reset restores the default.
 */
package com.teldavo.blacktech.content;

/**
 * The overclock ladder: the speed and power cost of each rung, the ceiling that
 * caps it, and the packed status word a machine reports.
 */
public final class OverclockRules {

    private OverclockRules() {}

    /**
     * Shared mutable cap, volatile so a write from one thread is seen by others; reset puts it
     * back to DEFAULT_CEILING_PERCENT.
     */
    public static volatile long ceilingPercent = 1600L;

    /** Five rungs, as a percent of normal speed. */
    public static final long[] SPEED_PERCENT = {100L, 200L, 400L, 800L, 1600L};

    /** The identity, kept under a name rather than a magic 100. */
    public static final long HUNDRED = 100L;

    /** Allows every rung. */
    public static final long DEFAULT_CEILING_PERCENT = 1600L;

    public static void reset() {
        ceilingPercent = DEFAULT_CEILING_PERCENT;
    }

    /** How many rungs there are. */
    public static int steps() {
        return SPEED_PERCENT.length;
    }

    /** Clamp an asked rung into the ladder. */
    public static int step(int step) {
        // Every table lookup goes through this clamp, so any int is a valid index: -3 reads as
        // rung 0 and 9 reads as rung 4.
        return Math.max(0, Math.min(SPEED_PERCENT.length - 1, step));
    }

    /** The speed a rung buys, as a percent of a normal batch. */
    public static long speedPercent(int step) {
        return SPEED_PERCENT[step(step)];
    }

    /** The power a rung draws, as a percent: the square of its speed. */
    public static long costPercent(int step) {
        long speed = speedPercent(step);
        // The cost grows with the square of the speed: rung 2 runs at 400, so it costs 400*400/100
        // = 1600, which is four times the speed for sixteen times the power.
        return speed * speed / HUNDRED;
    }

    /** The highest rung a ceiling allows. */
    public static int highest(long ceiling) {
        // Starting at 0 means a ceiling below 100 still allows rung 0. The loop keeps the last
        // rung that fits, which relies on the table rising: a ceiling of 500 gives rung 2.
        int rung = 0;
        for (int i = 0; i < SPEED_PERCENT.length; i++) {
            if (SPEED_PERCENT[i] <= ceiling) {
                rung = i;
            }
        }
        return rung;
    }

    /** The rung a machine actually holds — never more than it asked for, never above
     *  the ceiling. */
    public static int held(int step, long ceiling) {
        return Math.min(step(step), highest(ceiling));
    }

    /** The next rung, wrapping to the first past the highest the ceiling allows. */
    public static int next(int step, long ceiling) {
        int at = held(step, ceiling);
        int top = highest(ceiling);
        // With a ceiling of 800 the top is rung 3, so 1 goes to 2 and 3 wraps to 0. A rung asked
        // above the ceiling is first held at the top, so it also wraps.
        if (at >= top) {
            return 0;
        }
        return at + 1;
    }

    /** A base amount scaled by a rung's speed. */
    public static long faster(long base, int step) {
        return MachineGrades.Rules.scaled(base, speedPercent(step));
    }

    /** A base draw scaled by a rung's power cost. */
    public static long dearer(long base, int step) {
        return MachineGrades.Rules.scaled(base, costPercent(step));
    }

    /** A timer hastened by a rung's speed. */
    public static int paced(int ticks, int step) {
        return MachineGrades.Rules.paced(ticks, speedPercent(step));
    }

    /** How many normal batches one overclocked batch stands for, at least one. */
    public static long times(int step) {
        // Rung 0 gives 1 and rung 4 gives 16. The floor of one keeps the division in made and the
        // multiplication in spent from using zero.
        return Math.max(1L, speedPercent(step) / HUNDRED);
    }

    /**
     * What one overclocked batch yields: the rung-scaled rate, capped by the free
     * room and by how many whole batches what is left can pay for.
     */
    public static long made(long left, long perTick, long room, int step) {
        long times = times(step);
        // Negative rate, room or remainder count as zero, so the result is never negative.
        long most = Math.min(faster(Math.max(0L, perTick), step), Math.max(0L, room));
        // Each yielded unit costs times units of what is left: with 50 left at rung 2 (times 4),
        // at most 50/4 = 12 can be made.
        return Math.max(0L, Math.min(most, Math.max(0L, left) / times));
    }

    /**
     * How much of what is left a batch uses up. A remainder too small for one
     * overclocked batch is used up whole when there is room.
     */
    public static long spent(long made, long left, long room, int step) {
        long l = Math.max(0L, left);
        if (made <= 0L) {
            // Lets a tail smaller than one batch drain: at rung 2, 3 left makes nothing, yet all 3
            // are spent when room is above zero.
            return l > 0L && l < times(step) && room > 0L ? l : 0L;
        }
        // Saturates instead of overflowing, then caps at what is left: 12 made at times 4 costs
        // 48, so 48 of 50 are spent.
        long cost = made > Long.MAX_VALUE / times(step) ? Long.MAX_VALUE : made * times(step);
        return Math.min(l, cost);
    }

    /** Reasons a machine reports for running slow, indexing {@link #LAG_WORDS}. */
    public static final int LAG_NONE = 0;
    public static final int LAG_OVERCLOCK = 1;
    public static final int LAG_FOCUS = 2;
    public static final String[] LAG_WORDS = {"none", "overclock", "focus"};

    /** How long a lag reason still counts after it was last seen. */
    public static final long LAG_TICKS = 40L;

    private static final int LAG_SHIFT = 4;
    private static final int TOP_SHIFT = 6;
    private static final int STEP_BITS = 7;
    private static final int LAG_BITS = 3;
    private static final int TAKES_BIT = 8;

    /**
     * A negative mark means never lagged. A mark at tick 100 counts through tick 139 and stops at
     * 140; a now before the mark does not count.
     */
    public static boolean stillLagging(long laggedAt, long now) {
        return laggedAt >= 0L && now >= laggedAt && now - laggedAt < LAG_TICKS;
    }

    /** Packs the rung, the takes flag, the lag reason and the highest rung into one word. */
    public static int tell(boolean takes, int step, int lag, int highest) {
        // Bits 0 to 2 hold the rung, bit 3 the takes flag, bits 4 and 5 the lag reason (clamped to
        // 0 to 3), and bits 6 to 8 the highest rung. For example, takes with rung 2, lag 1 and
        // highest 4 packs to 8|2|16|256 = 282.
        return (takes ? TAKES_BIT : 0) | (step(step) & STEP_BITS)
                | ((Math.max(0, Math.min(LAG_BITS, lag)) & LAG_BITS) << LAG_SHIFT)
                | ((step(highest) & STEP_BITS) << TOP_SHIFT);
    }

    /** The highest rung packed into a told word. */
    public static int toldHighest(int told) {
        // The three bits could hold 5 to 7; the clamp reads those as rung 4.
        return step((told >> TOP_SHIFT) & STEP_BITS);
    }

    /** The takes flag packed into a told word. */
    public static boolean toldTakes(int told) {
        return (told & TAKES_BIT) != 0;
    }

    public static int toldStep(int told) {
        // Reads bits 0 to 2 only, so the takes flag in bit 3 never leaks into the rung.
        return step(told & STEP_BITS);
    }

    /** The lag reason packed into a told word. A stray value reads as none rather
     *  than indexing past the table. */
    public static int toldLag(int told) {
        // Lag 3 fits in the two bits, but LAG_WORDS has three entries, so it reads as LAG_NONE.
        int lag = (told >> LAG_SHIFT) & LAG_BITS;
        return lag < LAG_WORDS.length ? lag : LAG_NONE;
    }
}
