/*
 * Values blood essences in SE from their base worth and age, and writes manifest lines that split
 * each essence into a fixed blood make-up plus spirit. Age follows a piecewise curve: between
 * milestones the multiple climbs slowly from the last milestone's value, it jumps at each
 * milestone, and it stays flat past the last one. fraction holds the curve as an exact BigInteger
 * ratio, percentAt and se turn it into whole numbers, and aged applies se to a Worth and rescales
 * its atoms.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Worth of the cultivation mod's blood essences: their manifest lines and how
 * their SE grows with age.
 */
public final class EssenceRules {

    public static final String YEARS_KEY = "BloodAge";

    private EssenceRules() {
    }

    /** The essence item ids, one per growth stage. */
    public static final String[] IDS = {
            "teldavo_cultivation:human_blood_essence",
            "teldavo_cultivation:cultivator_blood_essence",
            "teldavo_cultivation:immortal_blood_essence",
    };

    /** Base worth of each essence, by stage. */
    public static final long[] BASE = {100, 1000, 10000};

    // --- The blood every essence line is made up of. -----------------------

    public static final String BLOOD = "H:64 O:29 C:4 N:1 Na:1 Cl:1";

    public static final long BLOOD_SE = 10;

    // --- Aging ---------------------------------------------------------------

    /** Age milestones and the multiple AT each, in percent of the base. */
    public static final long[] JUMP_YEARS = {100, 1000, 10000};
    public static final long[] JUMP_PERCENT = {150, 300, 1000};

    /** The part of the gap to the next milestone's multiple climbed within a segment, in percent. */
    public static final long CLIMB_PERCENT = 20;

    /** Aged worth is rounded to a multiple of this. */
    public static final long ROUND = 10;

    static final long PERCENT = 100;

    // --- Valuation -----------------------------------------------------------

    /** The essence's kind by item id, or -1. */
    public static int kind(String id) {
        // null and unknown ids give -1; the index found is the growth stage used with BASE.
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean essence(String id) {
        return kind(id) >= 0;
    }

    /**
     * Manifest lines for each essence: its base worth, its blood and the
     * spirit that makes up the rest.
     */
    public static List<String> lines() {
        List<String> out = new ArrayList<>();
        long[] blood = MatterRules.makeUp(BLOOD);
        long bloodAtoms = 0;
        for (long n : blood) {
            bloodAtoms += n;
        }
        for (int i = 0; i < IDS.length && i < BASE.length; i++) {
            // Spirit fills the rest of an atom total of ten per SE of base: with base 100 and B
            // blood atoms, the spirit is 1000 − B.
            long spirit = BASE[i] * 10L - bloodAtoms;
            if (spirit < 0) {
                continue; // the blood alone is worth more than the base
            }
            out.add(IDS[i] + " " + BASE[i]
                    + " H:64 O:29 C:4 N:1 Na:1 Cl:1 Sp:" + spirit + " share:0");
        }
        return out;
    }

    /** The given lines followed by the essence lines. */
    public static String[] withEssences(String[] raw) {
        // Copies raw into a new list, so the given array is left as it was.
        List<String> out = new ArrayList<>(Arrays.asList(raw));
        out.addAll(lines());
        return out.toArray(new String[0]);
    }

    // --- Aging, in milestones ------------------------------------------------

    /**
     * The share of the base an essence holds at the given age, as an exact
     * fraction {top, bottom}.
     */
    static BigInteger[] fraction(long years) {
        // Negative ages count as 0. floor is the multiple reached at the last milestone passed,
        // and from is that milestone's year.
        long at = Math.max(0, years);
        long floor = PERCENT;
        long from = 0;
        for (int i = 0; i < JUMP_YEARS.length; i++) {
            if (at < JUMP_YEARS[i]) {
                // Example: at 50 years, with span 100 and floor 100, top = 100·100·100 + 50·20·50
                // = 1,050,000 over 1,000,000, which is 105%. At 99 years it is 109.9%, and the
                // next segment starts at 150% at 100 years, so each milestone is a jump.
                long span = JUMP_YEARS[i] - from;
                // (floor × 100 × span + (jump % − floor) × CLIMB × (at − from)) / (100² × span)
                BigInteger top = BigInteger.valueOf(floor)
                        .multiply(BigInteger.valueOf(PERCENT))
                        .multiply(BigInteger.valueOf(span))
                        .add(BigInteger.valueOf(JUMP_PERCENT[i] - floor)
                                .multiply(BigInteger.valueOf(CLIMB_PERCENT))
                                .multiply(BigInteger.valueOf(at - from)));
                BigInteger bottom = BigInteger.valueOf(PERCENT).multiply(BigInteger.valueOf(PERCENT))
                        .multiply(BigInteger.valueOf(span));
                return new BigInteger[]{top, bottom};
            }
            floor = JUMP_PERCENT[i];
            from = JUMP_YEARS[i];
        }
        // Past the last milestone the share stays flat at its multiple, 1000%.
        return new BigInteger[]{BigInteger.valueOf(floor), BigInteger.valueOf(PERCENT)};
    }

    /** The highest multiple, in percent of the base. */
    public static long capPercent() {
        return JUMP_PERCENT[JUMP_PERCENT.length - 1];
    }

    /** The curve at the given age, in percent of the base. */
    public static long percentAt(long years) {
        BigInteger[] f = fraction(years);
        // Integer division truncates, so 50 years gives 105.
        return f[0].multiply(BigInteger.valueOf(PERCENT)).divide(f[1]).longValue();
    }

    /**
     * The SE an essence of the given base is worth at the given age, rounded
     * to the nearest multiple of ROUND and capped at the highest multiple of
     * the base.
     */
    public static long se(long base, long years) {
        // A base of zero or below is worth nothing, and negative ages skip aging.
        if (base <= 0) {
            return 0;
        }
        if (years < 0) {
            return base; // no age: the base as it is
        }
        BigInteger[] f = fraction(years);
        BigInteger top = BigInteger.valueOf(base).multiply(f[0]);
        BigInteger bottom = f[1].multiply(BigInteger.valueOf(ROUND));
        // Nearest whole number of ROUNDs, halves up; capped at the highest
        // multiple of the base.
        BigInteger rounds = top.shiftLeft(1).add(bottom).divide(bottom.shiftLeft(1));
        BigInteger cap = BigInteger.valueOf(base)
                .multiply(BigInteger.valueOf(capPercent())).divide(BigInteger.valueOf(PERCENT));
        // Example: base 100 at 50 years has top 105,000,000 and bottom 10,000,000, so rounds =
        // (210M + 10M) / 20M = 11, giving 110 SE. The cap is 100 × 1000 / 100 = 1000, and the
        // result never exceeds 100000000000000.
        return rounds.multiply(BigInteger.valueOf(ROUND)).min(cap)
                .min(BigInteger.valueOf(100000000000000L)).longValue();
    }

    /**
     * The kind carrying the worth of its age, with its atoms rescaled to
     * match.
     */
    public static MatterRules.Worth aged(MatterRules.Worth kind, long years) {
        if (kind == null || years < 0) {
            return kind;
        }
        // An unchanged worth returns the same kind object.
        long se = se(kind.se(), years);
        if (se == kind.se()) {
            return kind;
        }
        // Atom counts are rescaled from the old SE to the new, and the kind's share is carried
        // over unchanged.
        long[] atoms = MatterRules.scaled(MatterRules.decompiled(kind), kind.se(), se);
        return MatterRules.Worth.exact(se, atoms, kind.share);
    }
}
