/*
 * Holds static, level-free rules for the conveyor crane. These cover the constants for swing
 * length, cost and store, and the clamping and cycling of saved reach and mode numbers. They also
 * translate status numbers from 700 up into lang words and shared lamp numbers, and time the swing
 * and the arm's angle. Callers pass in grades, saved numbers and tick counts and get plain numbers
 * back. Grade and overclock scaling are delegated to MachineGrades, OverclockRules and BeltRules.
 */
package com.teldavo.blacktech.content;

/**
 * The conveyor crane's arithmetic: swing pacing and cost, the energy store,
 * reach and mode cycling, status words and the arm's angle. Pure, so it can be
 * checked without a level.
 */
public final class CraneRules {
    private CraneRules() {}

    /** Ticks for one swing before grade and overclock pacing. */
    public static final int SWING_TICKS = 20;              // 20 ticks = one second

    /** Forge Energy one swing costs before overclocking. */
    public static final long FE_PER_SWING = 50L;

    /** Forge Energy the crane stores at the base grade, in raw FE. */
    public static final long FE_STORE = 10_000L;

    // ---- Reach and mode: what the menu's buttons cycle ----

    /** The farthest reach in blocks, indexed by grade. */
    public static final int[] REACH = { 1, 1, 2, 2, 3 };

    /** One item per swing. */
    public static final int ONE = 0;
    /** Up to a stack per swing. */
    public static final int STACK = 1;

    /** The modes' lang words. */
    public static final String[] MODE_WORDS = { "one", "stack" };

    // ---- Swing state and status ----

    /** Not swinging. */
    public static final int IDLE = 0;
    /** Mid-swing. */
    public static final int SWINGING = 1;

    /** The first crane status number. */
    public static final int STATUS_BASE = 700;

    /**
     * These statuses must keep the same order as STATUS_WORDS, because statusWord indexes that
     * array by offset from 700.
     */
    public static final int CRANE_IDLE = STATUS_BASE;
    public static final int CRANE_SWINGING = STATUS_BASE + 1;
    public static final int CRANE_FRONT_FULL = STATUS_BASE + 2;
    public static final int CRANE_NO_POWER = STATUS_BASE + 3;
    public static final int CRANE_HOLDING = STATUS_BASE + 4;

    /** One word per crane status, in the order above. */
    public static final String[] STATUS_WORDS = {
            "crane_idle",
            "crane_swinging",
            "crane_front_full",
            "crane_no_power",
            "crane_holding",
    };

    /** The word for a crane status, or null when the status is not a crane's. */
    public static String statusWord(int status) {
        int at = status - STATUS_BASE;
        // For example, 702 gives index 2, crane_front_full; 699 or 705 fall outside and give null.
        return at >= 0 && at < STATUS_WORDS.length ? STATUS_WORDS[at] : null;
    }

    /** The shared lamp status a crane status shows: swinging, no power and a
     *  full front each have their own lamp, the other crane words show 0, and
     *  anything else is a base status and shows itself. */
    public static int lampStatus(int status) {
        if (status == CRANE_SWINGING) return 11;
        if (status == CRANE_NO_POWER) return 9;
        if (status == CRANE_FRONT_FULL || status == CRANE_HOLDING)
            return 7;
        // The only crane status left to reach here is 700; any other number, such as 5, passes
        // through unchanged.
        if (statusWord(status) != null) return 0;        // idle
        return status;
    }

    /** Ticks per swing at the grade and overclock. */
    public static int swingTicks(int baseLevel, int overclock) {
        // Grade pacing is applied to SWING_TICKS first, and overclock pacing is applied to that
        // result.
        return OverclockRules.paced(MachineGrades.paced(SWING_TICKS, baseLevel), overclock);
    }

    /** The Forge Energy one swing costs at the overclock. */
    public static long swingCost(int overclock) {
        return OverclockRules.dearer(FE_PER_SWING, overclock);
    }

    /** The Forge Energy store at a grade. */
    public static long store(int baseLevel) {
        return MachineGrades.store(FE_STORE, baseLevel);
    }

    /** What the crane is born holding: a full store where the grade is born
     *  full, else nothing. */
    public static long born(int baseLevel) {
        return BeltRules.bornFull(baseLevel) ? store(baseLevel) : 0L;
    }

    /** The farthest reach at the grade, in blocks. */
    public static int mostReach(int baseLevel) {
        // The grade goes through MachineGrades.Rules.clamp with the table's length before it
        // indexes REACH.
        return REACH[MachineGrades.Rules.clamp(baseLevel, REACH.length)];
    }

    /** A saved reach clamped to between one and the grade's most. */
    public static int reach(int saved, int baseLevel) {
        // A saved 0 or negative reach becomes 1, and one above the grade's most is cut down; for
        // example, saved 5 at a most of 2 gives 2.
        return Math.max(1, Math.min(mostReach(baseLevel), saved));
    }

    /** The reach one press of the menu's button lands on: one more, back to
     *  one after the grade's most. */
    public static int nextReach(int saved, int baseLevel) {
        int cur = reach(saved, baseLevel);
        // With a most of 3, saved 2 goes to 3 and saved 3 wraps to 1; at a most of 1, every press
        // stays at 1.
        return cur >= mostReach(baseLevel) ? 1 : cur + 1;
    }

    /** The mode a saved number asks for; anything but {@link #STACK} is
     *  {@link #ONE}. */
    public static int mode(int saved) {
        return saved == STACK ? STACK : ONE;
    }

    /** The mode one press of the menu's button lands on. */
    public static int nextMode(int saved) {
        // Because mode folds unknown numbers to ONE, a corrupt saved number steps to STACK.
        return mode(saved) == STACK ? ONE : STACK;
    }

    /**
     * How many items one swing lifts: none when nothing is offered, one in
     * {@link #ONE} mode, otherwise the offer capped at the stack size.
     *
     * @param offered the items on offer
     * @param stack   the stack size, never fewer than one
     */
    public static int lifts(int saved, int offered, int stack) {
        if (offered <= 0) return 0;
        if (mode(saved) == ONE) return 1;
        // In stack mode, 40 offered with a stack size of 16 lifts 16. The max keeps a stack size
        // of zero from lifting nothing while items are on offer.
        return Math.max(1, Math.min(offered, stack));
    }

    /** Swings a minute at the grade without overclocking. */
    public static int swingsAMinute(int baseLevel) {
        // 1200 is the number of ticks in a minute at 20 per second, and the max prevents division
        // by zero; for example, 20 ticks a swing gives 60.
        return 1200 / Math.max(1, swingTicks(baseLevel, 0));
    }

    // ---- Swing timing, in server ticks since the swing started ----

    /** Whether the swing has reached its middle. */
    public static boolean atMiddle(long startedAt, long now, int swingTicks) {
        // This is integer halving, so a 21-tick swing reaches its middle at 10 ticks; a
        // non-positive length counts as 1, whose middle is 0.
        return now - startedAt >= Math.max(1, swingTicks) / 2;
    }

    /** Whether the swing has run its full length. */
    public static boolean over(long startedAt, long now, int swingTicks) {
        return now - startedAt >= Math.max(1, swingTicks);
    }

    /**
     * The arm's angle {@code since} ticks into a swing of {@code swingTicks}:
     * 0 at the start and end, 180 at the middle.
     *
     * @param since   ticks the swing has run (fractional on a frame)
     * @param holding whether the arm holds at the middle instead of coming back
     */
    public static float armDegrees(float since, int swingTicks, boolean holding) {
        if (swingTicks <= 0) return 0f;
        // The fraction is clamped to 0..1 and folded at the middle. For example, 5 of 20 ticks
        // gives 0.25, which doubles to 0.5, or 90 degrees; 15 of 20 folds back to 90 on the
        // return.
        float turn = Math.max(0f, Math.min(1f, since / swingTicks));
        // Holding freezes the turn at its midpoint, so 15 of 20 ticks then gives 180 degrees.
        if (holding && turn > 0.5f) turn = 0.5f;
        float swung = turn <= 0.5f ? turn * 2f : (1f - turn) * 2f;
        return 180f * swung;
    }
}
