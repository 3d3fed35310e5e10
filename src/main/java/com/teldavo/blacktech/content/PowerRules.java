/*
 * Holds the power machines' arithmetic as static, pure functions over longs. The tunables are
 * volatile statics with fixed defaults, and reset() restores them all. The ...At(grades) methods
 * scale a tunable through MachineGrades. The others clamp every input to zero or more and saturate
 * at Long.MAX_VALUE instead of overflowing. Status codes 200..210 map onto STATUS_WORDS by their
 * offset from STATUS_BASE, which PowerMenu relies on.
 */
package com.teldavo.blacktech.content;

/**
 * The power machines' sums, kept free of Minecraft: the block entities tick and
 * store, and what every number comes to is worked out here.
 */
public final class PowerRules {
    private PowerRules() {}

    /* ----------------------------- spiritual energy ----------------------------- */

    /** SE per tick before grading. */
    public static final long DEFAULT_SE_PER_TICK = 10L;
    /**
     * Volatile, so a value written by reset() or elsewhere is seen by other threads without
     * locking. A sum that reads two tunables may still see them from different moments.
     */
    public static volatile long sePerTick = DEFAULT_SE_PER_TICK;

    /** What the SE machine can keep before grading. */
    public static final long DEFAULT_SE_STORE = 100_000L;
    public static volatile long seStore = DEFAULT_SE_STORE;

    /** The fastest the SE machine may give, in SE per second before grading. */
    public static final long DEFAULT_SE_GIVEN_PER_SECOND = 10_000L;
    public static volatile long seGivenPerSecond = DEFAULT_SE_GIVEN_PER_SECOND;

    /** What one herb is worth, in SE. */
    public static final long DEFAULT_HERB_SE = 20L;
    public static volatile long herbSe = DEFAULT_HERB_SE;

    public static final long DEFAULT_POUR_QI = 1_000L;
    public static volatile long pourQi = DEFAULT_POUR_QI;

    /* ------------------------------- the fire eater ------------------------------ */

    /** Burn ticks spent per tick before grading. */
    public static final long DEFAULT_BURN_PER_TICK = 10L;
    public static volatile long burnPerTick = DEFAULT_BURN_PER_TICK;

    /** FE per TEN burn ticks, so the payout stays integral while fuel drains a tick at a time. */
    public static final long DEFAULT_FE_PER_TEN_BURN = 20L;
    /**
     * Example: the default of 20 means 10 burn ticks pay 20 FE, so each burn tick is worth 2 FE.
     */
    public static volatile long fePerTenBurn = DEFAULT_FE_PER_TEN_BURN;

    /** What the fire eater can keep before grading. */
    public static final long DEFAULT_FE_STORE = 100_000L;
    public static volatile long feStore = DEFAULT_FE_STORE;

    /** The fastest the fire eater may give in one tick, in FE before grading. */
    public static final long DEFAULT_FE_GIVEN_PER_TICK = 1_000L;
    public static volatile long feGivenPerTick = DEFAULT_FE_GIVEN_PER_TICK;

    /**
     * The divisor feOfBurn uses to split burn ticks into whole tens and a remainder.
     */
    public static final long BURN_TEN = 10L;

    /** Burn ticks one coal is worth. */
    public static final long COAL_BURN_TICKS = 1_600L;

    /* ------------------------- immortal spiritual energy ------------------------- */

    public static final long DEFAULT_ISE_PER_TICK = 10L;
    public static volatile long isePerTick = DEFAULT_ISE_PER_TICK;

    public static final long DEFAULT_ISE_STORE = 100_000L;
    public static volatile long iseStore = DEFAULT_ISE_STORE;

    public static final long DEFAULT_ISE_SE_STORE = 10_000_000L;
    public static volatile long iseSeStore = DEFAULT_ISE_SE_STORE;

    public static final long DEFAULT_ISE_SE_GIVEN_PER_SECOND = 1_000_000L;
    public static volatile long iseSeGivenPerSecond = DEFAULT_ISE_SE_GIVEN_PER_SECOND;

    /* ---------------------------------- the cell --------------------------------- */

    public static final long DEFAULT_CELL_JOULES = 4_000_000L;
    public static volatile long cellJoules = DEFAULT_CELL_JOULES;

    public static final long DEFAULT_CELL_FE_PER_TICK = 1_600L;
    public static volatile long cellFePerTick = DEFAULT_CELL_FE_PER_TICK;

    /** Ticks per second. */
    public static final int SECOND = 20;

    /* ------------------------------- status lines -------------------------------- */

    public static final int STATUS_BASE = 200;
    /**
     * The codes must stay contiguous from STATUS_BASE and in the order of STATUS_WORDS, because
     * statusWord indexes that array by status - STATUS_BASE.
     */
    public static final int SE_IDLE  = 200;
    public static final int SE_MAKING = 201;
    public static final int SE_FULL  = 202;
    public static final int FE_IDLE  = 203;
    public static final int FE_BURNING = 204;
    public static final int FE_FULL   = 205;
    public static final int ISE_IDLE  = 206;
    public static final int ISE_UNWINDING = 207;
    public static final int ISE_FULL = 208;
    public static final int CELL_HOLDING = 209;
    public static final int CELL_GIVING  = 210;

    /** Puts every tunable back to its default. */
    public static void reset() {
        // The order of these writes does not matter, since no tunable is computed from another.
        sePerTick = DEFAULT_SE_PER_TICK;
        seStore = DEFAULT_SE_STORE;
        seGivenPerSecond = DEFAULT_SE_GIVEN_PER_SECOND;
        herbSe = DEFAULT_HERB_SE;
        pourQi = DEFAULT_POUR_QI;
        burnPerTick = DEFAULT_BURN_PER_TICK;
        fePerTenBurn = DEFAULT_FE_PER_TEN_BURN;
        feStore = DEFAULT_FE_STORE;
        feGivenPerTick = DEFAULT_FE_GIVEN_PER_TICK;
        isePerTick = DEFAULT_ISE_PER_TICK;
        iseStore = DEFAULT_ISE_STORE;
        iseSeStore = DEFAULT_ISE_SE_STORE;
        iseSeGivenPerSecond = DEFAULT_ISE_SE_GIVEN_PER_SECOND;
        cellJoules = DEFAULT_CELL_JOULES;
        cellFePerTick = DEFAULT_CELL_FE_PER_TICK;
    }

    /** The line words, in status order from {@link #STATUS_BASE}. */
    public static final String[] STATUS_WORDS = {"se_idle", "se_making", "se_full", "fe_idle", "fe_burning",
            "fe_full", "ise_idle", "ise_unwinding", "ise_full", "cell_holding", "cell_giving"};

    /** The line word of a power status, or null when it is not one. */
    public static String statusWord(int status) {
        // Example: 204 gives offset 4, "fe_burning". Both 199 (offset -1) and 211 (offset 11, the
        // array length) give null.
        int at = status - STATUS_BASE;
        return at >= 0 && at < STATUS_WORDS.length ? STATUS_WORDS[at] : null;
    }

    /** The generic lamp a power status lights; a status that is not a power one passes through. */
    public static int lampStatus(int status) {
        // Making and burning share one lamp, and every "full" status shares another.
        if (status == SE_MAKING || status == FE_BURNING) return 10;
        if (status == ISE_UNWINDING) return 1;
        if (status == CELL_GIVING) return 11;
        if (status == SE_FULL || status == FE_FULL || status == ISE_FULL) return 7;
        // The remaining power statuses (idle, holding) all light lamp 0.
        if (statusWord(status) != null) return 0;
        // A non-power status is returned unchanged, so generic machine statuses keep their own
        // lamps.
        return status;
    }

    public static long sePerTickAt(int grades) {
        // Rates are graded with MachineGrades.speed, and capacities with MachineGrades.store.
        return MachineGrades.speed(sePerTick, grades);
    }

    public static long seStoreAt(int grades) {
        return MachineGrades.store(seStore, grades);
    }

    public static long seGivenAt(int grades) {
        return MachineGrades.speed(seGivenPerSecond, grades);
    }

    /** What was asked for, but no more than is held. Guarded both ways. */
    public static long poured(long bucketMb, long asked) {
        // Example: poured(500, 1000) gives 500, and a negative bucket or ask gives 0.
        return Math.max(0L, Math.min(Math.max(0L, bucketMb), Math.max(0L, asked)));
    }

    public static long seOfQi(long qi, long qiPerSe) {
        return Energies.Rules.spiritualEnergyOf(qi, qiPerSe);
    }

    /** The qi {@link #seOfQi} would have had to be paid for. */
    public static long qiFor(long se, long qiPerSe) {
        return Energies.Rules.qiFor(se, qiPerSe);
    }

    /** Whether a new fuel may be lit: the old one is spent, and the new one is worth
     * something and fits in the room left. */
    public static boolean lights(long carried, long received, long room) {
        // Example: carried 0, received 1600 (one coal), room 2000 gives true. With room 1000 it
        // gives false, and any fuel still carried blocks lighting.
        return carried <= 0L && received > 0L && received <= room;
    }

    /** What one tick makes: the fuel left, capped by the rate and the room. */
    public static long made(long fuelLeft, long perTick, long room) {
        // Example: fuelLeft 5, perTick 10, room 100 gives 5, and any negative argument makes the
        // result 0.
        return Math.max(0L, Math.min(Math.max(0L, fuelLeft),
                Math.min(Math.max(0L, perTick), Math.max(0L, room))));
    }

    public static long burnAt(int grades) {
        return MachineGrades.speed(burnPerTick, grades);
    }

    /** The per-ten rate, which is not graded. */
    public static long fePerTenAt(int grades) {
        // The grades argument is ignored, so graded machines keep the same FE per ten burn ticks.
        return fePerTenBurn;
    }

    public static long feStoreAt(int grades) {
        return MachineGrades.store(feStore, grades);
    }

    public static long feGivenAt(int grades) {
        return MachineGrades.speed(feGivenPerTick, grades);
    }

    /** FE made by {@code burnTicks} at {@code fePerTen}, saturating instead of overflowing. */
    public static long feOfBurn(long burnTicks, long fePerTen) {
        // Negative inputs count as zero, and zero on either side returns 0 early, which also keeps
        // the overflow test below from dividing by zero.
        long b = Math.max(0L, burnTicks);
        long f = Math.max(0L, fePerTen);
        if (f == 0L || b == 0L) return 0L;
        // Guards the whole-tens product, the larger term, by saturating it.
        if (b / BURN_TEN > Long.MAX_VALUE / f) return Long.MAX_VALUE;
        // Whole tens pay in full and the remainder pays pro rata, rounded down. Example: 15 ticks
        // at 20 gives 1*20 + 5*20/10 = 30.
        return b / BURN_TEN * f + b % BURN_TEN * f / BURN_TEN;
    }

    /** Burn ticks spent this tick: the rate, cut back until what it makes fits the room. */
    public static long burned(long fireLeft, long perTick, long room, long fePerTen) {
        // Starts at the smaller of the fire left and the rate.
        long spend = Math.max(0L, Math.min(Math.max(0L, fireLeft), Math.max(0L, perTick)));
        // Each pass cuts a tenth of the spend, at least 1, so the loop always ends. Example:
        // perTick 100, fePerTen 20, room 150 goes 100 (200 FE), 90 (180), 81 (162), then 73, which
        // makes 146 and fits.
        while (spend > 0L && feOfBurn(spend, fePerTen) > Math.max(0L, room)) {
            spend -= Math.max(1L, spend / 10L);
        }
        return Math.max(0L, spend);
    }

    /** Whole seconds the fire still lasts, rounded up. */
    public static long secondsLeft(long fireLeft, long perTick) {
        // A rate of zero or less counts as 1 per tick, which keeps the division defined.
        long rate = Math.max(1L, perTick) * SECOND;
        // Ceiling division. Example: fireLeft 1600, perTick 10 gives rate 200 and 8 seconds, while
        // 1601 gives 9.
        return (Math.max(0L, fireLeft) + rate - 1L) / rate;
    }

    /** SE one immortal spiritual energy unwinds into. */
    public static long sePerIse(long immortalChiPerIse, long qiPerImmortalChi, long qiPerSpiritualEnergy) {
        // One ISE is converted to qi first, and that qi is then converted to SE, both through
        // Energies.Rules.
        return Energies.Rules.spiritualEnergyOf(
                Energies.Rules.qiOfImmortalSpiritualEnergy(1L, immortalChiPerIse, qiPerImmortalChi),
                qiPerSpiritualEnergy);
    }

    public static long isePerTickAt(int grades) {
        return MachineGrades.speed(isePerTick, grades);
    }

    public static long iseStoreAt(int grades) {
        return MachineGrades.store(iseStore, grades);
    }

    public static long iseSeStoreAt(int grades) {
        return MachineGrades.store(iseSeStore, grades);
    }

    public static long iseSeGivenAt(int grades) {
        return MachineGrades.speed(iseSeGivenPerSecond, grades);
    }

    /** ISE unwound this tick: what is held, capped by the rate and by the SE room. */
    public static long unwound(long ise, long perTick, long seRoom, long sePerIse) {
        // sePerIse is floored at 1 so the room division is defined.
        long each = Math.max(1L, sePerIse);
        // Example: ise 50, perTick 10, seRoom 95, sePerIse 20 allows 95/20 = 4 units, so 4 are
        // unwound.
        return Math.max(0L, Math.min(Math.max(0L, ise),
                Math.min(Math.max(0L, perTick), Math.max(0L, seRoom) / each)));
    }

    public static long seOfIse(long ise, long sePerIse) {
        long i = Math.max(0L, ise);
        long each = Math.max(0L, sePerIse);
        // Saturates instead of overflowing, and a zero or negative rate gives 0.
        if (each != 0L && i > Long.MAX_VALUE / each) return Long.MAX_VALUE;
        return i * each;
    }

    public static long cellJoulesAt(int grades) {
        return MachineGrades.store(cellJoules, grades);
    }

    public static long cellFeAt(int grades) {
        return MachineGrades.speed(cellFePerTick, grades);
    }

    /** Joules worth {@code fe}, rounded down. */
    public static long joulesOfFe(long fe, long joulesPerHundredFe) {
        long f = Math.max(0L, fe);
        // The rate is floored at 1. Example: 250 FE at 40 joules per hundred FE gives 250*40/100 =
        // 100 joules.
        long rate = Math.max(1L, joulesPerHundredFe);
        if (f > Long.MAX_VALUE / rate) return Long.MAX_VALUE;
        return f * rate / 100L;
    }

    /** FE worth {@code joules}, rounded down. */
    public static long feOfJoules(long joules, long joulesPerHundredFe) {
        long j = Math.max(0L, joules);
        long rate = Math.max(1L, joulesPerHundredFe);
        // Split into a quotient and a remainder so j*100 is never formed whole. Example: 100
        // joules at rate 40 gives 2*100 + 20*100/40 = 250 FE, the inverse of joulesOfFe.
        return j / rate * 100L + j % rate * 100L / rate;
    }

    /** FE the cell takes: the offer, capped by the rate and the room left. */
    public static long feTaken(long offered, long roomJoules, long perTick, long joulesPerHundredFe) {
        long most = Math.min(Math.max(0L, offered), Math.max(0L, perTick));
        // The room is converted to FE rounding down, so joulesFor of the FE taken never exceeds
        // roomJoules. Example: room 100, rate 40 allows at most 250 FE.
        return Math.max(0L, Math.min(most, feOfJoules(roomJoules, joulesPerHundredFe)));
    }

    /** FE the cell gives: the ask, capped by the rate and what is held. */
    public static long feGiven(long asked, long heldJoules, long perTick, long joulesPerHundredFe) {
        long most = Math.min(Math.max(0L, asked), Math.max(0L, perTick));
        // The held joules cap the FE the same way, so what is given never costs more than is held.
        return Math.max(0L, Math.min(most, feOfJoules(heldJoules, joulesPerHundredFe)));
    }

    /** Joules that must be paid for {@code fe}, rounded up. */
    public static long joulesFor(long fe, long joulesPerHundredFe) {
        long f = Math.max(0L, fe);
        long rate = Math.max(1L, joulesPerHundredFe);
        if (f > Long.MAX_VALUE / rate) return Long.MAX_VALUE;
        // Rounds up, so a part of a joule is charged in full. Example: 3 FE at rate 40 gives (120
        // + 99)/100 = 2 joules.
        return (f * rate + 100L - 1L) / 100L;
    }
}
