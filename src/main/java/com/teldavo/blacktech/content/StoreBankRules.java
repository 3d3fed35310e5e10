/*
 * Pure arithmetic for the store bank. It maps a row's store count to a tier and a keep step, and
 * supplies the even split and saturating addition StoreBank uses when levelling neighbours and
 * totalling a row. The keep figures themselves come from FormationRules.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * The store bank's arithmetic, apart from the stores that perform it: the tiers a row stands at, what it
 * keeps, and how neighbours level their holdings.
 */
public final class StoreBankRules {

    private StoreBankRules() {
    }

    /** The most stores one bank reads. */
    public static final int MOST = 4_000;

    /** How much a row of {@code stores} keeps, one step for every eight stores. */
    public static int keeps(int stores) {
        // Integer division gives the step: 1 to 7 stores give 0, 8 to 15 give 1, and 64 give 8.
        // Counts below 1 are treated as 1.
        return FormationRules.bankKeeps(Math.max(1, stores) / GRAND);
    }

    /** Kept from a toll paying {@code taken} by a row of {@code stores}.
     *  @param taken what the fee takes
     *  @param stores the row's stores
     *  @return what is kept of it */
    public static long kept(long taken, int stores) {
        return FormationRules.bankKept(taken, keeps(stores));
    }

    /** The store count of a grand bank. */
    public static final int GRAND = 8;
    /** The store count of an extra-large bank. */
    public static final int EXTRA_LARGE = 64;
    /** The store count of a boundless bank. */
    public static final int BOUNDLESS = 512;

    /** The named tiers. */
    public static final int TIER_BANK = 0, TIER_GRAND = 1, TIER_EXTRA_LARGE = 2, TIER_BOUNDLESS = 3;

    /** The tier words, in tier order, for the screen's translation keys. */
    public static final List<String> TIER_WORDS = List.of("bank", "grand", "extra_large", "boundless");

    /** The tier a row of stores stands at.
     *  @param stores the row's stores
     *  @return the tier constant */
    public static int tier(int stores) {
        // Thresholds are tested from largest down, so 100 stores are extra-large and 7 remain a
        // plain bank.
        return stores >= BOUNDLESS ? TIER_BOUNDLESS : stores >= EXTRA_LARGE ? TIER_EXTRA_LARGE : stores >= GRAND ? TIER_GRAND : TIER_BANK;
    }

    /** Splits two holdings evenly, the first taking the odd one; negatives count as zero and the total
     *  saturates. */
    public static long[] even(long held, long joined) {
        long a = Math.max(0, held);
        long b = Math.max(0, joined);
        // Clamps the total at Long.MAX_VALUE instead of wrapping. Held 5 and joined 2 make a total
        // of 7, returned as 4 and 3.
        long total = a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
        long half = total / 2;
        return new long[] {total - half, half};
    }

    /** Adds, saturating at the long bounds instead of overflowing. */
    public static long plus(long total, long more) {
        long sum = total + more;
        // Overflow shows as the sum's sign differing from both operands' signs; the sign of total
        // then decides which bound comes back.
        return ((total ^ sum) & (more ^ sum)) < 0 ? total < 0 ? Long.MIN_VALUE : Long.MAX_VALUE : sum;
    }
}
