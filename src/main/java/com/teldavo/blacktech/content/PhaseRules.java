/*
 * Holds the gas and liquid pairs and the pure per-tick arithmetic for both directions of change.
 * PAIRS is built once from a fixed oxygen entry plus every matching liquid substance, and the pair
 * index used by callers is a position in that list. liquefy and boil each take the current amounts
 * and return a Phased record, leaving the caller to apply it. takes decides whether a machine in a
 * given state accepts a pair.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gas and liquid pairs, and the per-tick arithmetic of changing one into
 * the other.
 *
 * <h3>Expansion</h3>
 * Each pair carries an integer expansion factor: how many units of gas
 * make one unit of liquid. Condensing takes that many gas units for one
 * liquid unit; boiling turns one liquid unit back into that many gas
 * units. The factor is also the work one step of the change costs.
 */
public final class PhaseRules {
    private PhaseRules() {}

    /** The molar volume of a gas, in millilitres per mole. */
    public static final long MOLAR_VOLUME_MILLILITRES = 24_055L;

    /** A liquid is its gas's name with this in front of it. */
    public static final String LIQUID_WORD = "liquid_";

    public record Pair(String gas, String liquid, long expansion) {}

    /** Oxygen first, then every liquid substance named after its gas. */
    public static final List<Pair> PAIRS = pairs();

    private static List<Pair> pairs() {
        List<Pair> out = new ArrayList<>();
        // Oxygen's factor is fixed at 861 and always sits at index 0. The rest follow in
        // SubstanceRules.ALL order.
        out.add(new Pair("oxygen", LIQUID_WORD + "oxygen", 861L));
        for (SubstanceRules.Substance substance : SubstanceRules.ALL) {
            // Only substances with kind() 1 whose names start with LIQUID_WORD become pairs. The
            // gas name is the remainder after that prefix.
            if (substance.kind() == 1 && substance.name().startsWith(LIQUID_WORD)) {
                String gas = substance.name().substring(LIQUID_WORD.length());
                out.add(new Pair(gas, substance.name(), expansion(substance.density(), GasRules.molarMass(gas))));
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Liquid density times the molar volume in litres, over the molar
     * mass, rounded. Floored at 1, and 1 when either input is not positive.
     */
    public static long expansion(long liquidDensity, double molarMass) {
        // 24.055 is MOLAR_VOLUME_MILLILITRES in litres. For example, a density of 1000 and a molar
        // mass of 28 gives 1000 × 24.055 / 28 ≈ 859.1, which rounds to 859.
        if (liquidDensity <= 0 || molarMass <= 0) return 1L;
        return Math.max(1L, Math.round(liquidDensity * 24.055 / molarMass));
    }

    public static int ofGas(String gas) {
        // A linear scan that returns the first match. A duplicated name always resolves to its
        // earlier index.
        for (int i = 0; i < PAIRS.size(); i++) if (PAIRS.get(i).gas().equals(gas)) return i;
        return -1;
    }

    public static int ofLiquid(String liquid) {
        for (int i = 0; i < PAIRS.size(); i++) if (PAIRS.get(i).liquid().equals(liquid)) return i;
        return -1;
    }

    public static Pair pair(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return index >= 0 && index < PAIRS.size() ? PAIRS.get(index) : null;
    }

    /**
     * One tick of a phase change: what was taken, what was made, the
     * energy charged, and the work left in the accumulator.
     * <p>
     * The accumulator does not reset when a step completes; the remainder
     * carries to the next tick.
     */
    public record Phased(long taken, long made, long fe, long work) {}

    /**
     * Condense. Each step takes {@code expansion} gas units and makes one
     * liquid unit. Charges {@code cost} when it runs at all.
     */
    public static Phased liquefy(long gas, long work, long room, long fe, long rate, long cost, long expansion) {
        long gamma = Math.max(1L, expansion);
        long accumulator = Math.max(0L, work);
        // The gate needs a full step of gas, one unit of room, enough energy and a positive rate.
        // When it fails, nothing is charged and the accumulator is kept.
        if (gas < gamma || room < 1L || fe < cost || rate <= 0) return new Phased(0, 0, 0, accumulator);
        // The cap at gamma + rate stops stored work growing while steps are blocked. For example,
        // with gamma 861 and rate 100, nine charged ticks reach 900, one step takes 861 gas, makes
        // 1 liquid and leaves 39.
        accumulator = Math.min(accumulator + rate, gamma + rate);
        long taken = 0L, made = 0L;
        // The loop can run more than once when rate exceeds gamma. It stops at whichever runs out
        // first: work, gas or room.
        while (accumulator >= gamma && gas - taken >= gamma && made < room) {
            taken += gamma;
            accumulator -= gamma;
            made++;
        }
        return new Phased(taken, made, cost, accumulator);
    }

    /**
     * Boil. Each step takes one liquid unit and makes {@code expansion}
     * gas units. Charges {@code cost} when it runs at all.
     */
    public static Phased boil(long liquid, long work, long room, long fe, long rate, long cost, long expansion) {
        long gamma = Math.max(1L, expansion);
        long accumulator = Math.max(0L, work);
        // Boiling needs only one liquid unit, but a full gamma of room.
        if (liquid < 1L || room < gamma || fe < cost || rate <= 0) return new Phased(0, 0, 0, accumulator);
        accumulator = Math.min(accumulator + rate, gamma + rate);
        long taken = 0L, made = 0L;
        // Each step turns one liquid unit into gamma gas units. For example, gamma 861 with 2,000
        // room allows at most 2 steps.
        while (accumulator >= gamma && liquid - taken >= 1L && room - made >= gamma) {
            taken++;
            accumulator -= gamma;
            made += gamma;
        }
        return new Phased(taken, made, cost, accumulator);
    }

    /**
     * The machine holds one pair at a time: an empty machine takes any
     * pair, a loaded one takes only its own.
     */
    public static boolean takes(int holding, long held, long otherHeld, int offered) {
        // An offer that names no pair is always refused.
        if (offered < 0) return false;
        if (held <= 0 && otherHeld <= 0) return true;
        return holding == offered;
    }
}
