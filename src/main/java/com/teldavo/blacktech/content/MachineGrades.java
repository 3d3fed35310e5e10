/*
 * Scales machine numbers by grade through three percent ladders (speed, store and yield), each
 * looked up by a grade clamped into range. The live ladders are volatile arrays that are replaced
 * whole, either by reset or by anything else that assigns them, while the defaults stay untouched.
 * Rules holds the pure arithmetic (clamping, saturating scaling, interval pacing) plus a check
 * that a read-in table climbs. The number of grade names comes from GRADES, while each ladder is
 * clamped by its own length.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * Per-grade percent ladders that machines scale their numbers by: speed, store (buffer size) and yield.
 * The live ladders can be replaced at runtime and put back with {@link #reset()}.
 */
public final class MachineGrades {

    private MachineGrades() {
    }

    /**
     * Grade names are shared with the battery grades, so both lists always have the same count and
     * words.
     */
    public static final List<String> GRADES = MachineNumbers.BATTERY_GRADES;

    // ---- percent ladders (indexed by grade) ----

    /** Speed percent per grade. Grade names: {@link #word}. */
    public static final long[] DEFAULT_SPEED_PERCENT = {100, 200, 400, 800, 1_600};
    /** Buffer capacity percent per grade. */
    public static final long[] DEFAULT_STORE_PERCENT = {100, 400, 1_600, 6_400, 25_600};
    /** Yield percent per grade: ×1..×1.4 across the ladder. */
    public static final long[] DEFAULT_YIELD_PERCENT = {100, 110, 120, 130, 140};

    /** Live speed ladder; starts as the default. */
    public static volatile long[] speedPercent = DEFAULT_SPEED_PERCENT.clone();

    /** Live store ladder; starts as the default. */
    public static volatile long[] storePercent = DEFAULT_STORE_PERCENT.clone();

    /** Live yield ladder; starts as the default. */
    public static volatile long[] yieldPercent = DEFAULT_YIELD_PERCENT.clone();

    /**
     * Put the live ladders back to the defaults.
     */
    public static void reset() {
        // Fresh clones each time, so a later edit to a live ladder never reaches the defaults.
        speedPercent = DEFAULT_SPEED_PERCENT.clone();
        storePercent = DEFAULT_STORE_PERCENT.clone();
        yieldPercent = DEFAULT_YIELD_PERCENT.clone();
    }

    public static int count() {
        return GRADES.size();
    }

    /** Clamped grade lookup — a grade past the ladder wears the top one. */
    public static String word(int grade) {
        // Clamps against the name count, so with five names grade 9 reads the fifth word and grade
        // -1 the first.
        return GRADES.get(Rules.clamp(grade, count()));
    }

    /** A value scaled by the grade's live percent. */
    public static long speed(long value, int grade) {
        // For example, speed(50, 2) reads 400 from the default ladder and returns 200.
        return Rules.scaled(value, Rules.percent(MachineGrades.speedPercent, grade));
    }

    public static long store(long value, int grade) {
        return Rules.scaled(value, Rules.percent(MachineGrades.storePercent, grade));
    }

    public static int paced(int ticks, int grade) {
        // For example, paced(40, 2) reads 400 and returns ceil(4000 / 400) = 10 ticks; grade 0
        // (100) keeps 40.
        return Rules.paced(ticks, Rules.percent(MachineGrades.speedPercent, grade));
    }

    public static long yield(long value, int grade) {
        return Rules.scaled(value, Rules.percent(MachineGrades.yieldPercent, grade));
    }

    /**
     * The ladder's math, working on any table handed in.
     */
    public static final class Rules {

        private Rules() {
        }

        /** Grade index clamped onto [0, count). A grade past the top of the ladder wears the top one's numbers. */
        public static int clamp(int grade, int count) {
            // A count of zero or less gives 0, and a negative grade also gives 0.
            return count <= 0 ? 0 : Math.max(0, Math.min(count - 1, grade));
        }

        /** The grade's percent from the table — {@link #clamp}-ed, floored at zero; 100 for a null or empty table. */
        public static long percent(long[] ladder, int grade) {
            // A negative entry is floored to 0, which makes scaled return 0 for that grade.
            return ladder == null || ladder.length == 0
                    ? 100 : Math.max(0, ladder[clamp(grade, ladder.length)]);
        }

        /** {@code base × percent / 100}, saturating at {@link Long#MAX_VALUE} instead of wrapping negative. */
        public static long scaled(long base, long percent) {
            // A zero or negative base or percent gives 0, so nothing here ever returns a negative
            // number.
            if (base <= 0 || percent <= 0) {
                return 0;
            }
            if (percent == 100) {
                return base;
            }
            // Split the multiply: base/100*percent + base%100*percent/100.
            long whole = base / 100, rest = base % 100;
            long keptWhole;
            try {
                keptWhole = Math.multiplyExact(whole, percent);
            } catch (ArithmeticException saturated) {
                return Long.MAX_VALUE;
            }
            long result = keptWhole + (rest * percent) / 100;
            return result < 0 ? Long.MAX_VALUE : result;
        }

        /**
         * A tick interval divided by the percent (ceiling division), never below one tick.
         */
        public static int paced(int ticks, long percent) {
            if (ticks <= 1) {
                return 1;
            }
            // A non-positive percent leaves the interval unchanged instead of dividing by zero.
            if (percent <= 0) {
                return ticks;
            }
            // ticks × 100 is done in long, so large tick counts do not wrap before the division;
            // adding percent - 1 rounds up.
            long fee = (ticks * 100L + percent - 1) / percent;
            return (int) Math.max(1, Math.min(Integer.MAX_VALUE, fee));
        }

        /**
         * Whether a ladder is non-decreasing with a positive first entry. Null or empty → false.
         */
        public static boolean climbs(long[] ladder) {
            if (ladder == null || ladder.length == 0 || ladder[0] <= 0) {
                return false;
            }
            for (int i = 1; i < ladder.length; i++) {
                if (ladder[i] < ladder[i - 1]) {
                    return false;
                }
            }
            return true;
        }

        /** The shipped table with the read entries laid over it by index; falls back to the shipped table if the
         * result doesn't {@link #climbs climb}. Always a fresh clone. */
        public static long[] settled(long[] read, long[] shipped) {
            // Entries past the shipped length are ignored and missing ones keep the shipped
            // values; for example, a read of {100, 50} over the speed defaults gives {100, 50,
            // 400, 800, 1600}, which does not climb, so the shipped table comes back instead.
            long[] out = shipped.clone();
            if (read != null) {
                for (int i = 0; i < out.length && i < read.length; i++) {
                    out[i] = read[i];
                }
            }
            return climbs(out) ? out : shipped.clone();
        }
    }
}
