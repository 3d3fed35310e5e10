/*
 * Pure arithmetic and choices for the spiritual vein well, with no world access, so callers pass
 * in every amount. The tier helpers wrap and clamp indexes into TIERS. The offer and payment
 * helpers bound how much qi is taken and what spiritual energy it costs. The status helpers map
 * what was fed to the codes shown, which feeding() and onStones() must read back in step.
 */
package com.teldavo.blacktech.content;

/**
 * The spiritual vein well's decisions, with nothing reached or taken: tiers, offers, payment and the status it shows.
 */
public final class VeinRules {

    private VeinRules() {}

    /** What the tiers are called, lowest first. */
    public static final String[] TIERS = {"low", "mid", "high", "supreme", "immortal"};

    /** The tier a well starts out on: the lowest. */
    public static final int DEFAULT_TIER = 0;

    /** A well's store. */
    public static final long STORE = 100_000L;

    /** Ticks in a second, and the hundredths rates are kept in. */
    public static final int SECOND = 20;
    public static final long HUNDREDTHS = 100L;

    // --- choosing what to dig -------------------------------------------------------------------------

    /** Clamped to a known tier; anything else is the default. */
    public static int tier(int index) {
        // Both -1 and 5 fall to tier 0.
        return index >= 0 && index < TIERS.length ? index : DEFAULT_TIER;
    }

    /** The next tier up, wrapping. */
    public static int nextTier(int index) {
        // From the top tier it wraps: nextTier(4) is (4 + 1) % 5 = 0.
        return (tier(index) + 1) % TIERS.length;
    }

    /** Clamped to the highest tier that is reachable as well. */
    public static int capped(int index, int reachable) {
        // reachable is first forced into 0..4, so a negative value still leaves tier 0.
        int top = Math.max(0, Math.min(TIERS.length - 1, reachable));
        // capped(3, 1) gives 1.
        return Math.min(tier(index), top);
    }

    /** The next tier up the reachable ones allow, wrapping to the bottom rather than to one that is not there. */
    public static int nextTier(int index, int reachable) {
        int top = Math.max(0, Math.min(TIERS.length - 1, reachable));
        // With reachable 2 the cycle runs 0, 1, 2, 0: nextTier(2, 2) is (2 + 1) % 3 = 0. A tier
        // above the reach is first pulled down to it.
        return (capped(index, top) + 1) % (top + 1);
    }

    // --- the offer ------------------------------------------------------------------------------------

    /** What a tier's veins supply, or 0 when none is listed for it. */
    public static long supplyOf(long[] available, int tier) {
        // A null array, an unlisted tier or a negative entry all supply 0.
        return available != null && tier >= 0 && tier < available.length ? Math.max(0, available[tier]) : 0;
    }

    /** The largest supply of any tier. */
    public static long strongest(long[] available) {
        long most = 0;
        if (available == null) return most;
        // Starts at 0, so negative entries never make the result negative and an empty array gives
        // 0.
        for (long amount : available) most = Math.max(most, amount);
        return most;
    }

    /**
     * What the well offers: the tier's supply, capped by the strongest supply, by the qi the spiritual energy in hand can pay for,
     * and by what is missing.
     */
    public static long offer(long tierSupply, long strongestSupply, long spiritualEnergy, long qiPerSpiritualEnergy,
            long missing) {
        // Negatives count as 0 at every step, so the offer is never below 0. Supply 500, strongest
        // 300, affordable 200 and missing 1000 give 200.
        long reachable = Math.min(Math.max(0, tierSupply), Math.max(0, strongestSupply));
        long affordable = Energies.Rules.qiFor(Math.max(0, spiritualEnergy), qiPerSpiritualEnergy);
        return Math.max(0, Math.min(reachable, Math.min(affordable, Math.max(0, missing))));
    }

    /** The spiritual energy the qi taken costs. Rounded up: a fee is never taken short. */
    public static long paid(long qiTaken, long qiPerSpiritualEnergy) {
        long rate = Energies.Rules.rate(qiPerSpiritualEnergy);
        // Ceiling division. At a rate of 10, 25 qi costs 25 / 10 = 2, plus 1 for the remainder,
        // making 3.
        return Math.max(0, qiTaken) / rate + (Math.max(0, qiTaken) % rate == 0 ? 0 : 1);
    }

    // --- what it pays the machine ---------------------------------------------------------------------

    /** Whether a stone is worth more than the whole store. */
    public static boolean neverFits(long worth, long capacity) {
        // A negative capacity counts as 0, so any positive worth never fits it.
        return worth > Math.max(0, capacity);
    }

    /**
     * Takes one only when it could be stored entirely.
     *
     * <p>A value that overflows the store is refused here, not merely clamped.
     */
    public static boolean takesStone(long worth, long stored, long capacity) {
        // Both must hold: the stone fits the empty store at all, and the room left now takes its
        // whole worth.
        return !neverFits(worth, capacity) && MachineRules.takesStone(worth, MachineRules.room(stored, capacity));
    }

    /** The part of what was paid that the stones' energy covers. */
    public static long fromStones(long stoneEnergy, long paid) {
        // Clamped into 0..paid, so stones holding 700 against a payment of 500 cover 500.
        return Math.max(0, Math.min(Math.max(0, stoneEnergy), Math.max(0, paid)));
    }

    /** A payment per second, as hundredths per tick. */
    public static long perTickHundredths(long perSecond) {
        // 30 per second becomes 30 * 100 / 20 = 150 hundredths per tick. Integer division drops
        // any smaller remainder.
        return Math.max(0, perSecond) * HUNDREDTHS / SECOND;
    }

    // --- naming the amounts ---------------------------------------------------------------------------

    /** Hundredths written as a decimal with two places. */
    public static String decimal(long scaled) {
        long value = Math.max(0, scaled);
        // Comma-grouped in the root locale, so the text is the same on every machine: 123456 reads
        // 1,234.56, and a negative shows as 0.00.
        return String.format(java.util.Locale.ROOT, "%,d.%02d", value / HUNDREDTHS, value % HUNDREDTHS);
    }

    // --- ties -----------------------------------------------------------------------------------------

    /**
     * Whether a candidate goes before the best so far: only one still missing something, the lowest current first, and
     * among equals the one missing most.
     */
    public static boolean before(long current, long missing, boolean anyYet, long bestCurrent, long bestMissing) {
        // A candidate missing nothing never wins, even as the first.
        if (missing <= 0) return false;
        if (!anyYet) return true;
        // The lowest current wins. Only on a tie does missing more win, and a full tie keeps the
        // earlier best.
        if (current != bestCurrent) return current < bestCurrent;
        return missing > bestMissing;
    }

    // --- good neighbours -------------------------------------------------------------------------------

    /** In reach: the radius, squared. */
    public static boolean within(double distanceSquared, int radius) {
        // Multiplied as a double, so a large radius cannot overflow int.
        return distanceSquared <= (double) radius * radius;
    }

    // --- the machines' answers ------------------------------------------------------------------------

    public static final int FED_NOTHING = 0;
    public static final int FED_ALCHEMY = 1;
    public static final int FED_REFINING = 2;
    public static final int FED_PLATE = 3;

    public static final int VEIN_NEAR = 4;

    public static final int ALL_FULL = 5;

    public static final int NO_SE = 6;

    /** The status shown for what was fed. */
    public static int status(int fed) {
        return status(fed, false);
    }

    /** {@code onStones}: the feeding is paid for by stones. */
    public static int status(int fed, boolean onStones) {
        // Each fed kind has one code when paid from stones and another otherwise, and FED_NOTHING
        // or any unknown value gives 42. feeding() and onStones() test for these same numbers, so
        // any change here must be made there too.
        return switch (fed) {
            case FED_ALCHEMY -> onStones ? 45 : 38;
            case FED_REFINING -> onStones ? 46 : 39;
            case FED_PLATE -> onStones ? 47 : 40;
            case VEIN_NEAR -> 41;
            case ALL_FULL -> 43;
            case NO_SE -> 44;
            default -> 42;
        };
    }

    /** A stone that will never fit is shown over any other status. */
    public static int shown(int status, boolean stoneNeverFits) {
        // 48 replaces whatever status was worked out.
        return stoneNeverFits ? 48 : status;
    }

    /** Whether the status is one of the feeding ones, paid for by stones or not. */
    public static boolean feeding(int status) {
        // Accepts the three feeding codes not paid by stones, plus the stone ones.
        return status == 38 || status == 39 || status == 40 || onStones(status);
    }

    /** Whether the status is a feeding paid for by stones. */
    public static boolean onStones(int status) {
        return status == 45 || status == 46 || status == 47;
    }
}
