/*
 * Holds the natal furnace's constants and stateless arithmetic, which NatalFurnace and
 * NatalFurnaceItem call for costs, grades and times.
 */
package com.teldavo.blacktech.content;

/**
 * Pure cost and timing rules of the natal furnace: the blood it takes to refine, the qi per
 * smelt, the grade and cooking time, and how long a wound lasts.
 */
public final class NatalFurnaceRules {
    /** Share of max health, in percent, given as blood to refine the furnace. */
    public static final int BLOOD_PERCENT = 20;
    /** Qi taken from the cultivator's own pool for each smelted item. */
    public static final long QI_PER_ITEM = 10;
    /** How long the furnace stays wounded after its owner dies: one in-game day. */
    public static final long WOUNDED_TICKS = 24_000L;

    /** The grade of a furnace whose owner has no realm to read. */
    public static final int FIRST_GRADE = 1;

    /**
     * MINUTE is the number of ticks in a minute at 20 ticks per second, and it is the divisor in
     * minutesLeft.
     */
    public static final long MINUTE = 60L * 20L;
    public static final int SECOND = 20;

    private NatalFurnaceRules() {
    }

    /** The blood refining costs, as an amount of the player's max health. */
    public static float blood(float mostHealth) {
        // Negative max health counts as zero; a max of 20 gives 20 * 20 / 100 = 4.0.
        return Math.max(0f, mostHealth) * BLOOD_PERCENT / 100F;
    }

    /** Refining needs strictly more health than the blood costs, so it never kills. */
    public static boolean canBleed(float health, float mostHealth) {
        // With a max of 20, health 4.0 is refused and 4.5 is allowed.
        return health > blood(mostHealth);
    }

    /**
     * The furnace's grade from the major realms the player has come through: one above the
     * count. A negative rank reads as the first grade.
     */
    public static int grade(int greatRealms) {
        // Rank 0 gives grade 1, and rank 2 gives grade 3.
        return Math.max(0, greatRealms) + 1;
    }

    /**
     * Cooking time on a grade: the recipe's own time divided by the grade.
     *
     * <p>The result is never below one tick; a recipe time or grade below one reads as one.
     */
    public static int cookTicks(int furnaceTicks, int grade) {
        // Integer division rounds down: 200 ticks at grade 3 gives 66, and 1 tick at grade 5 still
        // gives 1.
        return Math.max(1, Math.max(1, furnaceTicks) / Math.max(1, grade));
    }

    /** Wounded: a set {@code woundedUntil} that {@code gameTime} has not reached yet. */
    public static boolean wounded(long gameTime, long woundedUntil) {
        // A woundedUntil of 0 or less never wounds, so an unhurt furnace needs no stored value.
        return woundedUntil > 0L && gameTime < woundedUntil;
    }

    /** WHOLE minutes left, rounded UP, so a wound with a moment left never reads as 0 minutes.
     *  Zero when not wounded. */
    public static long minutesLeft(long gameTime, long woundedUntil) {
        if (!wounded(gameTime, woundedUntil)) {
            return 0L;
        }
        // Ceiling division: 1201 ticks left gives (1201 + 1199) / 1200 = 2, and a full 24000-tick
        // wound gives 20.
        return (woundedUntil - gameTime + MINUTE - 1) / MINUTE;
    }
}
