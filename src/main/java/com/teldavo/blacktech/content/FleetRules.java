/*
 * Holds the fleet's tuning tables and pure arithmetic: plating items map to mend amounts, dock
 * energy is clamped by rate and capacity, ridden input and turning are shaped for piloting,
 * formation slots are placed on a circle or a line, experience maps to rank, and each job has
 * radii, reach tests and energy costs. Every method is static and reads only its arguments and
 * these constants, so callers pass world facts in and act on the result. Several tables run
 * parallel by index: PLATING with MEND, ARRAYS and JOBS with their index constants, RANKS with
 * RANK_XP, and drone kinds index COCKPIT_TENTHS and COURIER_STACKS. Out-of-range indexes fall back
 * to a default instead of throwing.
 */
package com.teldavo.blacktech.content;

/**
 * Pure rules of the fleet: plating and mending, dock charging, piloting, arrays, rank,
 * jobs and quirks. Numbers only, no world.
 */
public final class FleetRules {
    /**
     * No instances; everything here is static.
     */
    private FleetRules() {}

    /** Plating, cheapest to plushest, paired with the mends each one buys. */
    public static final String[] PLATING = {"minecraft:iron_ingot", "minecraft:iron_block", "minecraft:netherite_ingot"};
    /**
     * Parallel to PLATING by index, so an iron ingot buys 10, an iron block 100 and a netherite
     * ingot 500; the two arrays must stay the same length.
     */
    public static final int[] MEND = {10, 100, 500};

    /** Ticks between patches. */
    public static final int MEND_TICKS = 20;
    /** Below this health percent a patch is spent even off the dock. */
    public static final int MEND_RETURN_PERCENT = 50;
    public static final int DOCKED_TICKS = 20;
    public static final int DOCK_LIGHT = 10;
    /** Joules banked in a dock. */
    public static final long DOCK_STORE = 4_000_000;
    /** Joules a dock moves per tick. */
    public static final long DOCK_RATE = 20_000;

    /** The plating tier an id names, or {@code -1} when it names none. */
    public static int plating(String id) {
        // Linear scan calling equals on the table entry, so a null or unknown id simply matches
        // nothing and yields -1.
        for (int i = 0; i < PLATING.length; i++) if (PLATING[i].equals(id)) return i;
        return -1;
    }

    /** Mends a plating item buys, or 0 when it is not plating. */
    public static int mends(String id) {
        int at = plating(id);
        // Example: iron_block is tier 1, so it buys 100 mends.
        return at < 0 ? 0 : MEND[at];
    }

    /** Integer health fraction in percent (0 when there is no capacity). */
    public static int healthPercent(int health, int max) {
        if (max <= 0) return 0;
        // Integer division truncates before clamping to 0..100: health 7 of max 20 gives 700 / 20
        // = 35; overfull or negative health is clamped into range.
        return Math.max(0, Math.min(100, health * 100 / max));
    }

    /**
     * Whether a patch of this worth is worth spending now: the drone is missing at least
     * the worth, or it is below half health.
     */
    public static boolean spends(int health, int max, int worth) {
        // A full or overfull drone, or a worthless patch, never spends. Example: max 100, health
        // 60, worth 100 gives missing 40 < 100 and 60% not under 50, so no; at health 40 the
        // percent drops under 50 and it spends anyway.
        int missing = max - health;
        if (missing <= 0 || worth <= 0) return false;
        return missing >= worth || healthPercent(health, max) < MEND_RETURN_PERCENT;
    }

    /**
     * Whether plating should be spent on this drone now: at the dock as {@link #spends}
     * decides, elsewhere only when it is hurt below half health.
     */
    public static boolean mustMend(boolean hasPlating, int health, int max, int worth,
                                   boolean atDock) {
        if (!hasPlating) return false;
        if (atDock) return spends(health, max, worth);
        // Off the dock the worth is ignored: only falling under MEND_RETURN_PERCENT of capacity
        // triggers a patch.
        return max > health && healthPercent(health, max) < MEND_RETURN_PERCENT;
    }

    /** Health after a patch, capped at the capacity: a mend can never overheal. */
    public static int mended(int health, int max, int worth) {
        // A negative worth counts as 0 so a patch never lowers health, and the result is floored
        // at 0. Example: health 95, max 100, worth 10 gives 100, not 105.
        return Math.max(0, Math.min(max, health + Math.max(0, worth)));
    }

    /**
     * Joules a dock gives one drone this tick, tightest limit winning. The per-tick rate is
     * shared by everything already given this tick.
     */
    public static long given(long wanted, long stored, long givenThisTick) {
        // What is left of DOCK_RATE after earlier drones this tick; once 20,000 J have gone out,
        // later drones get 0 until the caller starts a new tick with givenThisTick back at 0.
        long left = Math.max(0, DOCK_RATE - Math.max(0, givenThisTick));
        // The smallest of want, bank and remaining rate, each floored at 0. Example: wants 15,000,
        // bank 50,000, 10,000 already given leaves 10,000, so 10,000 is given.
        return Math.max(0, Math.min(Math.max(0, wanted),
                Math.min(Math.max(0, stored), left)));
    }

    /** Joules a dock may still bank this tick. */
    public static long taken(long offered, long stored) {
        // Room is what the bank still lacks below DOCK_STORE; intake is also capped at DOCK_RATE
        // per call. Example: stored 3,990,000 and offered 30,000 gives room 10,000, so 10,000 is
        // taken.
        long room = Math.max(0, DOCK_STORE - Math.max(0, stored));
        return Math.max(0, Math.min(Math.max(0, offered), Math.min(room, DOCK_RATE)));
    }

    /** Cockpit factor in tenths per drone kind; 0 means the kind cannot be piloted. */
    public static final int[] COCKPIT_TENTHS = {0, 0, 0, 0, 20};

    public static final int PILOT_TURN_DEGREES = 10;

    /** Backward input keeps this percent of its authority. */
    public static final int BACK_PERCENT = 30;

    /** Sideways input keeps this percent of its authority. */
    public static final int STRAFE_PERCENT = 50;

    public static final int STOMP_MOTES = 20;

    /** Shake amplitude, in tenths. */
    public static final int SHAKE_TENTHS = 10;

    /** Whether this body can be ridden at all; 0 on the table means it cannot. */
    public static boolean canPilot(int kind) {
        // Bounds-checked, so a negative or unknown kind is not pilotable; with this table only
        // kind 4 is.
        return kind >= 0 && kind < COCKPIT_TENTHS.length && COCKPIT_TENTHS[kind] > 0;
    }

    /** Cockpit factor for this body, 0 when it cannot be piloted. */
    public static double seat(int kind) {
        // Tenths become a factor: 20 tenths gives 2.0 for kind 4.
        return canPilot(kind) ? COCKPIT_TENTHS[kind] / 10.0 : 0.0;
    }
    /** Convert one ridden-drone input sample into what may actually become velocity. */
    public static double[] riddenInput(double across, double along) {
        // Sideways input is always halved; forward input passes unchanged and only negative
        // (backward) input is cut to 30%. Example: across 1.0, along -1.0 gives {0.5, -0.3}.
        double side = across * STRAFE_PERCENT / 100.0;
        double ahead = along < 0.0 ? along * BACK_PERCENT / 100.0 : along;
        return new double[] {side, ahead};
    }

    /**
     * Steps an angle in degrees toward a target by at most the size of step, taking the short way
     * round. The gap is first wrapped into -180..180: from 170 to -170 the raw gap is -340,
     * wrapped to 20, so a step of 10 returns 180. The returned angle itself is not wrapped.
     */
    public static float turnToward(float from, float to, float step) {
        float gap = to - from;
        while (gap < -180.0F) gap += 360.0F;
        while (gap >= 180.0F) gap -= 360.0F;
        // The sign of step is dropped, so a negative step still turns toward the target.
        float most = Math.abs(step);
        return from + Math.max(-most, Math.min(most, gap));
    }

    /**
     * A sine wave of amplitude SHAKE_TENTHS / 10 = 1.0, scaled by pace clamped to 0..1; stride is
     * read as radians. Example: stride pi/2 at pace 0.5 gives 0.5, and a pace above 1 still gives
     * at most 1.0.
     */
    public static float shake(float stride, float pace) {
        float full = Math.max(0.0F, Math.min(1.0F, pace));
        return (float) Math.sin(stride) * SHAKE_TENTHS / 10.0F * full;
    }

    /** Array names, by index. */
    public static final String[] ARRAYS = {"none", "ring", "spear", "wall"};
    /**
     * Indexes into ARRAYS; clampArray and nextArray bound by ARRAYS.length, so the two must stay
     * in step.
     */
    public static final int NO_ARRAY = 0, RING_ARRAY = 1, SPEAR_ARRAY = 2, WALL_ARRAY = 3;

    public static final int ARRAY_MOST = 20;
    public static final int RING_RADIUS_TENTHS = 60;   // six-block ring
    public static final int WALL_RADIUS_TENTHS = 30;   // three-block ring
    public static final int SPEAR_START_TENTHS = 30;   // just ahead of the owner
    public static final int SPEAR_GAP_TENTHS = 20;     // stand off between ranks
    public static final int SPIN_TENTHS = 20;
    public static final int ARRAY_HOVER_TENTHS = 30;
    /** Damage bonus percent per member past the first. */
    public static final int BONUS_PERCENT = 10;
    /**
     * Cap for bonusPercent, reached at 11 members: (11 - 1) * 10 = 100.
     */
    public static final int BONUS_MOST_PERCENT = 100;
    /** Ticks of confusion: five seconds. */
    public static final int CONFUSION_TICKS = 100;

    /**
     * Anything outside the table falls back to NO_ARRAY rather than throwing.
     */
    public static int clampArray(int array) {
        return array >= 0 && array < ARRAYS.length ? array : NO_ARRAY;
    }

    /**
     * Cycles none, ring, spear, wall and back to none; an invalid value first clamps to none and
     * so steps to ring.
     */
    public static int nextArray(int array) {
        return (clampArray(array) + 1) % ARRAYS.length;
    }

    /**
     * Only the ring counts; none, spear and wall do not.
     */
    public static boolean onFoe(int array) {
        return clampArray(array) == RING_ARRAY;
    }

    /** Percent extra damage for a squad of this many: 10% per member past the first,
     *  capped at +100%. A lone drone earns nothing. */
    public static int bonusPercent(int members) {
        // Example: 4 members give 30%; zero or negative members clamp to no bonus, never a
        // penalty.
        return Math.min(BONUS_MOST_PERCENT, Math.max(0, members - 1) * BONUS_PERCENT);
    }

    /**
     * Float division keeps the fraction: 8 damage with 4 members gives 8 * 130 / 100 = 10.4.
     */
    public static float strengthened(float damage, int members) {
        return damage * (100 + bonusPercent(members)) / 100.0F;
    }

    /**
     * Offset of a slot from its owner, as {x, z}.
     *
     * Ring and wall share one circle and differ only in radius; members are spread evenly
     * around it and turned by the spin. The spear lines members up along the heading, one
     * rank after another.
     */
    public static double[] slot(int array, int slot, int members, double spinDegrees, double headingDegrees) {
        int kind = clampArray(array);
        // With no array every member sits on the owner.
        if (kind == NO_ARRAY) return new double[]{0, 0};
        int count = Math.max(1, members);
        // Fewer than one member counts as one and the slot is clamped into 0..count-1, so an
        // out-of-range slot shares the last member's place instead of failing.
        int index = Math.max(0, Math.min(count - 1, slot));
        if (kind == SPEAR_ARRAY) {
            // The first rank stands 3 blocks out and each later rank 2 more: slot 2 is 3 + 2 * 2 =
            // 7 blocks ahead.
            double reach = (SPEAR_START_TENTHS + index * SPEAR_GAP_TENTHS) / 10.0;
            double heading = Math.toRadians(headingDegrees);
            // {-sin, cos} puts heading 0 along +z and 90 degrees along -x, the same convention
            // heading() returns.
            return new double[]{-Math.sin(heading) * reach, Math.cos(heading) * reach};
        }
        double radius = (kind == RING_ARRAY ? RING_RADIUS_TENTHS : WALL_RADIUS_TENTHS) / 10.0;
        // Slots are spaced 360 / count degrees apart and rotated by the spin. Example: ring of 4
        // with spin 0 puts slot 1 at 90 degrees, about {-6, 0}.
        double angle = Math.toRadians(360.0 * index / count + spinDegrees);
        return new double[]{-Math.sin(angle) * radius, Math.cos(angle) * radius};
    }

    public static double heading(double fromX, double fromZ, double toX, double toZ) {
        // Inverse of slot's mapping: atan2(-dx, dz) gives 0 for a target straight along +z and 90
        // for one along -x, within -180..180.
        return Math.toDegrees(Math.atan2(-(toX - fromX), toZ - fromZ));
    }

    // ---------- experience and rank ----------

    public static final String[] RANKS = {"fledgling", "seasoned", "veteran", "ace", "legend"};
    /**
     * Parallel to RANKS; rank() keeps the highest index whose threshold is met, so thresholds must
     * rise for ranks to come in order.
     */
    public static final int[] RANK_XP = {0, 100, 300, 600, 1000};

    /** The rank from which a drone counts as a veteran. */
    public static final int VETERAN = 2;

    /** Experience per kill. */
    public static final int KILL_XP = 10;
    /** Blocks travelled per point of experience. */
    public static final int TRAVEL_BLOCKS_PER_XP = 100;
    /** Pace bonus percent per rank. */
    public static final int RANK_PACE_PERCENT = 10;
    /** Health bonus percent per rank. */
    public static final int RANK_HEALTH_PERCENT = 10;
    /** Longest step, in tenths of a block, that still counts as travel. */
    public static final int TRAVEL_MOST_TENTHS = 100;

    /** Experience from kills and blocks travelled, capped at {@link Integer#MAX_VALUE}. */
    public static int experience(int kills, long travelledBlocks) {
        // Kills times KILL_XP is computed in long and travel is integer-divided: 5 kills and 250
        // blocks give 50 + 2 = 52. Negative inputs count as 0 and the long sum is capped before
        // the cast.
        return (int) Math.min(Integer.MAX_VALUE,
                Math.max(0, kills) * (long) KILL_XP + Math.max(0, travelledBlocks) / TRAVEL_BLOCKS_PER_XP);
    }

    public static int rank(int experience) {
        int rank = 0;
        // Scans every threshold and keeps the last one met, so 600 gives ace (3); negative
        // experience meets none and stays fledgling.
        for (int i = 0; i < RANK_XP.length; i++) if (experience >= RANK_XP[i]) rank = i;
        return rank;
    }

    public static int clampRank(int rank) {
        // Clamps into 0..4 so the bonus helpers accept any int.
        return Math.max(0, Math.min(RANKS.length - 1, rank));
    }

    public static boolean veteran(int rank) {
        // Veteran, ace and legend qualify.
        return clampRank(rank) >= VETERAN;
    }

    /** Percent its pace is boosted (0 for a fledgling). */
    public static int pacePercent(int rank) {
        // Example: ace (3) gives 30%; ranks past the table count as legend, 40%.
        return clampRank(rank) * RANK_PACE_PERCENT;
    }

    /** Percent its health is boosted (0 for a fledgling). */
    public static int healthPercent(int rank) {
        // Overloads healthPercent(int, int), which returns a health fraction rather than a bonus;
        // the argument count decides which one runs.
        return clampRank(rank) * RANK_HEALTH_PERCENT;
    }

    /** Experience still needed for the next rank, 0 at the top. */
    public static int toNext(int experience) {
        int rank = rank(experience);
        // Example: 250 experience is rank 1 with 300 next, so 50 remain; at 1000 or more it is
        // legend and returns 0.
        return rank + 1 < RANK_XP.length ? RANK_XP[rank + 1] - experience : 0;
    }

    /**
     * A moved distance counts as travel only when it is positive and no longer than ten
     * blocks, so a teleport earns nothing.
     */
    public static boolean travels(double moved) {
        // The test is moved * 10 <= 100, so exactly 10.0 blocks still counts and 10.1 does not;
        // zero or backward movement earns nothing.
        return moved > 0 && moved * 10 <= TRAVEL_BLOCKS_PER_XP;
    }

    // ---------- jobs ----------

    public static final String[] JOBS = {"none", "harvest", "firefight", "courier", "gate", "repair", "sow"};
    /**
     * Indexes into JOBS; clampJob and takesCore bound by JOBS.length.
     */
    public static final int NO_JOB = 0, HARVEST_JOB = 1, FIREFIGHT_JOB = 2, COURIER_JOB = 3,
            GATE_JOB = 4, REPAIR_JOB = 5, SOW_JOB = 6;

    /* ---- harvest ---- */
    public static final int FIELD_RADIUS = 10;
    /**
     * The harvest field is ±10 blocks across each axis and ±3 vertically; picks need 2 blocks of
     * reach, and a load tops out at 10 stacks.
     */
    public static final int FIELD_RISE_TENTHS = 30;
    public static final int FIELD_SCAN_TICKS = 40;
    public static final int PICK_REACH_TENTHS = 20;
    public static final int LOAD_MOST = 10;
    /** Energy per pick. */
    public static final long PICK_FE = 100;

    /* ---- firefight ---- */
    public static final int WATCH_RADIUS = 20;
    /**
     * The fire watch spans ±20 blocks across and ±6 vertically; dousing reaches 3 blocks and foam
     * covers a 2-block sphere.
     */
    public static final int WATCH_RISE_TENTHS = 60;
    public static final int WATCH_SCAN_TICKS = 20;
    public static final int DOUSE_REACH_TENTHS = 30;
    public static final int FOAM_TENTHS = 20;
    /** Energy per doused fire. */
    public static final long DOUSE_FE = 200;

    public static int clampJob(int job) {
        // An unknown job falls back to none.
        return job >= 0 && job < JOBS.length ? job : NO_JOB;
    }

    /** Whether this job takes the hive core: any real job for a flying drone, only the
     *  gate for one that does not fly. */
    public static boolean takesCore(int job, boolean flies) {
        // Bounds are checked here directly, so an invalid job takes no core. Example: harvest on a
        // non-flyer takes none, gate on a non-flyer takes one.
        return job > NO_JOB && job < JOBS.length && (flies || job == GATE_JOB);
    }

    /** How far a job flies to work, in blocks from its anchor. */
    public static int reach(int job) {
        // Courier 300, gate and repair 10, sow 40, while harvest and firefight reuse their radius
        // constants; none and unknown jobs reach 0.
        if (job == HARVEST_JOB) return FIELD_RADIUS;
        if (job == COURIER_JOB) return 300;
        if (job == GATE_JOB) return 10;
        if (job == REPAIR_JOB) return 10;
        if (job == SOW_JOB) return 40;
        return job == FIREFIGHT_JOB ? WATCH_RADIUS : 0;
    }

    public static boolean inField(int dx, int dy, int dz) {
        // A box, not a sphere: each horizontal axis is checked alone, and the vertical limit is
        // compared in tenths so a dy of up to 3 passes.
        return Math.abs(dx) <= FIELD_RADIUS && Math.abs(dz) <= FIELD_RADIUS
                && Math.abs(dy) * 10 <= FIELD_RISE_TENTHS;
    }

    /**
     * Squared distances avoid a square root: 2 blocks means up to 4.0.
     */
    public static boolean canPick(double distanceSquared) {
        double reach = PICK_REACH_TENTHS / 10.0;
        return distanceSquared <= reach * reach;
    }

    public static boolean loadFull(int stacks) {
        return stacks >= LOAD_MOST;
    }

    /** Whether a harvester flies home: a full load always does; a partial one only
     *  when no ripe crops are left. */
    public static boolean flyHome(int stacks, boolean ripeLeft) {
        // Example: 3 stacks with ripe crops left stays out, 3 stacks with none left goes home, and
        // an empty harvester never goes home by this rule.
        return loadFull(stacks) || (stacks > 0 && !ripeLeft);
    }

    public static boolean inWatch(int dx, int dy, int dz) {
        // Same box shape as the harvest field, but ±20 across and a dy of up to 6.
        return Math.abs(dx) <= WATCH_RADIUS && Math.abs(dz) <= WATCH_RADIUS
                && Math.abs(dy) * 10 <= WATCH_RISE_TENTHS;
    }

    public static boolean canDouse(double distanceSquared) {
        // 3 blocks, so squared distance up to 9.
        double reach = DOUSE_REACH_TENTHS / 10.0;
        return distanceSquared <= reach * reach;
    }

    /** Within the two-block foam radius. */
    public static boolean foamed(int dx, int dy, int dz) {
        // The integer sum of squares is scaled by 100 and compared with 20 * 20 = 400, so it must
        // be at most 4: (2,0,0) and (1,1,1) qualify, (2,1,0) does not.
        return (dx * dx + dy * dy + dz * dz) * 100 <= FOAM_TENTHS * FOAM_TENTHS;
    }

    /* ---- courier, gate and repair ---- */
    /** Stacks a courier carries, per drone kind. */
    public static final int[] COURIER_STACKS = {10, 20, 40, 0, 0};
    public static final int COURIER_REACH = 300;
    public static final int COURIER_WAIT_TICKS = 100;
    public static final int DROP_REACH_TENTHS = 30;
    public static final int GATE_WATCH = 10;
    public static final int GATE_STRIKE_TENTHS = 50;
    public static final int GATE_GRACE_TICKS = 60;
    public static final int GATE_SCAN_TICKS = 10;
    public static final int GATE_FORGET_TICKS = 600;
    public static final int POST_SLACK_TENTHS = 20;
    public static final int REPAIR_FIND = 10;
    public static final int REPAIR_SCAN_TICKS = 40;
    public static final int REPAIR_REACH_TENTHS = 30;
    /** Energy per rebuilt block. */
    public static final long REPAIR_FE = 200;

    /**
     * Kinds 0, 1 and 2 carry 10, 20 and 40 stacks; kinds 3 and 4 and out-of-range kinds carry
     * none.
     */
    public static int courierStacks(int kind) {
        return kind >= 0 && kind < COURIER_STACKS.length ? COURIER_STACKS[kind] : 0;
    }

    /** Within the courier's reach of its anchor. */
    public static boolean courierReaches(long dx, long dy, long dz) {
        // Squares are formed in long arithmetic; the test is a sphere of radius 300 around the
        // anchor, unlike the harvest and watch boxes.
        return dx * dx + dy * dy + dz * dz <= (long) COURIER_REACH * COURIER_REACH;
    }

    public static boolean atDrop(double distanceSquared) {
        // 3 blocks, squared distance up to 9.
        double reach = DROP_REACH_TENTHS / 10.0;
        return distanceSquared <= reach * reach;
    }

    /** Whether a gate lets someone pass: the owner, a teammate, or a member of the
     *  owner's sect. */
    public static boolean welcome(boolean owner, boolean sameTeam, String sect, String ownerSect) {
        if (owner || sameTeam) return true;
        // Outside owner and team, the sect must be non-empty and equal to the owner's, so two null
        // or empty sects never match and a null owner sect never matches.
        return sect != null && !sect.isEmpty() && sect.equals(ownerSect);
    }

    public static boolean inGateWatch(double distanceSquared) {
        // Widened to double before multiplying; 10 blocks means squared distance up to 100.
        return distanceSquared <= GATE_WATCH * (double) GATE_WATCH;
    }

    /** Whether a warned stranger is struck: the grace is over and it is within reach. */
    public static boolean pressesOn(double distanceSquared, long sinceWarned) {
        double strike = GATE_STRIKE_TENTHS / 10.0;
        // Both must hold: a stranger within the 60-tick grace is spared, and so is one beyond 5
        // blocks (squared 25) after it.
        return sinceWarned >= GATE_GRACE_TICKS && distanceSquared <= strike * strike;
    }

    public static boolean forgotten(long since) {
        // A warning lapses after 600 ticks.
        return since >= GATE_FORGET_TICKS;
    }

    public static boolean offPost(double distanceSquared) {
        double slack = POST_SLACK_TENTHS / 10.0;
        // Strictly beyond 2 blocks (squared 4), so exactly 2 blocks is still on post.
        return distanceSquared > slack * slack;
    }

    public static boolean canRebuild(double distanceSquared) {
        double reach = REPAIR_REACH_TENTHS / 10.0;
        // 3 blocks, squared distance up to 9.
        return distanceSquared <= reach * reach;
    }

    /* ---- sowing ---- */
    public static final int SOW_RADIUS = 40;
    public static final int SOW_GAP_TENTHS = 40;
    public static final int SOW_TRIES = 20;
    public static final int SOW_SCAN_TICKS = 40;
    public static final int SOW_REACH_TENTHS = 30;
    /** Energy per sowing. */
    public static final long SOW_FE = 100;

    /** Inside the square sowing area. */
    public static boolean inSowing(int dx, int dz) {
        // Each horizontal axis is checked alone within ±40 blocks; there is no vertical limit.
        return Math.abs(dx) <= SOW_RADIUS && Math.abs(dz) <= SOW_RADIUS;
    }

    /** Whether a spot lies closer than the four-block sowing gap. */
    public static boolean crowds(int dx, int dy, int dz) {
        // Strict less-than against 40 * 40 = 1600: (3,0,2) gives 13 * 100 = 1300 and crowds, while
        // (4,0,0) gives exactly 1600 and does not.
        return (dx * dx + dy * dy + dz * dz) * 100 < SOW_GAP_TENTHS * SOW_GAP_TENTHS;
    }

    /** Close enough to sow: within three blocks. */
    public static boolean canSow(double distanceSquared) {
        double reach = SOW_REACH_TENTHS / 10.0;
        return distanceSquared <= reach * reach;
    }

    // ---------- drone personality ----------

    public static final String[] QUIRKS = {"hums", "curious", "proud"};
    public static final int GREET_RADIUS = 10;
    /** Ticks before someone may be greeted again. */
    public static final int GREET_FORGET_TICKS = 2400;
    public static final int GREET_SCAN_TICKS = 10;
    public static final int GLANCE_TICKS = 60;
    public static final int HUM_TICKS = 400;
    public static final int HOP_HUNDREDTHS = 40;

    /** Derive a quirk from a seed, so the same seed always gives the same quirk. */
    public static int quirkOf(long seed) {
        // floorMod keeps the index in 0..2 even for negative seeds: seed -1 gives 2 where % would
        // give -1.
        return (int) Math.floorMod(seed, (long) QUIRKS.length);
    }

    public static boolean knownQuirk(int quirk) {
        // Range test for quirk indexes read back from storage.
        return quirk >= 0 && quirk < QUIRKS.length;
    }

    /** Greet on arrival — the tick someone comes near, not every tick they stand there,
     *  and not again within a while. */
    public static boolean greets(boolean wasNear, boolean near, long sinceGreeted) {
        // Fires only on the rising edge: near now, not near at the last check, and at least 2400
        // ticks since the last greeting; the caller keeps wasNear and that time between calls.
        return near && !wasNear && sinceGreeted >= GREET_FORGET_TICKS;
    }

    /** Near enough to get a glance or a hop. */
    public static boolean nearOwner(double distanceSquared) {
        // 10 blocks, squared distance up to 100.
        return distanceSquared <= GREET_RADIUS * (double) GREET_RADIUS;
    }
}
