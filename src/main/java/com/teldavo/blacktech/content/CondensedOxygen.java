/*
 * Condensed oxygen production, split between config-backed readers and the pure Rules class. The
 * readers take the SE cost and seconds from OxygenConfig and turn them into ticks and an SE buffer
 * by grade. Rules holds the bounds, the per-tick step and the display reads. condense is a step
 * function: its gathered and work results are the inputs to the next call, so whatever ticks it
 * must keep them between ticks.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.OxygenConfig;

/**
 * Condensed oxygen: made from liquid and SE, one unit at a time, and only advancing while there is
 * SE to pay for it.
 *
 * <p>The calculations for this track live in {@link Rules}.</p>
 */
public final class CondensedOxygen {
    private CondensedOxygen() {}

    public static long sePerUnit() {
        return OxygenConfig.condenseSe();
    }

    public static int ticksPerUnit(int grade) {
        // The configured seconds pass through Rules.ticks, which clamps them to 10 to 3600 before
        // scaling by grade.
        return Rules.ticks(OxygenConfig.condenseSeconds(), grade);
    }

    public static long seBuffer(int grade) {
        return OxygenRules.store(sePerUnit(), grade);
    }

    /**
     * The condensed-oxygen calculations, gathered in one place — all pure — so the block, the menu
     * and the screen reckon them the same way.
     */
    public static final class Rules {
        private Rules() {}

        /** Gathered oxygen that makes one unit. */
        public static final long UNIT_MB = 1_000_000;
        /** Units that may wait in the output before production stops. */
        public static final int STACK = 64;

        // --- Its machine variables, given as readouts -----------------------------------------------------------

        /** The cost of a single unit, in SE, and its bounds. */
        public static final long SE = 1_000;
        public static final long SE_LEAST = 0;
        public static final long SE_MOST = 1_000_000;

        /** The production time of a unit, in seconds, and its bounds. */
        public static final int SECONDS = 60;
        public static final int SECONDS_LEAST = 10;
        public static final int SECONDS_MOST = 3_600;

        /** The saved key these variables are stored under. */
        public static final String TAG = "Oxygen";

        /** The SE cost as set, clamped to its bounds. */
        public static long se(long set) {
            return Math.max(SE_LEAST, Math.min(SE_MOST, set));
        }

        public static int seconds(long set) {
            return (int) Math.max(SECONDS_LEAST, Math.min(SECONDS_MOST, set));
        }

        /** How long one unit takes at {@code grade}. */
        public static int ticks(int seconds, int grade) {
            return OxygenRules.ticks(seconds(seconds) * 20, grade);
        }

        /**
         * How much liquid makes up a whole unit out of {@code gathered}; each unit of liquid gathers
         * 861, rounded up.
         */
        public static long liquidFor(long gathered) {
            // A negative gathered amount counts as 0. With 1,000,000 or more already gathered, no
            // liquid is needed.
            long shortfall = UNIT_MB - Math.max(0, gathered);
            if (shortfall <= 0) return 0;
            // Ceiling division: from nothing, 1,000,000 / 861 is about 1161.4, so 1162 units of
            // liquid are drawn, gathering 1,000,482.
            return (shortfall + 861L - 1) / 861L;
        }

        /**
         * The SE owed at {@code work} of {@code ticks} into the unit — the share that has come due,
         * floored, so the whole price is owed exactly by the last tick.
         */
        public static long seDue(long sePerUnit, int work, int ticks) {
            int t = Math.max(1, ticks);
            // Work is clamped into 0 to ticks, and ticks to at least 1. With 1000 SE over 3 ticks,
            // the running totals are 333, 666 and 1000, so the last share absorbs the remainder.
            return Math.max(0, sePerUnit) * Math.max(0, Math.min(work, t)) / t;
        }

        /**
         * What one tick used, and what it left behind.
         *
         * @param liquid the liquid drawn this tick
         * @param gathered what is gathered afterward
         * @param work the unit's timer afterward, {@code 0} both before it starts and after one has been made
         * @param se the SE spent this tick
         * @param made oxygen units made this tick
         * @param worked whether anything happened this tick
         */
        public record Condensed(long liquid, long gathered, int work, long se, int made, boolean worked) {}

        /**
         * One tick. Nothing happens while a full stack waits. A fresh unit first draws the liquid it
         * needs and only starts when that liquid and the unit's whole SE price are on hand; each tick
         * then pays its share of SE, and the last tick makes the unit.
         */
        public static Condensed condense(long liquid, long gathered, int work, long spirit, int waiting, int ticks, long sePerUnit) {
            int t = Math.max(1, ticks);
            long cost = Math.max(0, sePerUnit);
            long pool = Math.max(0, gathered);
            long held = Math.max(0, spirit);
            // Work is held below ticks, because a unit reaching its last tick is made and reset to
            // 0 within the same call.
            int done = Math.max(0, Math.min(work, t - 1));

            // With 64 or more units waiting, nothing advances, and the timer and gathered pool are
            // returned as they are.
            if (waiting >= STACK) return new Condensed(0, pool, done, 0, 0, false);

            // Draw the liquid only on a fresh unit, so nothing is ever gathered twice.
            long taken = 0;
            if (done == 0) {
                long need = liquidFor(pool);
                // Starting needs the whole unit price on hand, not just the first share.
                if (Math.max(0, liquid) < need || held < cost) {
                    // Not enough liquid or SE to start a unit.
                    return new Condensed(0, pool, 0, 0, 0, false);
                }
                taken = need;
                // The pool rises by 861 per liquid unit and may overshoot 1,000,000. The surplus
                // stays gathered after the unit is made.
                pool += need * 861L;
            }

            // The share that has come due this tick — the difference, so the unit's full price is owed by its
            // final tick.
            long due = seDue(cost, done + 1, t) - seDue(cost, done, t);
            // Mid-unit, too little SE stalls the timer where it is and charges nothing this tick.
            if (held < due) return new Condensed(taken, pool, done, 0, 0, taken > 0);

            // The tick that brings work up to ticks makes the unit: 1,000,000 gathered is spent,
            // and the timer resets to 0. With ticks of 1, a fresh unit is drawn, paid for and made
            // in one call.
            if (++done >= t) {
                return new Condensed(taken, pool - UNIT_MB, 0, due, 1, true);
            }
            return new Condensed(taken, pool, done, due, 0, true);
        }

        // --- The derived reads -----------------------------------------------------------------------

        /** Whole percent through the current unit. */
        public static int percent(int work, int ticks) {
            int t = Math.max(1, ticks);
            // Widened to long before multiplying by 100. Work of 30 out of 120 ticks reads 25.
            return (int) (Math.max(0, Math.min(work, t)) * 100L / t);
        }

        /** The amount held: what was written, clamped, when {@code opened}; otherwise a full unit. */
        public static long held(boolean opened, long written) {
            // Unopened means a full 1,000,000. Otherwise the written value is clamped into 0 to
            // 1,000,000.
            return opened ? Math.max(0, Math.min(UNIT_MB, written)) : UNIT_MB;
        }

        /** How much of {@code held} fits into {@code room}. */
        public static long given(long held, long room) {
            // Negative held or room counts as 0, so the result is never negative.
            return Math.max(0, Math.min(Math.max(0, held), Math.max(0, room)));
        }

        /** What stays after {@code given} has been handed out. */
        public static long left(long held, long given) {
            // Never below 0, even when given exceeds held.
            return Math.max(0, held - Math.max(0, given));
        }

        /** The liquid a whole unit needs from nothing gathered. */
        public static long liquidPerUnit() {
            // With 861 gathered per unit of liquid, this comes to 1162.
            return liquidFor(0);
        }
    }
}
