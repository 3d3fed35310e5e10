/*
 * Holds the arithmetic behind the refiner's mark: the tier list that grades index, the tag keys
 * the mark is written under, and the experience rules for making and mending. Every method is
 * total. Out-of-range grades, missing tables and non-positive inputs yield null or 0 rather than
 * throwing.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * Pure rules of the refiner's signature, with no Forge or Minecraft types.
 *
 * <p>Every battlesuit piece a refiner makes is signed with his name and his
 * refining rank, so anyone holding it can read who made it and how good.
 * The rank is stored as its registry id, not the display name.
 *
 * <p>The mark is a compound tag: the whole mark is one tag, readable by
 * anything that finds the tag key.
 */
public final class RefinerRules {
    private RefinerRules() {}

    /** Gradeable grades, lowest first; {@code grade} indexes this. */
    public static final List<String> TIERS = List.of("LOW", "MID", "HIGH", "SUPREME", "IMMORTAL");

    /** The compound the mark lives under. */
    public static final String MARK_KEY = "BlackTechMaker";
    /** The maker's name. */
    public static final String NAME_KEY = "Name";
    /** The maker's refining rank, as its registry id. */
    public static final String RANK_KEY = "Rank";

    /** Multiplier on a tier's treasure experience for one craft. */
    public static final int CRAFTS_A_CRAFT = 1;

    /** Whether {@code grade} names a grade the refiner gains at all. */
    public static boolean graded(int grade) {
        // Valid grades are 0 through 4, matching TIERS by position. The -1 from gradeOf and
        // anything past the end of the list fail here.
        return grade >= 0 && grade < TIERS.size();
    }

    /** The quality tier a grade stands for, or {@code null} when it stands for none. */
    public static String tier(int grade) {
        return graded(grade) ? TIERS.get(grade) : null;
    }

    /**
     * The refining experience a made piece is worth: what a treasure of that
     * tier is worth, read off {@code treasureExperience}, which is indexed like
     * {@link #TIERS}. Nothing for a grade no treasure has.
     */
    public static int experience(int grade, int[] treasureExperience) {
        // A null table pays nothing, and so does a table too short to reach the grade. A negative
        // entry is clamped to 0 before the multiplier.
        if (!graded(grade) || treasureExperience == null || grade >= treasureExperience.length) return 0;
        return Math.max(0, treasureExperience[grade]) * CRAFTS_A_CRAFT;
    }

    /**
     * The refining experience a mend is worth: the making experience scaled by
     * how much of the piece the repair stands in for. {@code most} is the
     * piece's maximum damage; no {@code most}, or nothing mended, is nothing
     * gained. A mend is never worth more than making the piece.
     */
    public static int mended(int making, int points, int most) {
        if (making <= 0 || points <= 0 || most <= 0) return 0;
        // The product is taken in long, so a large making gain times a large maximum damage cannot
        // overflow int. Points above most are capped, so the result never exceeds making. The
        // division truncates: making 7, points 1, most 3 gives 2.
        return (int) ((long) making * Math.min(points, most) / most);
    }
}
