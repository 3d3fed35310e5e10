/*
 * Keeps the per-casing fluid arithmetic of a tank as side-effect-free array functions. fill
 * spreads an offer from index 0 upward, drain takes from the last index downward, and retain
 * reuses fill to report what was left over. sum totals with saturation. Callers pass parallel
 * arrays of amounts and capacities and get fresh arrays back, never the ones they passed in.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * The arithmetic of a dynamic tank, as pure functions over what each casing holds.
 *
 * <p>Filling starts at the first casing and draining at the last, so the fluid always sits in
 * the first casings of the row.
 */
public final class TankRules {

    private TankRules() {}

    /** The two kinds a tank can be built of. */
    public static final int LIQUID = 0;
    public static final int GAS = 1;

    /** Every kind there is. */
    public static final List<String> KINDS = List.of("dynamic_tank", "gas_tank");

    /** What one casing holds, however many stand side by side. */
    public static final long BLOCK_CAPACITY = 100_000L;

    /** The flow through one outlet. */
    public static final long OUTLET_FLOW = 1_000L;

    /** How many casings one walk of a tank reaches at most. */
    public static final int JOIN_REACH = 1000;

    /** What the casings hold between them, topping out rather than wrapping around. */
    public static long sum(long[] shares) {
        long total = 0;
        if (shares == null) {
            return 0;
        }
        for (long share : shares) {
            long add = Math.max(0, share);
            // This is a saturating add: with total at Long.MAX_VALUE - 5 and add 10, the test is
            // true, so total stays at Long.MAX_VALUE instead of turning negative. Negative shares
            // count as zero.
            total = total > Long.MAX_VALUE - add ? Long.MAX_VALUE : total + add;
        }
        return total;
    }

    /**
     * Takes what is offered, first casing first, and says how much each then holds.
     *
     * @param shares the fluid each casing already holds
     * @param capacities what each casing can hold, in the same order
     */
    public static long[] fill(long[] shares, long[] capacities, long offered) {
        long[] out = shares.clone();
        long left = Math.max(0, offered);
        // capacities must be at least as long as shares. Example: shares [100000, 40000, 0], all
        // capacities 100000, offer 70000. Casing 0 has no room, casing 1 takes 60000 and casing 2
        // takes 10000, giving [100000, 100000, 10000]. Casings after the offer runs out keep their
        // values as passed.
        for (int i = 0; i < out.length && left > 0; i++) {
            long room = Math.max(0, capacities[i] - Math.max(0, out[i]));
            long put = Math.min(room, left);
            out[i] = Math.max(0, out[i]) + put;
            left -= put;
        }
        return out;
    }

    /** Gives up what is asked, last casing first. */
    public static long[] drain(long[] shares, long asked) {
        long[] out = shares.clone();
        long left = Math.max(0, asked);
        // Example: shares [100000, 30000], asked 50000. Casing 1 gives 30000, then casing 0 gives
        // 20000, giving [80000, 0].
        for (int i = out.length - 1; i >= 0 && left > 0; i--) {
            long take = Math.min(Math.max(0, out[i]), left);
            out[i] = Math.max(0, out[i]) - take;
            left -= take;
        }
        return out;
    }

    /** What the remaining casings hold afterwards, and what did not fit into them. */
    public record Retained(long[] rest, long kept) {}

    /**
     * Pours {@code share} into the remaining casings, first casing first, and says how much of
     * it did not fit.
     *
     * @param restShares what the remaining casings hold
     * @param restCapacities their capacities, in the same order
     */
    public static Retained retain(long share, long[] restShares, long[] restCapacities) {
        long[] after = fill(restShares, restCapacities, share);
        // kept is the part of share that found no room. A share of 150000 poured into one empty
        // casing of capacity 100000 moves 100000, so kept is 50000.
        long moved = sum(after) - sum(restShares);
        return new Retained(after, Math.max(0, share) - moved);
    }
}
