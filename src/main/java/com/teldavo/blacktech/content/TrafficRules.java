/*
 * Pure arithmetic for passing ship traffic, with no game state: each method takes plain numbers or
 * arrays and returns a decision or a vector. The constants give defaults and the bounds that every
 * method applies to asked-for settings through clamp. Together they place a ship: passing picks a
 * point near the player, start steps back from it along a heading, pace sets its speed, and gone
 * decides when it is done. design picks a hull, and setsOut decides when a new ship may leave.
 */
package com.teldavo.blacktech.content;

/**
 * Pure rules for passing ship traffic: which hulls, their headings and paces, where a ship starts,
 * when it is gone, and when a new one sets out.
 */
public final class TrafficRules {
    private TrafficRules() {
    }

    /** Hull designs, from smallest to largest. */
    public static final String[] DESIGNS = {
        "shuttle", "courier", "corvette", "hauler", "lancer", "freighter", "carrier", "dreadnought"
    };

    /** The hulls' lengths, in blocks, parallel to {@link #DESIGNS}. */
    public static final int[] LENGTHS = {10, 10, 20, 20, 20, 30, 40, 50};

    /** How often each hull is drawn; only the ratios matter, not the totals. */
    public static final int[] WEIGHTS = {60, 60, 50, 50, 50, 30, 20, 10};

    /** Number of distinct headings: three axes times nine leans. */
    public static final int HEADINGS = 27;

    /** Default number of ships near a player. */
    public static final int SHIPS_NEAR = 20;

    /** The most ships near a player that may be asked for. */
    public static final int SHIPS_NEAR_MOST = 100;

    /** Default pace of a ship. */
    public static final int PACE = 20;

    /** The slowest pace that may be asked for. */
    public static final int PACE_LEAST = 10;

    /** The fastest pace that may be asked for. */
    public static final int PACE_MOST = 100;

    /** Default spread of paces around the pace, in percent of it. */
    public static final int SPREAD = 50;

    /** The widest spread that may be asked for. */
    public static final int SPREAD_MOST = 90;

    /** Default lean of a heading off its axis, in degrees. */
    public static final int TILT = 10;

    /** The largest lean that may be asked for, in degrees. */
    public static final int TILT_MOST = 40;

    /** Default distance, in blocks, from the passing point back to where a ship starts. */
    public static final int REACH = 300;

    /**
     * Shortest start distance; start and gone raise reach to at least this.
     */
    public static final int REACH_LEAST = 100;

    /**
     * Longest start distance that may be asked for.
     */
    public static final int REACH_MOST = 1000;

    /** Default distance, in blocks, between a player and the point a ship passes through. */
    public static final int PASS_NEAR = 100;

    /** The largest passing distance that may be asked for. */
    public static final int PASS_NEAR_MOST = 500;

    /** Default lifetime of a ship, in seconds. */
    public static final int LIFE = 60;

    /**
     * Shortest lifetime, in seconds, that gone will use.
     */
    public static final int LIFE_LEAST = 10;

    /** The longest lifetime that may be asked for, in seconds. */
    public static final int LIFE_MOST = 600;

    /** Default ticks between ships setting out. */
    public static final int SPAWN_TICKS = 20;

    /** The fewest ticks between ships that may be asked for. */
    public static final int SPAWN_TICKS_LEAST = 10;

    /** The most ticks between ships that may be asked for. */
    public static final int SPAWN_TICKS_MOST = 200;

    /** Ticks in one second. */
    public static final int SECOND = 20;

    /** {@code asked}, held within {@code least} and {@code most}. */
    public static int clamp(int asked, int least, int most) {
        // When least exceeds most, least wins.
        return Math.max(least, Math.min(most, asked));
    }

    /**
     * The unit direction of heading {@code index}, wrapped into {@link #HEADINGS}.
     *
     * <p>Indices 0-8 run along +X, 9-17 along +Y, 18-26 along +Z. Within an axis, the lean
     * {@code j = index % 9} tilts the course on the next axis by {@code j % 3 - 1} and on the one
     * after by {@code j / 3 - 1}, each times the tangent of {@code tiltDegrees} (held within 0 and
     * {@link #TILT_MOST}). {@code backwards} reverses the direction.</p>
     */
    public static double[] heading(int index, boolean backwards, double tiltDegrees) {
        // floorMod wraps negatives, so -1 becomes heading 26: along +Z, leaning +1 on X and +1 on
        // Y.
        int i = Math.floorMod(index, HEADINGS);
        int axis = i / 9;
        int lean = i % 9;
        // The tilt is held within 0 and 40 degrees before the tangent, so t stays finite; at the
        // default 10 degrees t is about 0.176.
        double t = Math.tan(Math.toRadians(Math.max(0.0, Math.min(TILT_MOST, tiltDegrees))));
        // Lean 4 gives u = w = 0, a straight course; lean 0 gives u = w = -t.
        double u = (lean % 3 - 1) * t;
        double w = (lean / 3 - 1) * t;
        double[] v = new double[3];
        v[axis] = 1.0;
        v[(axis + 1) % 3] = u;
        v[(axis + 2) % 3] = w;
        // Normalising gives unit length; for lean 0 at 10 degrees n is about 1.031, so the axis
        // component becomes about 0.970.
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        double s = backwards ? -1.0 : 1.0;
        return new double[] {s * v[0] / n, s * v[1] / n, s * v[2] / n};
    }

    /**
     * A ship's pace: {@code pace} held within its bounds, spread by up to {@code spreadPercent}
     * (at most {@link #SPREAD_MOST}) below or above it, picked by {@code unit} in [0, 1].
     */
    public static double pace(int pace, int spreadPercent, double unit) {
        double p = clamp(pace, PACE_LEAST, PACE_MOST);
        double s = clamp(spreadPercent, 0, SPREAD_MOST) / 100.0;
        // With the defaults, unit 0 gives 10, 0.5 gives 20 and 1 gives 30: the pace times 0.5 up
        // to 1.5.
        double u = Math.max(0.0, Math.min(1.0, unit));
        return p * (1.0 - s + 2.0 * s * u);
    }

    /** The point {@code passNear} blocks from the player along the direction {@code ball}. */
    public static double[] passing(double[] player, double[] ball, int passNear) {
        // The point lies passNear blocks away only when ball has unit length; a negative distance
        // is raised to 0, which puts the point on the player.
        double r = clamp(passNear, 0, PASS_NEAR_MOST);
        return new double[] {
            player[0] + ball[0] * r, player[1] + ball[1] * r, player[2] + ball[2] * r
        };
    }

    /** Where a ship starts: {@code reach} blocks back along its heading from the passing point. */
    public static double[] start(double[] passing, double[] heading, int reach) {
        // Reach is held within 100 and 1000 blocks, so a ship starts at least 100 blocks back.
        double r = clamp(reach, REACH_LEAST, REACH_MOST);
        return new double[] {
            passing[0] - heading[0] * r, passing[1] - heading[1] * r, passing[2] - heading[2] * r
        };
    }

    /**
     * Whether a ship is done: older than its lifetime, or moving away from the player and farther
     * than reach plus passing distance from them.
     */
    public static boolean gone(double[] ship, double[] velocity, double[] player, int reach,
            int passNear, int ageTicks, int lifeSeconds) {
        // The default 60 seconds is 1200 ticks; the age check comes first, so a ship past its
        // lifetime is gone wherever it is.
        if (ageTicks > clamp(lifeSeconds, LIFE_LEAST, LIFE_MOST) * SECOND) {
            return true;
        }
        double dx = ship[0] - player[0];
        double dy = ship[1] - player[1];
        double dz = ship[2] - player[2];
        // A positive dot product of the offset and the velocity means the ship is moving away; a
        // ship still approaching is never gone on distance.
        boolean away = dx * velocity[0] + dy * velocity[1] + dz * velocity[2] > 0.0;
        double far = clamp(reach, REACH_LEAST, REACH_MOST) + clamp(passNear, 0, PASS_NEAR_MOST);
        // Squared distances are compared, so no square root is needed; with the defaults the limit
        // is 400 blocks, or 160000 squared.
        return away && dx * dx + dy * dy + dz * dz > far * far;
    }

    /** The index of a hull design, drawn by {@code unit} in proportion to {@link #WEIGHTS}. */
    public static int design(double unit) {
        int total = 0;
        for (int w : WEIGHTS) {
            total += w;
        }
        // unit is capped just below 1, so at stays under the total of 330; unit 0.5 gives 165,
        // which passes 60 and 60 and falls in the third weight, index 2.
        double at = Math.max(0.0, Math.min(0.999999, unit)) * total;
        for (int i = 0; i < WEIGHTS.length; i++) {
            at -= WEIGHTS[i];
            if (at < 0) {
                return i;
            }
        }
        return WEIGHTS.length - 1;
    }

    /**
     * Whether another ship should set out this tick: fewer than {@code shipsNear} are out, and the
     * clock falls on a spawn tick.
     */
    public static boolean setsOut(int have, int shipsNear, int clock, int spawnTicks) {
        // Spawn ticks are held at 10 or more, so floorMod never divides by zero; with the defaults
        // a ship sets out on clock ticks that are multiples of 20 while fewer than 20 are out.
        return have < clamp(shipsNear, 0, SHIPS_NEAR_MOST)
                && Math.floorMod(clock, clamp(spawnTicks, SPAWN_TICKS_LEAST, SPAWN_TICKS_MOST))
                        == 0;
    }
}
