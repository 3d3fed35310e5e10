/*
 * Pure arithmetic and constants for compression tiers: tier bounds and clamping, per-tier counts
 * and worth, what pressing makes and what unpacking yields. It also gives the compressibility
 * verdict from item facts already read, the numeral marks, and the split of large counts into a
 * scale word, whole part and tenths. The stack readers and tooltips call these, so they all reckon
 * the same way.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.Locale;

/**
 * The arithmetic of compression, kept in one place. Each tier holds {@link #PER_TIER} of the tier
 * below it, so a tier-{@code t} cell holds {@code PER_TIER^t} of the item it was pressed from.
 * Also lists which items may be compressed and how large counts are worded.
 */
public final class CompressRules {
    private CompressRules() {
    }

    /** The lowest tier. */
    public static final int FIRST_TIER = 1;
    /** The highest tier. */
    public static final int TOP_TIER = 10;
    /** How many of the tier below one tier holds. */
    public static final int PER_TIER = 37;

    /**
     * Out-of-range tiers snap to the nearest bound: 0 becomes 1, and 12 becomes 10.
     */
    public static int clampTier(int tier) {
        return Math.max(FIRST_TIER, Math.min(TOP_TIER, tier));
    }

    public static boolean isTier(int tier) {
        return tier >= FIRST_TIER && tier <= TOP_TIER;
    }

    /** How many base items one {@code tier} cell holds — {@code PER_TIER^tier}, exact. */
    public static long heldIn(int tier) {
        long held = 1;
        // The tier is clamped first, so tier 0 still gives 37 and tier 2 gives 37 * 37 = 1369. The
        // top case, 37^10, about 4.8e15, fits in a long.
        for (int i = 0; i < clampTier(tier); i++) held *= PER_TIER;
        return held;
    }

    /** How many of the tier below a {@code tier} cell unpacks into; {@code 0} when it is not a tier. */
    public static int fromBelow(int tier) {
        return isTier(tier) ? PER_TIER : 0;
    }

    /**
     * The tier made by pressing items of {@code tier}: raw items make the first tier, each tier makes
     * the next, and the top tier makes nothing ({@code 0}).
     */
    public static int made(int tier) {
        // Zero and negative tiers stand for raw items, so they make tier 1. Tier 9 makes 10, and
        // tier 10 or anything above makes 0.
        if (tier <= 0) return FIRST_TIER;
        return isTier(tier) && tier < TOP_TIER ? tier + 1 : 0;
    }

    /** The tier a {@code tier} cell unpacks into, {@code 0} meaning the raw item; {@code -1} when it was never a cell. */
    public static int unpackedTier(int tier) {
        // Tier 1 unpacks to 0, the raw item. Tier 0 or 11 gives -1.
        return isTier(tier) ? tier - 1 : -1;
    }

    /** The cost of pressing a cell of {@code tier}; {@code 0} when it is not a tier. */
    public static long cost(int tier) {
        return isTier(tier) ? DenseRules.pressCost(tier) : 0;
    }

    /** Whether a {@code grade} press can make cells of {@code tier}. */
    public static boolean presses(int grade, int tier) {
        // Besides being a valid tier, it must not exceed the top tier DenseRules allows at this
        // grade.
        return isTier(tier) && tier <= DenseRules.topTierAt(grade);
    }

    /** The worth of one {@code tier} cell, given the worth of one item pressed into it. */
    public static BigInteger worth(BigInteger pressed, int tier) {
        // A null, zero or negative worth gives zero. BigInteger keeps 37^10 times any worth exact.
        if (pressed == null || pressed.signum() <= 0) return BigInteger.ZERO;
        return pressed.multiply(BigInteger.valueOf(PER_TIER).pow(clampTier(tier)));
    }

    // =====================================================================================================================
    //  What is allowed in
    // =====================================================================================================================
    //
    // An item is compressible when it stacks, holds no store, has no dense-pressing ladder of its own,
    // is not already compressed and is not vetoed — and is then either a full cube or tagged.

    /** Whether an item with these properties may be compressed. */
    public static boolean compressible(boolean fullCube, boolean tagged, boolean hasStore, boolean stacks,
            boolean ownLadder, boolean compressed, boolean barred) {
        // All five exclusions must hold before shape or tags count. A stackable, untagged item
        // that is not a cube is still refused.
        if (!hasStore && stacks && !ownLadder && !compressed && !barred) {
            return fullCube || tagged;
        }
        return false;
    }

    /** Tags whose items may be compressed even when they are not full cubes. */
    public static final String[] TAGS = {"forge:ingots","forge:ores","forge:raw_materials","forge:chunks"};

    /** The permission: anything tagged this presses, cube or not. */
    public static final String COMPRESSIBLE_TAG = "compressible";

    /** The veto: anything tagged this is never pressed, tag or no. */
    public static final String NEVER_TAG = "never_compressed";

    /** NBT keys under which an item keeps what it carries — a presence test, not a registry lookup. */
    public static final String[] STORE_KEYS = {"BlockEntityTag","Items","Inventory"};

    // =====================================================================================================================
    //  How a cell is named
    // =====================================================================================================================

    /** The marks a cell bears, lowest first. */
    private static final String[] NUMERALS = {"I","II","III","IV","V","VI","VII","VIII","IX","X"};

    /** The numeral of {@code tier}, clamped to the valid tiers. */
    public static String mark(int tier) {
        return NUMERALS[clampTier(tier) - 1];
    }

    // =====================================================================================================================
    //  How a number is read out loud
    // =====================================================================================================================

    /** The named scales, in steps of a thousand, climbing from a million. */
    public static final String[] SCALE_WORDS = {"million","billion","trillion","quadrillion","quintillion"};

    /** The factor between neighbouring scale words. */
    public static final long SCALE_STEP = 1_000L;

    /** Below this there is nothing to abbreviate — the whole count is shown on its own. */
    public static final long WHOLE_BELOW = SCALE_STEP * 1_000L;

    public static final String UNPACKED = "unpacked", NOTHING = "nothing";

    /**
     * The named reading as {scale word index, whole part, tenths}; a scale of {@code -1} means the
     * count is too small for one and is best shown whole.
     */
    public static long[] shortScale(long count) {
        // Counts under 1,000,000 are shown whole, and negative counts are shown as 0.
        if (count < WHOLE_BELOW) return new long[]{-1, Math.max(0L, count), 0L};
        int ceiling = SCALE_WORDS.length - 1;
        int scale = 0;
        long unit = WHOLE_BELOW;
        // Climb while the next word still has a whole part — 9,400,000 is 9.4 million. Capped at the
        // last word.
        while (scale < ceiling && count / unit >= SCALE_STEP) {
            unit *= SCALE_STEP;
            scale++;
        }
        // Trace for 2,500,000,000: from unit 1,000,000 the quotient 2500 reaches 1000, so the unit
        // climbs to 1e9 at scale 1, billion. The quotient 2 then stops the loop, giving a whole
        // part of 2.
        long whole = count / unit;
        // One place after the point, truncated rather than rounded.
        long tenths = (count % unit) / (unit / 10);
        // Continuing that trace, tenths is 500,000,000 / 100,000,000 = 5, so the result is {1, 2,
        // 5}, read as 2.5 billion.
        return new long[]{scale, whole, tenths};
    }

    /** The exact count, with grouping separators. */
    public static String whole(long count) {
        // Locale.ROOT fixes comma grouping whatever the system locale, and negatives print as 0.
        return String.format(Locale.ROOT, "%,d", Math.max(0L, count));
    }

    /** Whether {@code count} cells of {@code tier} can be unpacked. */
    public static boolean canUnpack(int tier, int count) {
        // Any positive count of a valid tier qualifies.
        return isTier(tier) && count > 0;
    }
}
