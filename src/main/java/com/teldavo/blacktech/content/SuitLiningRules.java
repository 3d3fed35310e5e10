/*
 * Decides when a chest piece loses part of an energy gain, and splits a gain into its cut and kept
 * shares. A negative chest grade never qualifies.
 */
package com.teldavo.blacktech.content;

/** 未加衬里的低级胸甲会削掉能量增量的一部分。 */
public final class SuitLiningRules {

    private SuitLiningRules() {}

    /** 削去增量的百分比。 */
    public static final int DULL_PERCENT = 30;

    /** 从这一级起胸甲是星合金铸成，不受削减。 */
    public static final int STAR_ALLOY_FROM_GRADE = 3;

    /** 一秒的刻数。 */
    public static final int SECOND = 20;

    /** 衬里标记的键。 */
    public static final String LINED_KEY = "SpiritSilk";

    /** 该级胸甲是否星合金铸成。 */
    public static boolean castInStarAlloy(int fittingGrade) {
        return fittingGrade >= STAR_ALLOY_FROM_GRADE;
    }

    /**
     * 穿着未加衬里、又不是星合金的胸甲时削减。
     */
    public static boolean dulls(boolean isBattlesuit, boolean lined, int chestGrade) {
        // Grades 0 to 2 are affected; from grade 3 the chest is exempt.
        return isBattlesuit && chestGrade >= 0 && !lined && !castInStarAlloy(chestGrade);
    }

    /** 能否加衬里。 */
    public static boolean takesLining(boolean lined, int chestGrade) {
        return chestGrade >= 0 && !lined && !castInStarAlloy(chestGrade);
    }

    /**
     * 增量中被削去的 {@link #DULL_PERCENT} 部分。
     *
     * <p>整百与余数分开算，避免乘法溢出。
     */
    public static long cut(long before, long after) {
        if (before < 0 || after <= before) return 0L;
        long extra = after - before;
        // Example: a gain of 250 gives 2 × 30 + 50 × 30 / 100 = 75, with the remainder part
        // rounded down.
        return extra / 100 * DULL_PERCENT + extra % 100 * DULL_PERCENT / 100;
    }

    /** 增量扣掉削去部分后剩下的。 */
    public static long kept(long before, long after) {
        if (before < 0 || after <= before) return 0L;
        // The same gain keeps 250 - 75 = 175; no gain or a drop gives 0.
        return (after - before) - cut(before, after);
    }
}
