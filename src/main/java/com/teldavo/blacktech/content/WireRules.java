/*
 * The plain arithmetic behind the wires, kept apart from the world. Currents are small ints: 0 FE,
 * 1 spiritual energy (SE), 2 immortal spiritual energy (ISE) and 3 fluid; form 4 is raw SE, which
 * rides the spirit current. It holds each current's rate and charge by grade, the five transformer
 * kinds and the batch arithmetic they and the power adapter convert by, the pool and charge splits
 * of the cables, the tests of what a wire joins, and the breadth-first walk of one run over a
 * Ground, which the world side (Wires.ground) answers. Rates of the spirit current are per second,
 * every other per tick. joltCharge is the one tunable, written by GridConfig.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What carries, what is taken, what a transformer or adapter makes of what, and how a run is walked.
 */
public final class WireRules {

    private WireRules() {
    }

    // ---------------------------------------------------------------- currents and forms

    public static final int FE = 0;
    public static final int SE = 1;
    public static final int ISE = 2;
    public static final int FLUID = 3;
    /** Raw spiritual energy: a form, not a current of its own; it is carried as {@link #SE}. */
    public static final int RAW = 4;

    /**
     * The wire currents by index; the word names the tooltip and unit keys ("wire.se.charge",
     * "unit.…ise"), so the order must match FE, SE, ISE, FLUID.
     */
    public static final List<String> CURRENTS = List.of("fe", "se", "ise", "fluid");

    /** The word of a current; an index outside the list reads as the nearest end. */
    public static String current(int current) {
        return CURRENTS.get(Math.max(0, Math.min(CURRENTS.size() - 1, current)));
    }

    /** The current a form travels on: raw SE goes as SE, every other form as itself. */
    public static int carriedAs(int form) {
        return form == RAW ? SE : form;
    }

    /** Whether a current is one of {@link #CURRENTS}. */
    static boolean known(int current) {
        return current >= 0 && current < CURRENTS.size();
    }

    // ---------------------------------------------------------------- rates and charge

    /**
     * Low-grade rate per current: FE and ISE a tick, fluid in mB a tick. The spirit current's rate
     * is {@link SpiritRules#conduitPerSecond}, a second, so the SE entry here is only its fallback.
     */
    public static final long[] LOW_RATE = {1_000L, SpiritRules.DEFAULT_CONDUIT_PER_SECOND, 10L, 1_000L};

    /**
     * Low-grade charge a wire holds per current, as the grid file tells it: a Low FE Cable 1,000 FE,
     * a Low Spirit Conduit 10 SE, a Low Immortal Conduit 10 ISE; a fluid pipe holds nothing.
     */
    public static final long[] LOW_STORE = {1_000L, 10L, 10L, 0L};

    /**
     * How much a wire of this current and grade moves in one window (a second for SE and raw SE, a
     * tick otherwise), scaled up the speed ladder. An unknown current moves nothing.
     */
    public static long rate(int current, int grade) {
        int carried = carriedAs(current);
        if (!known(carried)) return 0L;
        if (carried == SE) return SpiritRules.conduitPerSecond(grade);
        return MachineGrades.speed(LOW_RATE[carried], grade);
    }

    /**
     * The charge one wire of this current and grade holds: the low figure doubled at every grade by
     * the speed ladder (100, 200, 400 … percent as shipped). Fluid and unknown currents hold 0.
     */
    public static long store(int current, int grade) {
        int carried = carriedAs(current);
        if (!known(carried)) return 0L;
        return MachineGrades.speed(LOW_STORE[carried], grade);
    }

    /** The share one FE cable of this grade adds to its run's pool. */
    public static long cableStore(int grade) {
        return store(FE, grade);
    }

    /** Window length in ticks for a form's rate: a second for what rides the spirit current, else one tick. */
    public static long window(int form) {
        return carriedAs(form) == SE ? SpiritRules.SECOND : 1L;
    }

    // ---------------------------------------------------------------- breaking and looking

    public static final long DEFAULT_JOLT_CHARGE = 0L;

    /** The charge past which a broken wire jolts whoever stands by; 0 never jolts. Set by GridConfig. */
    public static volatile long joltCharge = DEFAULT_JOLT_CHARGE;

    /** The most sparks one break gives. */
    public static final int MOST_SPARKS = 40;

    /**
     * Sparks for a charge lost against the wire's full store: none for no loss, at least one for
     * any, rising in proportion to {@link #MOST_SPARKS} at a full store (or any loss when the store
     * is 0). For example 500 of 1,000 gives 20.
     */
    public static int sparks(long lost, long store) {
        if (lost <= 0L) return 0;
        if (store <= 0L || lost >= store) return MOST_SPARKS;
        long count = (mulCapped(lost, MOST_SPARKS) + store - 1L) / store;
        return (int) Math.max(1L, Math.min(MOST_SPARKS, count));
    }

    /** Whether a loss is past the jolt charge; a jolt charge of 0 or less never jolts. */
    public static boolean jolts(long lost, long joltCharge) {
        return joltCharge > 0L && lost > joltCharge;
    }

    /** Ticks between two looks at a cable's charge. */
    public static final int LOOK_EVERY = 10;

    /** Whether this game tick shows a looked-at wire's charge: once every {@link #LOOK_EVERY} ticks. */
    public static boolean lookTick(long gameTime) {
        return Math.floorMod(gameTime, (long) LOOK_EVERY) == 0L;
    }

    // ---------------------------------------------------------------- transformers

    /** The transformer kinds by index; the word names the block ("<word>_transformer") and its tooltip. */
    public static final List<String> TRANSFORMERS = List.of("ise_to_se", "se_to_ise", "fe_to_se", "se_to_fe", "raw_to_stable");
    /** The form each kind takes on its back, indexed like {@link #TRANSFORMERS}. */
    private static final int[] TAKES = {ISE, SE, FE, SE, RAW};
    /** The form each kind gives from its front, indexed like {@link #TRANSFORMERS}. */
    private static final int[] GIVES = {SE, ISE, SE, FE, SE};

    /** Low-grade intake per window by the carried form taken: FE 20,000 a tick, SE 1,000 a second, ISE 1 a tick. */
    public static final long[] TRANSFORMER_RATE = {20_000L, 1_000L, 1L};
    /** Low-grade front store by the carried form given: FE 200,000, SE 10,000, ISE 1,000. */
    public static final long[] TRANSFORMER_STORE = {200_000L, 10_000L, 1_000L};

    /** A kind clamped into {@link #TRANSFORMERS}. */
    public static int transformer(int kind) {
        return Math.max(0, Math.min(TRANSFORMERS.size() - 1, kind));
    }

    /** The form a kind takes in. */
    public static int takes(int kind) {
        return TAKES[transformer(kind)];
    }

    /** The form a kind gives out. */
    public static int gives(int kind) {
        return GIVES[transformer(kind)];
    }

    /** What the back of a transformer takes in one window (see {@link #window}), up the speed ladder. */
    public static long transformerRate(int kind, int grade) {
        int carried = carriedAs(takes(kind));
        return carried < TRANSFORMER_RATE.length ? MachineGrades.speed(TRANSFORMER_RATE[carried], grade) : 0L;
    }

    /** What the front of a transformer holds, up the store ladder. */
    public static long transformerStore(int kind, int grade) {
        int carried = carriedAs(gives(kind));
        return carried < TRANSFORMER_STORE.length ? MachineGrades.store(TRANSFORMER_STORE[carried], grade) : 0L;
    }

    /**
     * What the back may hold: two windows' intake, but never less than two whole batches, so a batch
     * larger than the rate still gathers across windows.
     */
    public static long transformerHolds(int kind, int grade, Change change) {
        long batch = change == null ? 0L : Math.max(0L, change.in());
        return mulCapped(Math.max(transformerRate(kind, grade), batch), 2L);
    }

    // ---------------------------------------------------------------- conversion in batches

    /** One batch of a conversion: {@code in} units of the form taken make {@code out} units of the form given. */
    public record Change(long in, long out) {
    }

    /**
     * The batch that turns {@code from} into {@code into}, reduced to lowest terms. Everything goes
     * through SE: FE is condensed at {@code feToCondenseOne} FE a SE and unwound at {@code fePerSe}
     * FE out of a SE; one ISE is {@code sePerIse} SE. Two forms on one current (raw SE and SE
     * included) go one for one. A fluid, or an unknown form, makes nothing (out 0). Ratios below 1
     * count as 1. For example FE into ISE at 2,000 and 1,000 gives 2,000,000 in, 1 out.
     */
    public static Change change(int from, int into, long fePerSe, long feToCondenseOne, long sePerIse) {
        int a = carriedAs(from), b = carriedAs(into);
        if (!energy(a) || !energy(b)) return new Change(1L, 0L);
        if (a == b) return new Change(1L, 1L);
        long condense = Math.max(1L, feToCondenseOne), unwind = Math.max(1L, fePerSe), ise = Math.max(1L, sePerIse);
        // from: inUnits of it are worth seGot SE.
        long inUnits = a == FE ? condense : 1L;
        long seGot = a == ISE ? ise : 1L;
        // into: seNeed SE make outUnits of it.
        long seNeed = b == ISE ? ise : 1L;
        long outUnits = b == FE ? unwind : 1L;
        return reduced(mulCapped(inUnits, seNeed), mulCapped(seGot, outUnits));
    }

    private static boolean energy(int current) {
        return current == FE || current == SE || current == ISE;
    }

    /**
     * The power adapter's batch: the same form passes one for one; any conversion keeps only
     * {@code percent} of its output (the adapter is a stopgap), so the batch takes 100 parts in for
     * every {@code percent} parts of {@code change.out()} out, in lowest terms. A change that makes
     * nothing stays as it is. For example FE into SE at 2,000 : 1 and 50 percent is 4,000 : 1.
     */
    public static Change batch(int from, int into, Change change, int percent) {
        if (from == into) return new Change(1L, 1L);
        if (change == null || change.in() <= 0L || change.out() <= 0L) {
            return change == null ? new Change(1L, 0L) : change;
        }
        long kept = Math.max(1, Math.min(100, percent));
        return reduced(mulCapped(change.in(), 100L), mulCapped(change.out(), kept));
    }

    /**
     * How much of an offer the adapter takes: no more than offered, than the window has left, or
     * than still fills the whole batches the receiver has room for once the stash is counted. For
     * example 1,000 offered, 900 left, stash 0, room 2 at 4,000 : 1 takes 900.
     */
    public static long adapterTakes(long offered, long left, long held, long room, Change change) {
        if (offered <= 0L || left <= 0L || change == null || change.in() <= 0L || change.out() <= 0L) return 0L;
        long fits = Math.max(0L, room) / change.out();
        long wanted = mulCapped(fits, change.in()) - Math.max(0L, held);
        return Math.max(0L, Math.min(offered, Math.min(left, wanted)));
    }

    /** Whole batches a stash makes that the receiver has room for. */
    public static long batches(long held, long room, Change change) {
        if (change == null || change.in() <= 0L || change.out() <= 0L) return 0L;
        return Math.max(0L, Math.min(Math.max(0L, held) / change.in(), Math.max(0L, room) / change.out()));
    }

    /**
     * Whole batches a transformer changes now: as many as the back stock makes and the front has room
     * for; a steadying kind also only as many as its FE pays for at {@code fePerSe} a unit.
     */
    public static long changesNow(long taken, long room, Change change, long forgeEnergy, long fePerSe, boolean steadies) {
        long units = batches(taken, room, change);
        if (steadies) {
            units = Math.min(units, Math.max(0L, forgeEnergy) / Math.max(1L, fePerSe));
        }
        return Math.max(0L, units);
    }

    // ---------------------------------------------------------------- charge kept on the wires

    /**
     * The part of an offer a cable's pool stores: what the takers left of the amount, no more than
     * they left of the budget, and no more than the pool has room for.
     */
    public static long stored(long leftOfAmount, long leftOfBudget, long room) {
        return Math.max(0L, Math.min(leftOfAmount, Math.min(leftOfBudget, room)));
    }

    /** The part of an offer a wire keeps beside the charge it holds, up to its store. */
    public static long kept(long offered, long charge, long store) {
        return Math.max(0L, Math.min(offered, store - Math.max(0L, charge)));
    }

    /**
     * Splits a charge between cables by their capacities: each gets its proportional part rounded
     * down, and the units left over go one at a time, in order, to those with room. No share passes
     * its capacity, and the shares add up to the charge when it fits the capacities. For example 7
     * over {2, 4, 2}: rounded down {1, 3, 1}, and the 2 left go to the first two, giving {2, 4, 1}.
     */
    public static long[] shares(long charge, long[] capacities) {
        int n = capacities == null ? 0 : capacities.length;
        long[] out = new long[n];
        long total = 0L;
        for (long c : capacities == null ? new long[0] : capacities) total = addCapped(total, Math.max(0L, c));
        long left = Math.max(0L, Math.min(charge, total));
        if (n == 0 || total <= 0L || left <= 0L) return out;
        long given = 0L;
        for (int i = 0; i < n; i++) {
            long cap = Math.max(0L, capacities[i]);
            out[i] = Math.min(cap, mulDiv(left, cap, total));
            given += out[i];
        }
        long rest = left - given;
        for (int i = 0; i < n && rest > 0L; i++) {
            long room = Math.max(0L, capacities[i]) - out[i];
            long add = Math.min(room, rest);
            out[i] += add;
            rest -= add;
        }
        return out;
    }

    /** Ticks a block that gave to a pool is remembered as a giver, and so not given back to. */
    public static final long GIVER_TICKS = 20L;

    /** Whether a giver last seen at {@code gaveAt} still counts at {@code now}. */
    public static boolean stillGiver(long gaveAt, long now) {
        return now >= gaveAt && now - gaveAt < GIVER_TICKS;
    }

    /** Whether a cable draws from an energy store beside it: only from one that gives and never takes. */
    public static boolean drawnFrom(boolean canExtract, boolean canReceive) {
        return canExtract && !canReceive;
    }

    /** Whether a block with (or without) an energy store on a face takes part in the FE current there. */
    public static boolean offered(boolean present, boolean canReceive, boolean canExtract) {
        return present && (canReceive || canExtract);
    }

    /**
     * Whether a network may carry {@code fluid} at {@code now}, given what it claimed at
     * {@code claimedAt} (null, -1 for none): a claim of another tick, or of the same fluid, allows it.
     */
    public static boolean fluidMay(String claimed, long claimedAt, String fluid, long now) {
        return claimed == null || claimedAt != now || claimed.equals(fluid);
    }

    /**
     * Whether a pipe draws from a tank beside it: it must give, and must not be a tank that would
     * take the fluid straight back while it has room, so two-way tanks are ends, not sources.
     */
    public static boolean fluidDrawnFrom(boolean gives, boolean takesBack, boolean room) {
        return gives && !(takesBack && room);
    }

    // ---------------------------------------------------------------- what a wire joins

    /** Whether one combination conduit may carry these two currents: two different known currents. */
    public static boolean pairs(int current, int second) {
        return known(current) && known(second) && current != second;
    }

    /** Whether a wire of {@code current} and {@code second} carries {@code asked}. */
    public static boolean carries(int current, int second, int asked) {
        return asked == current || asked == second;
    }

    /** A combination conduit reaches toward a side when either of its currents would. */
    public static boolean comboArm(boolean first, boolean second) {
        return first || second;
    }

    /**
     * Whether a wire reaches out toward a neighbour: a wire there must carry the same current and
     * meet back; where no wire stands, a block that offers the current there is enough.
     */
    public static boolean armToward(boolean wireThere, boolean carriesCurrent, boolean meetsBack, boolean offers) {
        return wireThere ? carriesCurrent && meetsBack : offers;
    }

    // ---------------------------------------------------------------- the walk

    /**
     * The world as one current's walk sees it. Places are packed block positions, faces direction
     * indices (0 down, 1 up, 2 north, 3 south, 4 west, 5 east).
     */
    public interface Ground {
        boolean loaded(long place);

        /** A wire of this current stands there. */
        boolean wire(long place);

        /** The wire there runs the current on through that face. */
        boolean carries(long place, int face);

        /** The wire there meets a run coming in at that face. */
        boolean meets(long place, int face);

        /** The grade of the wire there. */
        int grade(long place);

        /** The block there takes the current at that face. */
        boolean takes(long place, int face);

        /** The two places belong to one store. */
        boolean oneStore(long place, long other);

        /** The place one step through the face. */
        long step(long place, int face);
    }

    /** A block at the edge of a run, with the face of it that touches the run. */
    public record End(long place, int face) {
    }

    /**
     * One walked run: its wires in breadth-first order, its ends, and its lowest wire grade (-1
     * when there are no wires).
     */
    public record Walked(List<Long> places, List<End> ends, int lowest) {
        /** The run's name: its least place, the same from wherever the run was walked; 0 for none. */
        public long network() {
            long least = Long.MAX_VALUE;
            for (long place : places) least = Math.min(least, place);
            return places.isEmpty() ? 0L : least;
        }
    }

    /** The face across from a face. */
    public static int opposite(int face) {
        return face ^ 1;
    }

    /**
     * Walks the run that starts at the wire on {@code start}, breadth first, recording at most
     * {@code limit} wires (at least one). A neighbouring wire joins when it meets back on the face
     * turned toward the run; any other loaded neighbour that takes the current there is an end,
     * once per place and face, unless it is, or shares one store with, {@code giver}.
     */
    public static Walked walk(Ground ground, long start, long giver, int limit) {
        List<Long> places = new ArrayList<>();
        List<End> ends = new ArrayList<>();
        if (ground == null || !ground.loaded(start) || !ground.wire(start)) {
            return new Walked(places, ends, -1);
        }
        Set<Long> seen = new HashSet<>();
        Set<End> found = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        int lowest = -1;
        int most = Math.max(1, limit);
        while (!queue.isEmpty() && places.size() < most) {
            long at = queue.poll();
            places.add(at);
            int grade = ground.grade(at);
            if (lowest < 0 || grade < lowest) lowest = grade;
            for (int face = 0; face < 6; face++) {
                if (!ground.carries(at, face)) continue;
                long next = ground.step(at, face);
                if (!ground.loaded(next)) continue;
                int back = opposite(face);
                if (ground.wire(next)) {
                    if (ground.meets(next, back) && seen.add(next)) queue.add(next);
                    continue;
                }
                if (next == giver || ground.oneStore(next, giver)) continue;
                if (!ground.takes(next, back)) continue;
                End end = new End(next, back);
                if (found.add(end)) ends.add(end);
            }
        }
        return new Walked(places, ends, lowest);
    }

    // ---------------------------------------------------------------- arithmetic

    /** a × b for non-negative numbers, saturating at Long.MAX_VALUE. */
    static long mulCapped(long a, long b) {
        if (a <= 0L || b <= 0L) return 0L;
        return a > Long.MAX_VALUE / b ? Long.MAX_VALUE : a * b;
    }

    private static long addCapped(long a, long b) {
        long sum = a + b;
        return sum < 0L ? Long.MAX_VALUE : sum;
    }

    /** a × b / c rounded down, for non-negative a, b and positive c, without overflow. */
    private static long mulDiv(long a, long b, long c) {
        if (a <= 0L || b <= 0L || c <= 0L) return 0L;
        if (a <= Long.MAX_VALUE / b) return a * b / c;
        return java.math.BigInteger.valueOf(a).multiply(java.math.BigInteger.valueOf(b))
                .divide(java.math.BigInteger.valueOf(c)).longValue();
    }

    private static long gcd(long a, long b) {
        while (b != 0L) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    /** A batch in lowest terms; a side of 0 leaves the other as it is. */
    private static Change reduced(long in, long out) {
        long g = in > 0L && out > 0L ? gcd(in, out) : 1L;
        return new Change(in / g, out / g);
    }
}
