/*
 * Holds the mod's energy exchange rates and the integer arithmetic that converts between qi,
 * Immortal Chi, spiritual energy, Forge Energy (FE), ise and Immortal Spirit Stones. Rules does
 * the arithmetic on rates passed in as arguments. The outer static methods read the live volatile
 * rates and forward them to Rules, or to PowerRules. Every conversion clamps negative amounts to
 * zero and non-positive rates to one. Multiplying conversions saturate at Long.MAX_VALUE, and
 * dividing ones round down.
 */
package com.teldavo.blacktech.content;

public final class Energies
{
    /** 1 immortal chi = 1000 qi */
    public static final long DEFAULT_QI_PER_IMMORTAL_CHI = 1000L;

    /** 1 spiritual energy = N qi. */
    public static final long DEFAULT_QI_PER_SPIRITUAL_ENERGY = 1L;

    /** 1 spiritual energy = 100 FE. */
    public static final long DEFAULT_FORGE_ENERGY_PER_SPIRITUAL_ENERGY = 100L;

    /** 2000 FE = 1 condensed spiritual energy */
    public static final long DEFAULT_FORGE_ENERGY_TO_CONDENSE_ONE = 2000L;

    /** N immortal chi = 1 ise */
    public static final long DEFAULT_IMMORTAL_CHI_PER_ISE = 1L;

    /** 100,000 ise = 1 immortal spirit stone */
    public static final long DEFAULT_ISE_PER_IMMORTAL_STONE = 100000L;

    /** 100 FE = 250 J */
    public static final long DEFAULT_JOULES_PER_HUNDRED_FE = 250L;

    public static final long HUNDRED_FE = 100L;

    private Energies()
    {
    }

    /**
     * The live rates start at the defaults and go back to them only through reset. Each one is
     * volatile on its own, so a caller that reads several of them, such as describe or sePerIse,
     * can see a mix of old and new values if another thread writes between the reads.
     */
    public static volatile long qiPerImmortalChi = DEFAULT_QI_PER_IMMORTAL_CHI;
    public static volatile long qiPerSpiritualEnergy = DEFAULT_QI_PER_SPIRITUAL_ENERGY;
    public static volatile long forgeEnergyPerSpiritualEnergy = DEFAULT_FORGE_ENERGY_PER_SPIRITUAL_ENERGY;
    public static volatile long forgeEnergyToCondenseOne = DEFAULT_FORGE_ENERGY_TO_CONDENSE_ONE;
    public static volatile long immortalChiPerIse = DEFAULT_IMMORTAL_CHI_PER_ISE;
    public static volatile long isePerImmortalStone = DEFAULT_ISE_PER_IMMORTAL_STONE;
    public static volatile long joulesPerHundredFe = DEFAULT_JOULES_PER_HUNDRED_FE;

    public static void reset()
    {
        qiPerImmortalChi = DEFAULT_QI_PER_IMMORTAL_CHI;
        qiPerSpiritualEnergy = DEFAULT_QI_PER_SPIRITUAL_ENERGY;
        forgeEnergyPerSpiritualEnergy = DEFAULT_FORGE_ENERGY_PER_SPIRITUAL_ENERGY;
        forgeEnergyToCondenseOne = DEFAULT_FORGE_ENERGY_TO_CONDENSE_ONE;
        immortalChiPerIse = DEFAULT_IMMORTAL_CHI_PER_ISE;
        isePerImmortalStone = DEFAULT_ISE_PER_IMMORTAL_STONE;
        joulesPerHundredFe = DEFAULT_JOULES_PER_HUNDRED_FE;
    }

    public static String describe()
    {
        // Summary text follows the current rates.
        return  "1 Immortal Chi = " + qiPerImmortalChi + " qi, " +
                qiPerSpiritualEnergy + " qi = 1 SE, " +
                "1 SE = " + forgeEnergyPerSpiritualEnergy + " FE, " +
                forgeEnergyToCondenseOne + " FE = 1 SE, " +
                immortalChiPerIse + " Immortal Chi = 1 ISE, " +
                isePerImmortalStone + " ISE = 1 Immortal Spirit Stone";
    }

    // Exchange-rate arithmetic under rates passed in, independent of the live rates above.
    public static final class Rules
    {
        private Rules()
        {
        }

        /** A non-positive rate would divide by zero or invert the conversion; treat it as the identity. */
        public static long rate(long raw)
        {
            // rate(0) and rate(-5) both give 1, so every division below has a divisor of at least
            // one and every product keeps its sign.
            return Math.max(1L, raw);
        }

        /** Multiplies, saturating at Long.MAX_VALUE on overflow. */
        private static long product(long a, long b)
        {
            try {
                // Callers pass only non-negative values, so the only overflow is positive. For
                // example, 10^16 immortal chi at 1000 qi each overflows and becomes Long.MAX_VALUE
                // rather than wrapping negative.
                return Math.multiplyExact(a, b);
            } catch (ArithmeticException tooMuch) {
                return Long.MAX_VALUE;
            }
        }

        public static long qiOf(long immortalChi, long qiPerImmortalChi)
        {
            return product(Math.max(0L, immortalChi), rate(qiPerImmortalChi));
        }

        public static long immortalChiOf(long qi, long qiPerImmortalChi)
        {
            // Integer division on a non-negative value rounds down. For example, 2500 qi at 1000
            // per chi gives 2, and the remaining 500 qi is dropped.
            return Math.max(0L, qi) / rate(qiPerImmortalChi);
        }

        public static long spiritualEnergyOf(long qi, long qiPerSpiritualEnergy)
        {
            return Math.max(0L, qi) / rate(qiPerSpiritualEnergy);
        }

        public static long qiFor(long spiritualEnergy, long qiPerSpiritualEnergy)
        {
            return product(Math.max(0L, spiritualEnergy), rate(qiPerSpiritualEnergy));
        }

        public static long forgeEnergyOf(long spiritualEnergy, long forgeEnergyPerSpiritualEnergy)
        {
            return product(Math.max(0L, spiritualEnergy), rate(forgeEnergyPerSpiritualEnergy));
        }

        public static long condensed(long forgeEnergy, long forgeEnergyToCondenseOne)
        {
            // Paired with leftOver, so that condensed * rate + leftOver equals the clamped input.
            // For example, 4500 FE at 2000 gives 2 condensed and 500 left over.
            return Math.max(0L, forgeEnergy) / rate(forgeEnergyToCondenseOne);
        }

        public static long leftOver(long forgeEnergy, long forgeEnergyToCondenseOne)
        {
            return Math.max(0L, forgeEnergy) % rate(forgeEnergyToCondenseOne);
        }

        public static double roundTrip(long forgeEnergyPerSpiritualEnergy, long forgeEnergyToCondenseOne)
        {
            // Both rates are widened before the division, so the result keeps its fraction. With
            // the defaults, 100 / 2000 gives 0.05 rather than 0.
            return (double) rate(forgeEnergyPerSpiritualEnergy) / rate(forgeEnergyToCondenseOne);
        }

        /**
         * Returns shippedNow when no batch was taken and held still equals shippedBefore;
         * otherwise returns held unchanged.
         */
        public static long condenseOneTaken(int batchesTaken, long held, long shippedBefore, long shippedNow)
        {
            // For example, 0 batches taken, held 5, shippedBefore 5 and shippedNow 7 gives 7. If
            // held were 6, or any batch had been taken, it would stay at the held value.
            return batchesTaken < 1 && held == shippedBefore ? shippedNow : held;
        }

        public static long immortalSpiritualEnergyOf(long immortalChi, long immortalChiPerIse)
        {
            return Math.max(0L, immortalChi) / rate(immortalChiPerIse);
        }

        public static long immortalChiFor(long immortalSpiritualEnergy, long immortalChiPerIse)
        {
            return product(Math.max(0L, immortalSpiritualEnergy), rate(immortalChiPerIse));
        }

        public static long qiOfImmortalSpiritualEnergy(long immortalSpiritualEnergy, long immortalChiPerIse, long qiPerImmortalChi)
        {
            // Chains two saturating products. With the defaults, 3 ise becomes 3 chi and then 3000
            // qi. Once the inner step reaches Long.MAX_VALUE, the outer step stays at
            // Long.MAX_VALUE.
            return qiOf(immortalChiFor(immortalSpiritualEnergy, immortalChiPerIse), qiPerImmortalChi);
        }

        public static long immortalStonesOf(long immortalSpiritualEnergy, long isePerImmortalStone)
        {
            return Math.max(0L, immortalSpiritualEnergy) / rate(isePerImmortalStone);
        }

        public static long immortalSpiritualEnergyFor(long immortalStones, long isePerImmortalStone)
        {
            return product(Math.max(0L, immortalStones), rate(isePerImmortalStone));
        }

        public static long towardNextStone(long immortalSpiritualEnergy, long isePerImmortalStone)
        {
            // The remainder after whole stones. For example, 250000 ise at 100000 per stone gives
            // 50000 toward the next stone, while immortalStonesOf gives 2.
            return Math.max(0L, immortalSpiritualEnergy) % rate(isePerImmortalStone);
        }
    }

    /** Convert Immortal Chi to qi. */
    public static long qiOf(long immortalChi)
    {
        // Each forwarding method reads its live rate once per call and hands it to Rules, so a
        // rate change takes effect on the next call.
        return Rules.qiOf(immortalChi, qiPerImmortalChi);
    }

    /** How many spiritual energy units can we produce with this qi? */
    public static long spiritualEnergyOf(long qi)
    {
        return Rules.spiritualEnergyOf(qi, qiPerSpiritualEnergy);
    }

    /** Convert spiritual energy to Forge Energy. */
    public static long forgeEnergyOf(long spiritualEnergy)
    {
        return Rules.forgeEnergyOf(spiritualEnergy, forgeEnergyPerSpiritualEnergy);
    }

    /** How many condensed units can we produce from this much FE? */
    public static long condensed(long forgeEnergy)
    {
        return Rules.condensed(forgeEnergy, forgeEnergyToCondenseOne);
    }

    /**
     * Convert Immortal Chi to Immortal Spiritual Energy (ise).
     */
    public static long immortalSpiritualEnergyOf(long immortalChi)
    {
        return Rules.immortalSpiritualEnergyOf(immortalChi, immortalChiPerIse);
    }

    /**
     * Convert ise to Immortal Spirit Stones. Returns floor.
     */
    public static long immortalStonesOf(long immortalSpiritualEnergy)
    {
        return Rules.immortalStonesOf(immortalSpiritualEnergy, isePerImmortalStone);
    }

    /** How many SE one ise is worth, under the current rates. */
    public static long sePerIse()
    {
        // Passes three separately read live rates, so the result can mix old and new values during
        // a concurrent rate change.
        return PowerRules.sePerIse(immortalChiPerIse, qiPerImmortalChi, qiPerSpiritualEnergy);
    }

    /** Joules for an FE amount, under the current rate. */
    public static long joulesOfFe(long forgeEnergy)
    {
        return PowerRules.joulesOfFe(forgeEnergy, joulesPerHundredFe);
    }
}
