/*
 * Holds the repair bay's fixed numbers and pure rules, with no world state. The bay entity asks it
 * which harm to cure first, whether a cure may go on or is done, and whether the implant may be
 * fed. It also gives the screen's status code and which points of the meridian figure glow. Times
 * and storage scale with machine grade through MachineGrades, so every check here takes the grade.
 */
package com.teldavo.blacktech.content;

/** The meridian repair bay's arithmetic: timed cures of four harms in a fixed order. */
public final class MeridianRules {

    private MeridianRules() {}

    /** The harm effects the bay mends, by registry id, in the order it mends them. */
    public static final String[] HARMS = {
            "teldavo_cultivation:meridian_frozen", "teldavo_cultivation:inverse_five_elements",
            "teldavo_cultivation:dao_heart_wound", "teldavo_cultivation:senluo_heartbane" };

    /** The pill a cure takes, by registry id. */
    public static final String PILL = "teldavo_cultivation:marrow_cleansing_pill";

    public static final int SECONDS = 60;
    public static final long SE_PER_SECOND = 100L;
    /** Spiritual energy the bay stores at base grade. */
    public static final long STORE = 100_000L;
    public static final int PILLS = 10;
    public static final int LOOK_TICKS = 20;
    /** Feeding the implant of a patient with no harm left: 100 SE per look for 10 progress. */
    public static final long FEED_SE = SE_PER_SECOND;
    public static final long FEED_PROGRESS = 10L;
    /** The sentinel for "no harm". */
    public static final int SPINE = -1;

    /** Whether the implant may be fed: fitted, its power below the cap, and energy on hand. */
    public static boolean feeds(boolean fitted, int powerIndex, int capIndex, long se) {
        // A power index of −1 or less, or one already at the cap, blocks feeding, as does having
        // less than FEED_SE energy.
        return fitted && powerIndex >= 0 && powerIndex < capIndex && se >= FEED_SE;
    }

    /** Whether the implant may be fitted: only a rootless body without one takes it. */
    public static boolean fits(boolean rootless, boolean fitted) {
        return rootless && !fitted;
    }

    /** Seconds a cure takes and energy stored, scaled by machine grade. */
    public static int secondsAt(int grade) { return MachineGrades.paced(SECONDS, grade); }
    public static long storeAt(int grade) { return MachineGrades.store(STORE, grade); }

    /** The lowest-indexed harm borne and not kept, or SPINE if there is none. */
    public static int firstHarm(boolean[] bears, boolean[] kept) {
        // The bay passes null when nobody stands on it.
        if (bears == null) return SPINE;    // no patient
        for (int i = 0; i < Math.min(bears.length, HARMS.length); i++) {
            // If kept is null or shorter than the list, the harm counts as not kept.
            if (bears[i] && (kept == null || i >= kept.length || !kept[i])) return i;
        }
        return SPINE;
    }

    /** Whether a cure may proceed: a pill taken or waiting, and a second's worth of energy. */
    public static boolean works(boolean pillTaken, int pillsWaiting, long se) {
        // Energy for one second is enough to go on; a whole cure's worth is not needed up front.
        return (pillTaken || pillsWaiting > 0) && se >= SE_PER_SECOND;
    }

    /** Whether the cure has run its full time. */
    public static boolean done(int seconds, int grade) { return seconds >= secondsAt(grade); }

    /** Seconds left in the current cure. */
    public static int left(int seconds, int grade) { return Math.max(0, secondsAt(grade) - Math.max(0, seconds)); }

    /** The screen's status code for the live condition. */
    public static int status(boolean patient, int harm, boolean pillTaken, int pills, long se,
            boolean feeding) {
        // The checks run in priority order: no patient, nothing to cure or feeding, no pill, low
        // energy, then curing.
        if (!patient) return 129;    // no one on the bay
        if (harm < 0) return feeding ? 137    // feeding the implant
                : 130;               // nothing to mend
        if (!pillTaken && pills <= 0) return 131;  // no pill
        if (se < SE_PER_SECOND) return 132;        // not enough energy
        // Gives 133 to 136 for harms 0 to 3. The cap keeps an index past the list from running
        // into the feeding code, 137.
        return 133 + Math.min(harm, HARMS.length - 1);  // mending this harm
    }

    /** The meridian figure: {left x, y, harm} in hundredths of a block — x from the body's centre
     *  line, y from the feet; the harm is the index of the harm the point belongs to, SPINE for
     *  the central column. */
    public static final int[][] FIGURE = {
        {0,90,-1},{0,110,-1},{0,130,-1},{0,150,-1},               // the column
        {30,140,0},{40,120,0},{50,100,0},{-30,140,0},{-40,120,0},{-50,100,0},   // the arms
        {10,70,0},{10,40,0},{10,10,0},{-10,70,0},{-10,40,0},{-10,10,0},         // the legs
        {20,130,1},{-20,130,1},{20,100,1},{-20,100,1},{0,80,1},
        {10,140,2},{10,170,3},{-10,170,3} };
    /** How far in front of the body the figure stands, in hundredths of a block. */
    public static final int FIGURE_AHEAD = 100;

    /** How many points of the figure belong to a harm. */
    public static int placesOn(int harm) {
        int count = 0;
        for (int[] place : FIGURE) {
            // placesOn(0) is 12, and placesOn(SPINE) is 4.
            if (place[2] == harm) count++;
        }
        return count;
    }

    /** Whether a point glows: points of harms not borne always do; of a borne harm, only as many
     *  as the running cure of that harm has lit. */
    public static boolean glows(int harm, int nth, boolean[] bears, int mending, int seconds, int grade) {
        if (harm < 0 || bears == null || harm >= bears.length || !bears[harm]) return true;  // not borne
        // Points of a borne harm stay dark until the bay is curing that harm.
        if (harm != mending) return false;                            // borne, not being mended
        return nth < lit(placesOn(harm), seconds, grade);
    }

    /** How many of a harm's points the cure has lit, in proportion to the seconds done. */
    public static int lit(int places, int seconds, int grade) {
        if (places <= 0) return 0;
        // Rounds down. For harm 0 (12 points), 30 of 60 seconds lights 12 × 30 / 60 = 6 points, so
        // nth 0 to 5 glow.
        long share = (long) places * Math.max(0, seconds) / secondsAt(grade);
        return (int) Math.min(places, share);
    }
}
