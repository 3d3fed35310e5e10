/*
 * Pure functions and constants for a timed blessing: kindOf picks one kind from three flags, until
 * and holds mark its end in game time, and extraTick and glimmers tell from a tick's game time
 * whether an extra tick or a glimmer is due.
 */
package com.teldavo.blacktech.content;

/**
 * The pure rules of the blessing: its kinds, how long it lasts, and the cadence of its extra
 * ticks and glimmers. Nothing here touches the game; the clock is the functions' input.
 */
public final class BlessingRules {

    /** How long the blessing lasts, in ticks: ten minutes. */
    public static final long DURATION = 20L * 60L * 10L;

    /** How many ticks in every {@link #SPAN} get an extra tick. */
    public static final int SPEED_PERCENT = 30;

    /** The cycle the extra ticks are counted out in. */
    public static final int SPAN = 100;

    /** Ticks between glimmers. */
    public static final int GLIMMER_TICKS = 40;

    /** The kinds of blessing. */
    public static final int NONE = 0;
    public static final int SPEED = 1;
    public static final int WARD = 2;
    public static final int FIRE = 3;

    /** The words of the kinds, indexed by kind. */
    public static final String[] WORDS = {"none", "speed", "ward", "fire"};

    private BlessingRules() {
    }

    /**
     * The kind of blessing, by priority: speed, then ward, then fire, else none.
     *
     * @param swiftness swiftness is present
     * @param defence   defence is present
     * @param fire      fire is present
     * @return the kind, one of the numbers above
     */
    public static int kindOf(boolean swiftness, boolean defence, boolean fire) {
        // The order of these checks is the priority: with swiftness and fire both present the kind
        // is SPEED.
        if (swiftness) return SPEED;
        if (defence) return WARD;
        return fire ? FIRE : NONE;
    }

    /**
     * Whether a blessing holds now: it has a kind and has not run out.
     *
     * @param kind  the blessing's kind
     * @param until the game time it runs out at
     * @param now   the current game time
     * @return whether it holds
     */
    public static boolean holds(int kind, long until, long now) {
        // until is exclusive: a blessing given at time 100 runs out at 12100 and no longer holds
        // when now equals 12100.
        return kind != NONE && now < until;
    }

    /**
     * The game time a blessing given now runs out at.
     *
     * @param now the current game time
     * @return now plus {@link #DURATION}
     */
    public static long until(long now) {
        return now + DURATION;
    }

    /**
     * Whether this tick gets an extra tick: the first {@link #SPEED_PERCENT} ticks of every
     * {@link #SPAN}.
     *
     * @param gameTime the tick's game time
     * @return whether an extra tick is due
     */
    public static boolean extraTick(long gameTime) {
        // floorMod keeps negative times in 0 to 99 as well; time 129 gives 29 and is extra, time
        // 130 gives 30 and is not, so 30 of every 100 ticks qualify.
        return Math.floorMod(gameTime, SPAN) < SPEED_PERCENT;
    }

    /**
     * Whether this tick glimmers: once every {@link #GLIMMER_TICKS} ticks.
     *
     * @param gameTime the tick's game time
     * @return whether this tick glimmers
     */
    public static boolean glimmers(long gameTime) {
        // Time 80 glimmers and 81 does not; -40 also glimmers, since floorMod gives 0 there.
        return Math.floorMod(gameTime, GLIMMER_TICKS) == 0;
    }

    /**
     * The blessing's length in whole minutes.
     *
     * @return ten
     */
    public static long minutes() {
        // A literal rather than a value derived from DURATION, which is 12000 ticks, ten minutes
        // at 20 ticks a second; the two agree only as long as both are changed together.
        return 10L;
    }

    /**
     * The word of a kind.
     *
     * @param kind a kind
     * @return its word, the word of none for a number that matches nothing
     */
    public static String word(int kind) {
        // Kinds out of range, such as 7 or -1, give the word of none instead of throwing.
        return kind >= 0 && kind < WORDS.length ? WORDS[kind] : WORDS[NONE];
    }
}
