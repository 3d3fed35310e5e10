/*
 * Holds the dynamo numbers and the pure arithmetic on them, with no game state, so the block, the
 * block entity and the tooltips all read the same values. stored clamps deposits, blow turns a hit
 * into FE, resting times the dummy's cooldown, and taiji maps the time of day to output.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * The numbers and rules of the dynamos: the hand crank (FE per turn), the
 * striking dummy (FE per point of a blow, with a cooldown) and the taiji
 * dynamo (FE per tick by the time of day, under an open sky). Each keeps a
 * buffer that it pushes out to neighbours.
 */
public final class DynamoRules {

    private DynamoRules() {}

    /** Registry names of the kinds, by kind index. */
    public static final List<String> KINDS = List.of(
            "hand_crank_dynamo",
            "striking_dummy",
            "taiji_dynamo");

    /**
     * These indices match positions in KINDS: 0 is hand_crank_dynamo, 1 striking_dummy and 2
     * taiji_dynamo.
     */
    public static final int CRANK = 0;
    public static final int DUMMY = 1;
    public static final int TAIJI = 2;

    /** Forge Energy per player turn of the hand crank. */
    public static final long CRANK_FE = 40;

    /** Food exhaustion per crank turn, in hundredths. */
    public static final int CRANK_EXHAUSTION_HUNDREDTHS = 10;

    /**
     * FE for each whole point of blow damage; blow caps the total at DUMMY_BLOW_MOST.
     */
    public static final long DUMMY_FE_PER_POINT = 10;

    /** The most FE one dummy blow can give. */
    public static final long DUMMY_BLOW_MOST = 1_000_000;

    /** The dummy's cooldown, in game ticks. */
    public static final int DUMMY_REST_TICKS = 10;

    public static final int TICKS_A_SECOND = 20;
    public static final int HELD_HAND_TICKS = 4;

    /** The taiji dynamo's highest and lowest output per tick. */
    public static final long TAIJI_PEAK = 60;
    public static final long TAIJI_FLOOR = 10;

    public static final long DAY = 24000;
    /**
     * With DAY at 24000, HALF_DAY is 12000 and QUARTER_DAY is 6000, the span taiji uses from peak
     * to floor.
     */
    public static final long HALF_DAY = DAY / 2;
    public static final long QUARTER_DAY = DAY / 4;

    /** The stored FE buffer and the most pushed out per tick. */
    public static final long BUFFER = 100_000;
    public static final long PUSH = 1000;

    /**
     * What the buffer holds after a deposit, clamped to the capacity.
     * Negative inputs count as zero.
     *
     * @return the new stored FE.
     */
    public static long stored(long stored, long deposited, long capacity) {
        stored = Math.max(0, stored);
        deposited = Math.max(0, deposited);
        // Stored 99,990, deposit 40 and capacity 100,000 leave a headroom of 10; since 40 > 10,
        // the result is 100,000.
        capacity = Math.max(0, capacity);
        // Compared against the headroom so that stored + deposited cannot overflow.
        return deposited > capacity - Math.min(stored, capacity)
                ? capacity
                : Math.min(capacity, stored + deposited);
    }

    /**
     * The FE one dummy blow gives: whole damage points times
     * {@link #DUMMY_FE_PER_POINT}, capped at {@link #DUMMY_BLOW_MOST}.
     *
     * @param attackDamage the attacker's attack damage attribute.
     * @param strengthChargedFraction how charged the attack was, counted up to 1.
     * @return the FE credited, or 0 when the attack power is zero.
     */
    public static long blow(double attackDamage, double strengthChargedFraction) {
        // The negated comparisons also send NaN inputs to 0.
        if (!(attackDamage > 0) || !(strengthChargedFraction > 0)) {
            return 0;
        }
        // A charge above 1 counts as 1; damage 7.5 at charge 0.8 gives 6.0, so 6 points and 60 FE.
        double wound = attackDamage * Math.min(1.0, strengthChargedFraction);
        double points = Math.floor(wound); // damage counts in whole points
        // At 1,000,000 / 10 = 100,000 points or more the cap is returned directly, before the
        // multiply can grow.
        if (points >= (double) DUMMY_BLOW_MOST / DUMMY_FE_PER_POINT) {
            return DUMMY_BLOW_MOST;
        }
        return Math.max(0, (long) points * DUMMY_FE_PER_POINT);
    }

    /** Still inside the dummy's cooldown for the blow at {@code lastBlow}. */
    public static boolean resting(long gameTime, long lastBlow) {
        // With lastBlow 100, ticks 100 to 109 rest and 110 is free; -1 never rests, and a gameTime
        // below lastBlow counts as free.
        return lastBlow >= 0 && gameTime - lastBlow < DUMMY_REST_TICKS && gameTime >= lastBlow;
    }

    /**
     * The taiji dynamo's output: linear over each half day, highest at day
     * times 0 and 12000 and lowest at 6000 and 18000.
     *
     * @return Forge Energy per game tick, 10..60, or 0 without an open sky.
     */
    public static long taiji(long dayTime, boolean openSky) {
        if (!openSky) {
            return 0;
        }
        // floorMod keeps negative times inside 0..23999, so -1 becomes 23999.
        long inDay = Math.floorMod(dayTime, DAY);
        long inHalf = inDay % HALF_DAY;
        // Distance to the nearest half-day boundary, from 0 to 6000.
        long fromTurn = Math.min(inHalf, HALF_DAY - inHalf);
        // At day time 3000, fromTurn is 3000, so the output is 10 + 50 × 3000 / 6000 = 35;
        // fromTurn 6000 gives 10 and fromTurn 0 gives 60.
        return TAIJI_FLOOR + (TAIJI_PEAK - TAIJI_FLOOR) * (QUARTER_DAY - fromTurn) / QUARTER_DAY;
    }
}
