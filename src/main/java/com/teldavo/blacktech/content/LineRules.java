/*
 * Keeps the line machines' tables and arithmetic, indexed by each kind's position in KINDS, so
 * every per-kind array must keep that order and length. Machines and menus call it to work out a
 * draw per tick, a batch length, a store size and an intake from a kind and a grade. They also use
 * it to split a batch's FE across its ticks, to check and size the receiving rack, to step through
 * target candidates, and to pick and name the status a machine reports. The only mutable state is
 * fePerTick, which reset() replaces with a fresh copy of the defaults; grade scaling itself is
 * left to MachineGrades.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * The line machines' numbers, with nothing of the world in them: the kinds, what each draws per tick, how long a
 * batch takes, how much a machine stores and takes in, and which status it reports.
 */
public final class LineRules {
    private LineRules() {}

    /** Every line kind: the single-block machines first, then the works. */
    public static final List<String> KINDS = List.of("crusher", "flotation_cell", "roasting_kiln",
            "solvent_extractor", "electrolytic_refiner", "gas_centrifuge", "induction_furnace", "blast_furnace",
            "electrolysis_hall", "arc_furnace", "distillation_column");

    /** The kinds a single block runs. */
    public static final List<String> SINGLE = KINDS.subList(0, 7);

    /** The kinds that are works, which always run at {@link #WORKS_GRADE}. */
    public static final List<String> WORKS = KINDS.subList(7, 11);

    /** FE each kind draws a tick, in {@link #KINDS} order. */
    public static final long[] DEFAULT_FE_PER_TICK = { 20L, 20L, 40L, 40L, 80L, 160L,
            40L, 200L, 400L,
            400L,
            200L };

    /** Ticks a batch takes, per kind. */
    public static final int[] DEFAULT_BATCH_TICKS = { 100, 100, 200, 200, 200, 200, 200, 200, 200, 200, 200 };

    // Alloy recipes take their batch length from their heat, one row per heat step; heats past the last row use it.
    public static final int[] ALLOY_TICKS = { 200, 300, 400, 600, 800 };

    /** A machine's store holds this many ticks of its base draw. */
    public static final long BUFFER_TICKS = 1000L;

    /** What may be fed in one tick is this many of the tick its machine runs on. */
    public static final long RECEIVE_TIMES = 10L;

    /** A rack holds this many batches of each part. */
    public static final int CHARGE_BATCHES = 10;

    /** Most parts one recipe may take. */
    public static final int MOST_PARTS = 4;

    /** The grade the works always run at. */
    public static final int WORKS_GRADE = 4;

    // -------------------------------------------------------------------------------------------------------

    public static volatile long[] fePerTick = DEFAULT_FE_PER_TICK.clone();

    /** Puts the per-tick draws back to their defaults. */
    public static void reset() {
        // Assigns a fresh clone, so the defaults are never shared or changed through fePerTick,
        // and readers of the volatile field see either the whole old array or the whole new one.
        fePerTick = DEFAULT_FE_PER_TICK.clone();
    }

    /** The index of a kind, or -1 when no line has it. */
    public static int index(final String kind) {
        // A null kind is caught first and gives -1; otherwise the position found here is the key
        // into every per-kind array.
        return kind == null ? -1 : KINDS.indexOf(kind);
    }

    /** Whether a kind is one of the works. */
    public static boolean works(final String kind) {
        return WORKS.contains(kind);
    }

    /**
     * The grade the machine actually runs at: the works always at {@link #WORKS_GRADE}, everything else clamped to
     * the grades that exist.
     */
    public static int gradeOf(final String kind, final int grade) {
        // A works at grade 1 still runs at 4; if five grades exist, a single block asked for grade
        // 9 runs at 4 and one asked for -1 runs at 0.
        return works(kind) ? WORKS_GRADE
                : Math.max(0, Math.min(MachineGrades.count() - 1, grade));
    }

    /** The base FE a kind draws a tick, 0 for an unknown kind. */
    public static long baseFePerTick(final String kind) {
        final int index = index(kind);
        // Reads the current fePerTick array, so a replaced table takes effect on the next call.
        return index < 0 ? 0L : fePerTick[index];
    }

    /**
     * The ticks one batch takes before grade pacing: an alloy recipe's by its heat, any other by its kind, and the
     * first kind's for an unknown kind.
     */
    public static int baseTicks(final String kind, final int heat, final boolean alloy) {
        if (alloy) {
            // Heat is clamped into the table: heat 2 gives 400 ticks, heat 9 the last row's 800,
            // and a negative heat the first row's 200; the kind plays no part for alloys.
            return ALLOY_TICKS[Math.max(0, Math.min(ALLOY_TICKS.length - 1, heat))];
        }
        final int index = index(kind);
        // An unknown kind falls back to index 0, which is 100 ticks.
        return index < 0 ? DEFAULT_BATCH_TICKS[0] : DEFAULT_BATCH_TICKS[index];
    }

    /** What a machine draws a tick at a grade. */
    public static long fePerTickAt(final String kind, final int grade) {
        // The base draw and the effective grade, with works forced to WORKS_GRADE, go to
        // MachineGrades.speed.
        return MachineGrades.speed(baseFePerTick(kind), gradeOf(kind, grade));
    }

    /** Ticks a batch takes at a grade, never fewer than one. */
    public static int ticksAt(final String kind, final int heat, final boolean alloy, final int grade) {
        // The floor of one keeps a batch from lasting zero ticks whatever paced returns.
        return Math.max(1, MachineGrades.paced(baseTicks(kind, heat, alloy), gradeOf(kind, grade)));
    }

    /** The base FE one batch costs. */
    public static long perBatch(final String kind, final int heat, final boolean alloy) {
        // Not scaled by grade: a crusher's ordinary batch costs 20 × 100 = 2000 FE.
        return baseFePerTick(kind) * baseTicks(kind, heat, alloy);
    }

    /** A machine's FE store: {@link #BUFFER_TICKS} ticks of its base draw, scaled by grade. */
    public static long bufferAt(final String kind, final int grade) {
        // Before grade scaling the store is draw × 1000, for example 20000 FE for a crusher.
        return MachineGrades.store(baseFePerTick(kind) * BUFFER_TICKS, gradeOf(kind, grade));
    }

    /** What the machine may be fed in one tick. */
    public static long receiveAt(final String kind, final int grade) {
        // Ten times the graded draw per tick.
        return fePerTickAt(kind, grade) * RECEIVE_TIMES;
    }

    /**
     * The FE one tick of a batch is entitled to: the batch divided across its length and the difference taken, so a
     * machine fed one tick short lands one tick short and no tick is charged twice.
     */
    public static long share(final long perBatch, final int ticks, final int progress) {
        // With no length, the whole batch is due at once.
        if (ticks <= 0) return perBatch;

        // The running totals are floored and each tick takes the step between progress and
        // progress + 1: 1000 FE over 3 ticks gives 333, 333 and 334, which add up to exactly 1000.
        final long before = perBatch * Math.max(0, progress) / ticks;
        // Clamping progress + 1 to ticks makes any tick past the end worth 0 instead of charging
        // more.
        final long after = perBatch * Math.min(ticks, Math.max(0, progress) + 1) / ticks;
        return Math.max(0L, after - before);
    }

    // --------------------------------------------------------------------------------------- the works

    /**
     * Elements a pile of stone yields through the whole line. Each step takes only whole batches, so the floor
     * division is done step by step, as the machines count.
     */
    public static long elementsOfStone(final long stones) {
        // Each step floors to whole batches of BATCH: 137 stones give 130, then 13, then 10, then
        // 20 elements.
        final long cranks = stones / BATCH * BATCH;
        final long mined = cranks / BATCH * FLOATED_OUT;
        final long forTheGame = mined / BATCH * GAME_FLOATED_OUT;
        return forTheGame / BATCH * REDUCED_OUT;
    }

    /** Ingots a pile of ore yields through the whole line, counted in whole batches step by step. */
    public static long ingotsOfOre(final long ores) {
        // 137 ores give 130 ground, 130 mined, 130 washed and finally 260 ingots.
        final long ground = ores / BATCH * BATCH;
        final long mined = ground / 10 * CRUSHED_OUT;
        final long washed = mined / BATCH * TREATED_OUT;
        return washed / BATCH * REDUCED_OUT;
    }

    /** A batch's size, and what each step of the line makes from one batch. */
    public static final int BATCH = 10;
    public static final int CRUSHED_OUT = 10;
    public static final int FLOATED_OUT = 1;
    public static final int GAME_FLOATED_OUT = 10;
    public static final int TREATED_OUT = 10;
    public static final int REDUCED_OUT = 20;
    public static final int CRUCIBLE_STONE = 10;

    // -------------------------------------------------------------------------------------------------------

    /** What a rack may be fed: its parts, ten times over. */
    public static int chargeLimit(final int parts) {
        // A negative part count counts as zero; three parts allow 30.
        return Math.max(0, parts) * CHARGE_BATCHES;
    }

    /** Room in the receiving rack: what is left before it reaches {@link #chargeLimit}. */
    public static int chargeRoom(final int held, final int parts) {
        // Holding 25 against a three-part limit of 30 leaves room for 5; holding more than the
        // limit leaves 0, never a negative.
        return Math.max(0, chargeLimit(parts) - Math.max(0, held));
    }

    /** Whether the rack may open a batch: enough of every part, checked part by part. */
    public static boolean whole(final int[] held, final int[] counts) {
        // Either array null, or held shorter than counts, can never open a batch.
        if (held == null || counts == null || held.length < counts.length) return false;

        for (int i = 0; i < counts.length; i++) {
            if (held[i] < counts[i]) return false;
        }
        // An empty counts array never opens a batch; held [5, 2] passes against counts [3, 2] and
        // fails against [3, 3].
        return counts.length > 0;
    }

    /**
     * The candidate after the current one, wrapping at the end. A current that is no longer on the list restarts at
     * its head; an empty list gives -1.
     */
    public static int nextTarget(final int current, final int[] candidates) {
        // -1 tells the caller there is nothing to turn to.
        if (candidates == null || candidates.length == 0) return -1;

        for (int i = 0; i < candidates.length; i++) {
            // The first match wins if a value repeats: with [4, 7, 9], 7 moves to 9 and 9 wraps
            // round to 4.
            if (candidates[i] == current) return candidates[(i + 1) % candidates.length];
        }
        // A current that is not on the list, such as 5 with [4, 7, 9], restarts at the head, 4.
        return candidates[0];
    }

    /** Whether the target key may turn the target: more than one candidate, and an empty charge. */
    public static boolean keyLive(final int candidates, final boolean chargeEmpty) {
        // Both conditions are needed: one candidate or a partly charged rack keeps the key off.
        return candidates > 1 && chargeEmpty;
    }

    /** Whether a machine of this grade may run a recipe of that grade. */
    public static boolean gradeAllows(final int machine, final int recipe) {
        // Equal grades are allowed.
        return recipe <= machine;
    }

    /** The translation words for the line statuses, in status order. */
    public static final String[] STATUS_WORDS = { "line_nothing", "line_working", "line_charging", "line_no_power",
            "line_output_full", "line_needs_grade", "line_not_formed" };

    public static String statusWord(final int status) {
        // Statuses are offsets from STATUS_BASE: 703 gives index 3, line_no_power, while 699 and
        // 707 give null.
        final int index = status - STATUS_BASE;
        return index >= 0 && index < STATUS_WORDS.length ? STATUS_WORDS[index] : null;
    }

    // -------------------------------------------------------------------------------------------------------
    // status

    public static final int NONE = -1;
    /**
     * The line's statuses run from STATUS_BASE to STATUS_BASE + 6 and match STATUS_WORDS by
     * offset, so a new status needs a word at the same position.
     */
    public static final int STATUS_BASE = 700;
    /** No target chosen. */
    public static final int NOTHING = STATUS_BASE + 0;
    public static final int WORKING = STATUS_BASE + 1;
    /** The rack does not yet hold a whole batch. */
    public static final int CHARGING = STATUS_BASE + 2;
    /** Not enough FE stored for this tick's share. */
    public static final int NO_POWER = STATUS_BASE + 3;
    public static final int OUTPUT_FULL = STATUS_BASE + 4;
    /** The machine's grade is below the recipe's. */
    public static final int NEEDS_GRADE = STATUS_BASE + 5;
    /** The structure is not formed. */
    public static final int NOT_FORMED = STATUS_BASE + 6;

    /** Which lamp a status lights; statuses that are not the line's pass through unchanged. */
    public static int lampStatus(final int status) {
        // WORKING, OUTPUT_FULL and NO_POWER light fixed lamps, every other line status lights lamp
        // 0, and a status outside the line's range is returned as it came.
        if (status == WORKING) return 12;
        if (status == OUTPUT_FULL) return 7;
        if (status == NO_POWER) return 9;
        if (statusWord(status) != null) return 0;
        return status;
    }

    // -------------------------------------------------------------------------------------------------------
    // The status a line machine reports, the first failing check in this order.

    public static int status(final boolean target, final boolean gradeOk, final boolean formed, final boolean whole,
                             final boolean room, final long held, final long share) {
        // The checks run in this order and the first failure hides the rest: an unformed machine
        // with no target reports NOT_FORMED, and one whose output is full and whose FE is short
        // reports OUTPUT_FULL.
        if (!formed) return NOT_FORMED;
        if (!target) return NOTHING;
        if (!gradeOk) return NEEDS_GRADE;
        if (!whole) return CHARGING;
        if (!room) return OUTPUT_FULL;
        // Power is checked last, against this tick's share alone, so NO_POWER is reported only
        // when everything else is ready.
        if (held < share) return NO_POWER;
        return WORKING;
    }
}
