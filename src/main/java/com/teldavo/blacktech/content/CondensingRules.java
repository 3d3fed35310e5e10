/*
 * Pure rules for the condensing structure's levels. A level's grade and price come from gradeOf,
 * which feeds SumeruRules.deepPrice. Block counts grow by nine per level, and asked() counts the
 * cells the pattern requires.
 */
package com.teldavo.blacktech.content;

/**
 * The condensing structure's geometry and pricing — pure.
 */
public final class CondensingRules {

    private CondensingRules() {}

    /** The ladder depth: levels 0..9. */
    public static final int LEVELS = 9;

    /** The factor each level multiplies the block count by. */
    public static final int PER_LEVEL = 9;

    /** How many levels one grade spans. */
    public static final int LEVELS_A_GRADE = 2;

    /** The structure pattern; every non-space cell is asked for. */
    public static final String[] PATTERN = {
            "   ",
            "     ",
            "  AAA  ",
            "  AAA  ",
            "  AAA  ",
            "     ",
            "   "
    };

    /**
     * The grade a level is priced at: grade 0 up to the second level, then one
     * grade per two levels, capped at the top grade.
     */
    public static int gradeOf(int level) {
        // Levels 0 to 2 are grade 0. After that, (level - 1) / 2 gives 3 and 4 as grade 1, 5 and 6
        // as grade 2, and 7 as grade 3, never going above the last grade.
        if (level <= LEVELS_A_GRADE) return 0;
        return Math.min(MachineGrades.count() - 1, (level - 1) / LEVELS_A_GRADE);
    }

    /** The price of a level — {@link SumeruRules#deepPrice} at its grade. */
    public static long price(int level) {
        return SumeruRules.deepPrice(gradeOf(level));
    }

    /** Whether a number is a level the ladder defines. */
    public static boolean onLadder(int level) {
        // LEVELS is the highest level, not a count, so 0 to 9 makes ten valid levels.
        return level >= 0 && level <= LEVELS;
    }

    /** The block count of a level: 9^level, with the level held to 0..9. */
    public static long blocksIn(int level) {
        long out = 1;
        // A negative level gives 1. Level 9 gives 9^9 = 387,420,489, which fits in a long.
        for (int i = 0; i < Math.max(0, Math.min(level, LEVELS)); i++) out *= PER_LEVEL;
        return out;
    }

    /** Non-space cells in the pattern. */
    public static int asked() {
        int out = 0;
        // Only the A cells count, so this pattern asks for nine.
        for (String row : PATTERN) for (int i = 0; i < row.length(); i++) if (row.charAt(i) != ' ') out++;
        return out;
    }
}
