/*
 * Holds per-kind tables for drones and walkers, and small pure functions that turn those numbers
 * into decisions on movement, charging, orders, shooting, rail blasts and print costs. Each
 * per-kind array has one entry per id in KINDS, in the same order as the SPARROW to XUANWU
 * constants, and the accessors pass the kind through clamp before indexing. Distances arrive
 * squared and are compared against a squared threshold, so no square root is taken. Charge helpers
 * floor at zero and cap at capacity. Owner checks work on strings and treat null or empty as
 * unmarked.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;

/**
 * Per-kind numbers and small rules for drones and walkers.
 *
 * <p>Kinds are clamped everywhere they index a table.
 */
public final class DroneRules {

    private DroneRules() {
    }

    /** Ids of the drone kinds, indexed by kind. */
    public static final String[] KINDS = {
            "sparrow_drone", "falcon_drone", "roc_drone", "qilin_walker", "xuanwu_walker"
    };

    /**
     * These constants match the positions in KINDS, and every per-kind table follows that order.
     */
    public static final int SPARROW = 0;
    public static final int FALCON = 1;
    public static final int ROC = 2;
    public static final int QILIN = 3;
    public static final int XUANWU = 4;
    /** From this kind on, the chassis walks instead of flying. */
    public static final int FIRST_WALKER = QILIN;

    public static int count() {
        return KINDS.length;
    }

    /** Clamps a kind into the range of known kinds. */
    public static int clamp(int kind) {
        // Out-of-range kinds snap to the nearest end: -3 gives 0 and 9 gives 4, so callers never
        // index past the five entries.
        return Math.max(0, Math.min(KINDS.length - 1, kind));
    }

    /** The kind for an id, or -1 if it is not a drone. */
    public static int kind(String id) {
        // A linear search by exact string match; null matches nothing and yields -1, since equals
        // on a literal is false for null.
        for (int k = 0; k < KINDS.length; k++) if (KINDS[k].equals(id)) return k;
        return -1;
    }

    /** Only the kinds before the first walker fly. */
    public static boolean flies(int kind) {
        // With FIRST_WALKER at 3, kinds 0 to 2 fly and 3 and 4 walk; clamping first means a stray
        // 9 counts as the walker 4.
        return clamp(kind) < FIRST_WALKER;
    }

    /** Walkers carry a rail gun; fliers carry lasers. */
    public static boolean railgun(int kind) {
        return !flies(kind);
    }

    // --- The bodies ------------------------------------------------------

    /** Hundredths of a block. */
    public static final int[] WIDTH_HUNDREDTHS = {60, 90, 140, 140, 300};
    /**
     * Widths and heights are in hundredths and converted by width and height, so kind 4 is 3.0 by
     * 3.4 blocks.
     */
    public static final int[] HEIGHT_HUNDREDTHS = {40, 60, 90, 160, 340};
    /** Scale, in hundredths. */
    public static final int[] SCALE_HUNDREDTHS = {60, 90, 140, 100, 220};

    public static final int[] HEALTH = {20, 40, 80, 100, 300};
    public static final int[] ARMOR = {0, 0, 10, 10, 20};

    /** Speeds, in hundredths. */
    public static final int[] MOVE_HUNDREDTHS = {30, 30, 30, 30, 20};
    /**
     * Walkers have a fly speed of zero, in line with flies returning false for them.
     */
    public static final int[] FLY_HUNDREDTHS = {70, 60, 50, 0, 0};

    public static final int FOLLOW_RANGE = 60;

    /** Ticks a drone takes to assemble. */
    public static final int ASSEMBLY_TICKS = 60;

    public static float width(int kind) {
        return WIDTH_HUNDREDTHS[clamp(kind)] / 100f;
    }

    public static float height(int kind) {
        return HEIGHT_HUNDREDTHS[clamp(kind)] / 100f;
    }

    /**
     * Scale is separate from width: QILIN has scale 1.0 though it is 1.4 blocks wide.
     */
    public static float scale(int kind) {
        return SCALE_HUNDREDTHS[clamp(kind)] / 100f;
    }

    public static double moveSpeed(int kind) {
        return MOVE_HUNDREDTHS[clamp(kind)] / 100d;
    }

    public static double flySpeed(int kind) {
        return FLY_HUNDREDTHS[clamp(kind)] / 100d;
    }

    /** Percentage assembled after this many ticks, 0 to 100. */
    public static int assembled(int ticks) {
        // An integer percentage of ASSEMBLY_TICKS: 30 ticks gives 50, 90 gives 100 after the cap,
        // and a negative count gives 0.
        return Math.max(0, Math.min(100, ticks * 100 / ASSEMBLY_TICKS));
    }

    // --- The cell --------------------------------------------------------

    /** Charge capacity per kind. */
    public static final long[] CHARGE = {100_000, 200_000, 400_000, 1_000_000, 4_000_000};
    public static final long[] DRAIN = {10, 20, 40, 50, 200};
    /** Charge spent per shot. */
    public static final long[] SHOT = {100, 200, 400, 4_000, 20_000};
    public static final long[] CHARGE_RATE = {200, 400, 800, 2_000, 8_000};
    /** Below this share of its charge, a drone with a home must charge. */
    public static final int RETURN_PERCENT = 20;
    /** Tenths of a block: how near home counts as being at home. */
    public static final int HOME_REACH_TENTHS = 30;

    /** Charge as a whole percentage of capacity; 0 when there is no capacity. */
    public static int percent(long charge, long cap) {
        if (cap <= 0) return 0;
        // Charge is clamped into 0 to cap before scaling, and the result is floored: 19,999 of
        // 100,000 gives 19, and 150,000 of 100,000 gives 100.
        long held = Math.max(0, Math.min(cap, charge));
        return (int) (held * 100 / cap);
    }

    public static boolean powered(long charge) {
        return charge > 0;
    }

    /** Charge left after a drain, never below zero. */
    public static long drained(long charge, long spent) {
        // A negative spend counts as zero, so a drain never raises the charge.
        return Math.max(0, charge - Math.max(0, spent));
    }

    /** A shot needs its whole cost in the cell. */
    public static boolean canShoot(long charge, long shot) {
        // A negative cost counts as zero and always passes; an exact match, e.g. 400 held for a
        // 400 shot, is enough.
        return charge >= Math.max(0, shot);
    }

    /**
     * Whether a drone must go charge: never without a home, until full while
     * already charging, and otherwise once below {@link #RETURN_PERCENT}.
     */
    public static boolean mustCharge(boolean attached, long charge, long cap, boolean atTerminal) {
        if (!attached) return false;
        // At a terminal the drone keeps charging until full; away from one, 19,999 of 100,000 is
        // 19 percent, below RETURN_PERCENT, so it must go.
        return atTerminal ? charge < cap : percent(charge, cap) < RETURN_PERCENT;
    }

    /** Charge taken in: the least of the room left, the rate and what is offered. */
    public static long drawn(long charge, long cap, long comb, long appetite) {
        // Example: charge 390,000 of 400,000 leaves room 10,000, and comb 800 with appetite 5,000
        // gives 800 drawn. Negative inputs and charge above cap all give zero room or zero offer.
        long room = Math.max(0, cap - Math.max(0, charge));
        return Math.max(0, Math.min(room, Math.min(Math.max(0, comb), Math.max(0, appetite))));
    }

    /** Anything nearer than three blocks counts as at home. */
    public static boolean atHome(double distanceSq) {
        // Compared squared: distanceSq 9 is at home, 9.01 is not.
        double reach = 3d;
        return distanceSq <= reach * reach;
    }

    // --- The standing orders ---------------------------------------------

    /** The orders, in the order they cycle. */
    public static final String[] MODES = {"follow", "guard", "patrol", "return"};

    public static final int FOLLOW = 0;
    public static final int GUARD = 1;
    public static final int PATROL = 2;
    public static final int RETURN = 3;

    public static final int COMMAND_REACH = 100;

    /** The most patrol points a route holds. */
    public static final int ROUTE_MOST = 10;

    /** Following starts beyond six blocks and stops within three. */
    public static final int FOLLOW_START_TENTHS = 60;
    public static final int FOLLOW_STOP_TENTHS = 30;

    /** Beyond this many blocks, a drone catches up. */
    public static final int CATCH_UP = 40;

    public static final int HOVER_TENTHS = 20;

    /** A point is reached within this, tenths of a block. */
    public static final int ARRIVE_TENTHS = 20;

    /** A foe within this many blocks is inside the guard. */
    public static final int GUARD_RADIUS = 20;

    public static final int WATCH_RADIUS = 20;

    /** Share of its reach a drone keeps from a foe it can see. */
    public static final int STANDOFF_PERCENT = 60;

    public static final int ALTITUDE_TENTHS = 30;

    public static final int SCAN_TICKS = 10;

    public static int nextMode(int mode) {
        // Wraps after the last order, so RETURN gives FOLLOW; an unknown mode first becomes FOLLOW
        // and then steps to GUARD.
        return (clampMode(mode) + 1) % MODES.length;
    }

    public static int clampMode(int mode) {
        return mode >= 0 && mode < MODES.length ? mode : FOLLOW;
    }

    /**
     * Whether a player may command a drone: an unmarked one anyone may, a
     * marked one only its owner. Without a player, nobody may.
     */
    public static boolean mayCommand(String mark, String watcher) {
        if (watcher == null || watcher.isEmpty()) return false;
        // An empty mark counts the same as none; otherwise the strings must be exactly equal.
        return mark == null || mark.isEmpty() || mark.equals(watcher);
    }

    /** An unowned drone is claimed by the player. */
    public static boolean claims(String owner, String holder) {
        // True only when there is no owner yet and the holder id is non-empty, so this never
        // claims an owned drone.
        return (owner == null || owner.isEmpty()) && holder != null && !holder.isEmpty();
    }

    /**
     * Whether a player may set a drone out: an unmarked one anyone may, a
     * marked one only the player it is marked for.
     */
    public static boolean maySetOut(String mark, String setter) {
        if (setter == null || setter.isEmpty()) return false;
        return mark == null || mark.isEmpty() || mark.equals(setter);
    }

    /** Out past the start distance, a following unit brings itself back. */
    public static boolean shouldFollow(double distanceSq) {
        double leash = FOLLOW_START_TENTHS / 10d;
        // A leash of 6 blocks squared is 36, so at distanceSq 40 the unit should follow.
        return distanceSq > leash * leash;
    }

    /** Close enough that the drone stops short, not on top. */
    public static boolean closeEnough(double distanceSq) {
        double stop = FOLLOW_STOP_TENTHS / 10d;
        // Stop at 3 blocks, squared 9; for distanceSq between 9 and 36 neither this nor
        // shouldFollow is true, leaving a band between stopping and starting.
        return distanceSq <= stop * stop;
    }

    /** Far enough out to catch up. */
    public static boolean catchUp(double distanceSq) {
        // 40 blocks squared is 1600.
        return distanceSq > (double) CATCH_UP * CATCH_UP;
    }

    /** On the point: close enough to count as reached. */
    public static boolean arrived(double distanceSq) {
        double reach = ARRIVE_TENTHS / 10d;
        return distanceSq <= reach * reach;
    }

    /** The next point in the cycle, wrapping at the end. */
    public static int nextPoint(int at, int points) {
        // Wraps to 0 after the last point, e.g. at 9 of 10 gives 0; a negative index steps from 0,
        // and an empty route always gives 0.
        return points <= 0 ? 0 : (Math.max(0, at) + 1) % points;
    }

    /** Whether the route can hold one more point. */
    public static boolean routeHasRoom(int points) {
        // With ROUTE_MOST at 10, a route of 9 points has room and one of 10 does not.
        return points < ROUTE_MOST;
    }

    /** Whether to close in on a foe: always while unseen, else until within the standoff. */
    public static boolean closeIn(int kind, double foeSq, boolean armed) {
        if (!armed) return true;
        // When armed is false, closing in is always wanted. Otherwise the standoff is a share of
        // reach: XUANWU gets 60 * 60 / 100 = 36 blocks, so it closes in while foeSq exceeds 1296.
        double standoff = REACH[clamp(kind)] * STANDOFF_PERCENT / 100d;
        return foeSq > standoff * standoff;
    }

    /** Whether a foe is inside the guard radius. */
    public static boolean inGuard(double distanceSq) {
        return distanceSq <= (double) GUARD_RADIUS * GUARD_RADIUS;
    }

    // --- The means of violence -------------------------------------------

    /** Damage per shot, in tenths. */
    public static final int[] DAMAGE_TENTHS = {30, 50, 80, 200, 500};
    /** Ticks between shots. */
    public static final int[] COOLDOWN = {20, 20, 30, 60, 100};
    /** Weapon reach, in blocks. */
    public static final int[] REACH = {20, 20, 30, 40, 60};

    /** Rail charge needed before a shot; zero for kinds without a rail gun. */
    public static final int[] RAIL_CHARGE = {0, 0, 0, 40, 60};
    /** Blast radius of a rail shot, tenths of a block. */
    public static final int[] BLAST_TENTHS = {0, 0, 0, 10, 20};
    /** Hardest block, in tenths, a rail shot breaks. */
    public static final int MOST_HARDNESS_TENTHS = 500;

    /**
     * Tenths to a float, so kind 4 deals 50.
     */
    public static float damage(int kind) {
        return DAMAGE_TENTHS[clamp(kind)] / 10f;
    }

    public static boolean inReach(int kind, double distanceSq) {
        // Reach is in whole blocks and squared: kind 2 reaches 30, so distanceSq up to 900 is in
        // reach.
        double reach = REACH[clamp(kind)];
        return distanceSq <= reach * reach;
    }

    /** It may shoot: cooled down, the cell holds a shot, and the rail is charged. */
    public static boolean ready(int kind, int cooldown, int charge, long magazine) {
        // charge is the rail's charge and magazine the cell's: QILIN at cooldown 0, with 4,000 in
        // the cell and rail charge 40, is ready, and fliers need no rail charge since their entry
        // is 0.
        return cooldown <= 0 && canShoot(magazine, SHOT[clamp(kind)])
                && charge >= RAIL_CHARGE[clamp(kind)];
    }

    /** How far the rail has charged, percent; 0 for kinds that never charge. */
    public static int glow(int kind, int charge) {
        int full = RAIL_CHARGE[clamp(kind)];
        // For XUANWU full is 60, so rail charge 30 shows 50; kinds with a zero entry always show
        // 0.
        return full <= 0 ? 0 : Math.max(0, Math.min(100, charge * 100 / full));
    }

    /** Blast radius in tenths; 0 unless blocks are allowed and the kind has a rail gun. */
    public static int blast(int kind, boolean blocksAllowed) {
        // QILIN with blocks allowed gives 10 tenths, one block; a flier always gives 0.
        return !blocksAllowed || !railgun(kind) ? 0 : BLAST_TENTHS[clamp(kind)];
    }

    /** Whether something at this distance is inside the blast. */
    public static boolean inBlast(int tenths, double distanceSq) {
        // A zero or negative radius contains nothing, even at distance zero.
        if (tenths <= 0) return false;
        double reach = tenths / 10d;
        return distanceSq <= reach * reach;
    }

    /**
     * Whether a rail shot breaks a block: not when it holds anything or is
     * unbreakable ({@code -1}), and only below {@link #MOST_HARDNESS_TENTHS}.
     */
    public static boolean breaks(float hardness, boolean holdsAnything) {
        // Hardness times ten is compared strictly: 49.9 gives 499 and breaks, 50 gives 500 and
        // does not, and any negative hardness never breaks.
        return !holdsAnything && hardness >= 0 && hardness * 10f < MOST_HARDNESS_TENTHS;
    }

    // --- The forcing frame ------------------------------------------------

    /** Frame side, in blocks, each kind prints in. */
    public static final int[] FRAME_SIDE = {3, 5, 7, 9, 25};
    /** Largest frame side the bed of each grade prints. */
    public static final int[] BED_SIDE = {3, 5, 7, 9, 25};
    /** Standard atoms one print of each kind costs. */
    public static final long[] WORTH = {400, 1_000, 3_000, 10_000, 50_000};

    /** The atoms each kind is made of, in ledger form. */
    public static final String[] ATOMS = {
            "Al:2000 Fe:1000 Cu:400 Si:200 C:200 Au:100 Sp:100",
            "Al:5000 Fe:2000 Cu:1000 Si:500 C:500 Au:200 Sp:300",
            "Al:10000 Fe:6000 Cu:2000 Si:1000 C:1000 Au:500 Sp:1000 Nr:100",
            "Fe:30000 Al:10000 Cu:5000 C:3000 Si:2000 Au:1000 Sp:3000 Nr:500",
            "Fe:150000 Al:50000 Cu:20000 C:10000 Si:10000 Au:5000 Sp:20000 Nr:3000 En:1000"
    };

    public static final int GIVEN_BACK_PERCENT = 10;

    /** Whether a frame fits on a bed of this side. */
    public static boolean fits(int frameSide, int bedSide) {
        // A zero or negative frame side never fits.
        return frameSide > 0 && frameSide <= bedSide;
    }

    /** The bed side of a grade, clamped to the known grades. */
    public static int bed(int grade) {
        // Grades below 0 or past the last clamp to the end entries.
        return BED_SIDE[Math.max(0, Math.min(BED_SIDE.length - 1, grade))];
    }

    /** May this grade's bed print this kind at all. */
    public static boolean printsOn(int kind, int grade) {
        return fits(FRAME_SIDE[clamp(kind)], bed(grade));
    }

    /** The lowest grade that prints this kind. */
    public static int leastGrade(int kind) {
        // Scans grades upward and stops at the first bed as wide as the frame; with the tables
        // here FRAME_SIDE and BED_SIDE are equal, so each kind's least grade is its own index.
        for (int grade = 0; grade < BED_SIDE.length; grade++) {
            if (printsOn(kind, grade)) return grade;
        }
        // If no grade fits, the highest grade is returned.
        return BED_SIDE.length - 1;
    }

    /** The kind's ledger line: id, worth and atoms. */
    public static String line(String root, int kind) {
        int k = clamp(kind);
        // Root, a colon and the id, then worth and atoms joined by spaces: root x and kind 0 give
        // x:sparrow_drone 400 followed by the atom list.
        return root + ":" + KINDS[k] + " " + WORTH[k] + " " + ATOMS[k];
    }

    /** A copy of the lines with one line per drone kind appended. */
    public static String[] withDrones(String[] boars, String root) {
        // The copy keeps boars first and in order and grows by one slot per kind; the loop then
        // fills those slots in kind order.
        String[] lines = Arrays.copyOf(boars, boars.length + KINDS.length);
        for (int k = 0; k < KINDS.length; k++) lines[boars.length + k] = line(root, k);
        return lines;
    }

    /** The standard atoms spent on this many prints. */
    public static long printSe(int kind, long paid) {
        // A negative count counts as zero; three ROC prints cost 3 * 3,000 = 9,000.
        return WORTH[clamp(kind)] * Math.max(0, paid);
    }
}
