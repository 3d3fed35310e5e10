/*
 * Pure rules for vent ducts, with no world access, so the game side can feed in plain numbers and
 * flags. Kinds and grades are small integers that index parallel lists and tables, and every
 * lookup clamps them, so bad input falls back to the first kind or the nearest grade. A line is
 * found by walk over a Ground, then described by leader, lineKind, lineGrade and shares. Its air
 * is an amount that heldAt and pressure convert to and from pressure. Each tick its ends, hatches
 * and fans adjust a {gas, amount} pair. Faces are numbered so each axis owns one even/odd pair,
 * which opposite, axis, links and laidAxis all depend on.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VentRules {

    /**
     * No instances; every member is static.
     */
    private VentRules() {
    }

    /* ---- the two varieties ---- */

    public static final int VENT = 0;
    public static final int SEALED = 1;

    /** Names of the duct kinds, indexed by kind. */
    public static final List<String> KINDS = List.of(
            "vent_duct",    // open ends, carries air
            "sealed_duct"); // closed ends, keeps the air inside

    /** Parallel to {@link #KINDS}: whether air moves in and out at the open ends. */
    public static final List<Boolean> AIR_THROUGH_ENDS = List.of(true, false);

    /** Parallel to {@link #KINDS}: whether it lets a player or mob pass through. */
    public static final List<Boolean> WAY_THROUGH = List.of(true, false);

    /**
     * Clamps a kind into the range of KINDS and sends anything unknown, ANY_KIND (-1) included, to
     * VENT (0): kind(5) and kind(-1) both give 0, so the lookups below never go out of range.
     */
    public static int kind(int kind) {
        return kind >= 0 && kind < KINDS.size() ? kind : 0;
    }

    /** Whether air moves through its ends. */
    public static boolean airThroughEnds(int kind) {
        return AIR_THROUGH_ENDS.get(kind(kind));
    }

    /** Whether a player or mob can pass through it at all. */
    public static boolean wayThrough(int kind) {
        return WAY_THROUGH.get(kind(kind));
    }

    /** Whether it keeps air from leaking in and out. */
    public static boolean airtight(int kind) {
        // With the two tables as given, only SEALED (no way through and no air through its ends)
        // is airtight; VENT is not.
        return !wayThrough(kind) && !airThroughEnds(kind);
    }

    /* ---- grades ---- */

    /** Number of duct grades. */
    public static final int GRADES = 5;

    /**
     * Clamps to 0..GRADES-1: grade(7) is 4 and grade(-3) is 0, so every table indexed by grade is
     * read in range.
     */
    public static int grade(int grade) {
        return Math.max(0, Math.min(GRADES - 1, grade));
    }

    /* ---- faces ---- */

    /** Number of faces of a block. */
    public static final int FACES = 6;
    /** What a face of a duct is, as given by {@link #links}. */
    public static final int WALL = 0;   // closed wall
    public static final int JOIN = 1;   // joined to a neighbour
    public static final int OPEN = 2;   // open end

    /** Names of the face links, indexed by link. */
    public static final List<String> LINKS = List.of("wall", "join", "open");
    /** A kind that is not known and joins any other. */
    public static final int ANY_KIND = -1;

    /* ---- crawl in ---- */

    public static final int CRAWL_REACH = 30;

    /**
     * Whether a duct joins its neighbour on a face: another duct only of the same kind, a segment only
     * at its back, a fan only at its end, anything else only if it holds fluid.
     */
    public static boolean joins(boolean duct, boolean sameKind,
                                boolean segment, boolean segmentBack,
                                boolean fan, boolean fanEnd,
                                boolean holdsFluid) {
        // The checks run in this order, so a neighbour flagged as both duct and segment is judged
        // by sameKind alone. holdsFluid counts only when the neighbour is none of the three.
        if (duct) return sameKind;
        if (segment) return segmentBack;
        if (fan) return fanEnd;
        return holdsFluid;
    }

    /** Wall thickness of a duct, in pixels. */
    public static final int WALL_PIXELS = 2;
    /** Pixels along the side of a block. */
    public static final int BLOCK_PIXELS = 16;

    /**
     * Marks each of the six faces as wall, joined or open.
     * A duct joined on one face is open on the opposite one; a duct joined nowhere is open at both
     * ends of its laid axis.
     */
    public static int[] links(boolean[] joined, int laidAxis) {
        // Every face starts as WALL because a new int array is all zero and WALL is 0.
        int[] out = new int[FACES];
        int count = 0;
        int only = -1;
        for (int face = 0; face < FACES; face++) {
            // A null or short joined array counts its missing faces as not joined.
            if (joined != null && face < joined.length && joined[face]) {
                out[face] = JOIN;
                count++;
                only = face;
            }
        }
        // With one join on face 2 the result is join on 2, open on 3 and wall elsewhere. With two
        // or more joins nothing is open. With none, the laid axis (clamped to 0..2) opens both its
        // faces, so axis 1 opens faces 2 and 3.
        if (count == 1) {
            out[opposite(only)] = OPEN;
        } else if (count == 0) {
            int axis = Math.max(0, Math.min(2, laidAxis));
            out[axis * 2] = OPEN;
            out[axis * 2 + 1] = OPEN;
        }
        return out;
    }

    /** The face opposite to the given one. */
    public static int opposite(int face) {
        // Flips the lowest bit, 0↔1, 2↔3, 4↔5, which works because the two faces of an axis are
        // numbered 2k and 2k+1.
        return face ^ 1;
    }

    /** The axis a face lies on, 0 to 2. */
    public static int axis(int face) {
        // Halves the face number, so faces 4 and 5 give axis 2. Out-of-range faces are clamped: 7
        // gives 3 and then 2, and -1 gives -1 and then 0.
        return Math.max(0, Math.min(2, face >> 1));
    }

    /** The axis along which both ends are open, or the fallback when there is none. */
    public static int laidAxis(int[] links, int fallback) {
        // The first axis, lowest first, whose two faces are both open wins; for a result of links
        // with no joins this is the axis it was laid on. A null or short array goes straight to
        // the clamped fallback.
        if (links != null && links.length >= FACES) {
            for (int axis = 0; axis < 3; axis++) {
                if (links[axis * 2] == OPEN && links[axis * 2 + 1] == OPEN) return axis;
            }
        }
        return Math.max(0, Math.min(2, fallback));
    }

    /* ---- a line ---- */

    /** What a walk along a line needs to know of the world, by packed position. */
    public interface Ground {
        /**
         * walk asks this for the start and for each neighbour before taking it in.
         */
        boolean member(long key);

        /**
         * walk asks this on both sides of a face, and a link counts only when both sides answer
         * true.
         */
        boolean joined(long key, int face);

        /**
         * May answer ANY_KIND, which walk lets join a line of any kind.
         */
        int kind(long key);

        /**
         * Gives the packed key of the neighbour across the face; walk only compares and stores
         * keys and never looks inside them.
         */
        long step(long key, int face);
    }

    /**
     * Collects the ducts joined to the start, breadth first, up to {@link #MOST_BLOCKS}.
     * A duct of a known kind other than the line's is not taken in.
     */
    public static List<Long> walk(Ground ground, long start) {
        // Returns the start first, then the rest in breadth-first order; a null ground or a start
        // that is not a member gives an empty list.
        List<Long> out = new ArrayList<>();
        if (ground == null || !ground.member(start)) return out;
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        out.add(start);
        // The line's kind is the start's. If that is ANY_KIND, the first neighbour taken in fixes
        // it: with an ANY start and a VENT neighbour, every later SEALED neighbour is skipped
        // while ANY neighbours still join.
        int kind = ground.kind(start);
        while (!queue.isEmpty() && out.size() < MOST_BLOCKS) {
            long place = queue.poll();
            for (int face = 0; face < FACES; face++) {
                if (!ground.joined(place, face)) continue;
                long next = ground.step(place, face);
                // A neighbour that fails a check is not marked seen, so it may be offered again
                // from another member of the line.
                if (seen.contains(next) || !ground.member(next)) continue;
                // Both sides have to join; one side shut is just lying next to it.
                if (!ground.joined(next, opposite(face))) continue;
                int theirs = ground.kind(next);
                if (kind != ANY_KIND && theirs != ANY_KIND && theirs != kind) continue;
                if (kind == ANY_KIND) kind = theirs;
                seen.add(next);
                queue.add(next);
                out.add(next);
                // Stopping here as well as in the loop test keeps the list at no more than
                // MOST_BLOCKS entries, even partway through one block's faces.
                if (out.size() >= MOST_BLOCKS) break;
            }
        }
        return out;
    }

    /** The lowest position in the line, standing for the whole line. */
    public static long leader(List<Long> line) {
        // The numerically smallest key, whatever the list order; a null or empty list gives
        // Long.MAX_VALUE.
        long low = Long.MAX_VALUE;
        if (line != null) {
            for (long place : line) low = Math.min(low, place);
        }
        return low;
    }

    /** The kind of a line: the first known kind in it, else the first kind. */
    public static int lineKind(int[] kinds) {
        // ANY_KIND entries are skipped and the first known one is clamped, so {-1, 1} gives SEALED
        // and {-1, 9} gives VENT; a null or all-ANY array gives 0.
        if (kinds != null) {
            for (int kind : kinds) {
                if (kind != ANY_KIND) return kind(kind);
            }
        }
        return 0;
    }

    /** The lowest grade in the line is the grade of the whole line. */
    public static int lineGrade(int[] grades) {
        // Negative grades count as unknown and are skipped. The rest are clamped before taking the
        // minimum, so {3, -1, 7} gives min(3, 4) = 3, and a null or all-negative array gives 0.
        int low = -1;
        if (grades != null) {
            for (int grade : grades) {
                if (grade < 0) continue;
                low = low < 0 ? grade(grade) : Math.min(low, grade(grade));
            }
        }
        return Math.max(0, low);
    }

    /** Most ducts a walk takes into one line. */
    public static final int MOST_BLOCKS = 1000;

    /**
     * Splits what a line holds evenly over its blocks, the remainder going to the first ones.
     */
    public static long[] shares(long held, int blocks) {
        // A block count of zero or less gives an empty array, and a negative amount is treated as
        // 0. For held 10 over 3 blocks, each is 3 and left is 1, giving {4, 3, 3}; the shares
        // always sum to the clamped amount.
        int n = Math.max(0, blocks);
        long[] out = new long[n];
        if (n == 0) return out;
        long whole = Math.max(0, held);
        long each = whole / n;
        long left = whole - each * n;
        for (int i = 0; i < n; i++) out[i] = each + (i < left ? 1 : 0);
        return out;
    }

    /**
     * The gas most held over the given parts, with its summed amount: {gas, amount}.
     */
    public static long[] oneGas(int[] gases, long[] held) {
        // Gas 0 and amounts of zero or less are left out, and amounts of the same gas are summed.
        // The map keeps first-seen order and only a strictly larger sum replaces the leader, so a
        // tie goes to the gas seen first. Gases {2, 5, 2} holding {30, 50, 30} sum to 2 → 60 and 5
        // → 50, giving {2, 60}. When nothing counts the result is {0, 0}, and arrays of unequal
        // length are read only as far as the shorter one.
        Map<Integer, Long> by = new LinkedHashMap<>();
        int n = (gases == null || held == null) ? 0 : Math.min(gases.length, held.length);
        for (int i = 0; i < n; i++) {
            if (gases[i] == 0 || held[i] <= 0) continue;
            by.merge(gases[i], held[i], Long::sum);
        }
        int gas = 0;
        long most = 0;
        for (var one : by.entrySet()) {
            if (one.getValue() > most) {
                most = one.getValue();
                gas = one.getKey();
            }
        }
        return new long[]{gas, most};
    }

    /* ---- does a body pass through it ---- */

    /** Inner width of a duct, in blocks. */
    public static double hollow() {
        // 0.75 equals (BLOCK_PIXELS - 2 × WALL_PIXELS) / BLOCK_PIXELS = 12 / 16.
        return 0.75;
    }

    /** Whether a body of this size fits through a duct. */
    public static boolean fits(double width, double height) {
        // Zero or negative sizes never fit; a body exactly 0.75 wide and 0.75 high does.
        return width > 0 && height > 0 && width <= hollow() && height <= hollow();
    }

    /** Players always pass; anything else only if it fits. */
    public static boolean passes(boolean player, double width, double height) {
        return player || fits(width, height);
    }

    /** How much a line moves, by grade. */
    public static final long[] LINE_RATE = {100, 200, 400, 800, 1600};

    /**
     * The rate doubles with each grade from 100; out-of-range grades use the nearest end of the
     * table.
     */
    public static long lineRate(int grade) {
        return LINE_RATE[grade(grade)];
    }

    /* ---- keep how much air in ---- */

    /** Volume of one duct block. */
    public static final long DUCT_VOLUME = 1000;
    /** Pressure of plain air. */
    public static final int ATMOSPHERE = 100;
    /** Highest pressure a line holds. */
    public static final int MOST_PRESSURE = 200;

    /** Most a line of this many blocks can hold. */
    public static long capacity(int blocks) {
        // Equals blocks × 2000, so 3 blocks hold at most 6000.
        return heldAt(MOST_PRESSURE, blocks);
    }

    /** Most a single block can hold. */
    public static long blockCapacity() {
        return capacity(1);
    }

    /** The amount held at the given pressure in this many blocks. */
    public static long heldAt(int pressure, int blocks) {
        // Multiplies before dividing so only the last step truncates: pressure 150 over 2 blocks
        // gives 150 × 2 × 1000 / 100 = 3000. A negative pressure or block count gives 0.
        return Math.max(0, (long) Math.max(0, pressure) * Math.max(0, blocks) * DUCT_VOLUME / ATMOSPHERE);
    }

    /** Pressure of a line holding this much in this many blocks, at most {@link #MOST_PRESSURE}. */
    public static int pressure(long held, int blocks) {
        // The inverse of heldAt, truncated and capped: 3000 in 2 blocks gives 3000 × 100 / 2000 =
        // 150, while 9000 in 2 blocks gives 450, which is cut to 200.
        if (blocks <= 0) return 0;
        long volume = blocks * DUCT_VOLUME;
        return (int) Math.min(MOST_PRESSURE, Math.max(0, held) * ATMOSPHERE / volume);
    }

    /* ---- where the line ends ---- */

    /** An open end to the void. */
    public static final int VOID = 0;
    /** An open end to world air. */
    public static final int OUTDOORS = 1;
    /** An open end into a room. */
    public static final int ROOM = 2;
    /** A closed end. */
    public static final int SHUT = 3;

    /** Names of the places, indexed by place. */
    public static final List<String> PLACES = List.of("void", "outdoors", "room", "shut");

    /** What an end of a line faces. */
    public static int place(boolean blocked, boolean worldAir, boolean seesSky) {
        // Being blocked outranks world air, and an end with neither world air nor sky counts as
        // shut; this method returns only VOID, OUTDOORS or SHUT.
        if (blocked) return SHUT;
        if (worldAir) return OUTDOORS;
        return seesSky ? VOID : SHUT;
    }

    /** The pressure at a place: plain air outdoors, the room's oxygen in a room, 0 elsewhere. */
    public static int placePressure(int place, int roomOxygen) {
        // Room oxygen is clamped to 0..ATMOSPHERE; VOID, SHUT and any unknown place give 0.
        return switch (place) {
            case OUTDOORS -> ATMOSPHERE;
            case ROOM -> Math.max(0, Math.min(ATMOSPHERE, roomOxygen));
            default -> 0;
        };
    }

    /**
     * How much moves into (positive) or out of (negative) a line toward the pressure of a place,
     * at most rate.
     */
    public static long toward(long held, int blocks, int placePressure, long rate) {
        // The place pressure is clamped to 0..MOST_PRESSURE and turned into an amount for this
        // many blocks, then the gap is closed by at most rate. Held 1000 in 2 blocks toward
        // pressure 100 at rate 400: the target is 2000, so the result is +400. Held 5000 toward
        // the same target gives -400, and an exact match gives 0.
        long target = heldAt(Math.max(0, Math.min(MOST_PRESSURE, placePressure)), blocks);
        long now = Math.max(0, held);
        long limit = Math.max(0, rate);
        if (target > now) return Math.min(limit, target - now);
        return -Math.min(limit, now - target);
    }

    /** Least a line must hold to breathe into a room. */
    public static final long BREATH = 10L;

    /** Whether an oxygen line breathes into a read room whose oxygen is below both plain air and the line's pressure. */
    public static boolean breathes(boolean oxygen, long held, int linePressure,
                                   boolean read, int roomOxygen) {
        // The line must also hold at least BREATH, and its pressure must exceed the room's oxygen,
        // clamped at 0.
        return oxygen && held >= BREATH && read && roomOxygen < ATMOSPHERE
                && linePressure > Math.max(0, roomOxygen);
    }

    /** Whether a segment lets air through: a passable kind on a line open to the void. */
    public static boolean segmentOpen(int kind, boolean lineToVoid) {
        // Only VENT has a way through, so a SEALED segment never lets air through.
        return wayThrough(kind) && lineToVoid;
    }

    /* ---- vent hatches ---- */

    /** Name of the vent hatch. */
    public static final String HATCH = "vent_hatch";

    /** Ticks for a hatch door to swing fully. */
    public static final int SWING_TICKS = 10;

    /** How far a hatch door swings open, in degrees. */
    public static final int SWING_DEGREES = 90;
    /** Most rungs a hatch lowers. */
    public static final int LADDER_MOST = 10;

    /** The down face. */
    public static final int FACE_DOWN = 0;
    /** The up face. */
    public static final int FACE_UP = 1;

    /** Steps the swing one tick toward open or shut. */
    public static int nextSwing(int at, boolean open) {
        // Moves one tick and clamps to 0..SWING_TICKS, so repeated calls settle at fully shut or
        // fully open.
        int next = open ? at + 1 : at - 1;
        return Math.max(0, Math.min(SWING_TICKS, next));
    }

    /** How far open the door is, 0 to 1, between the last and this tick. */
    public static float swung(int last, int now, float partial) {
        // Interpolates between the two tick values, with partial clamped to 0..1: last 4, now 5
        // and partial 0.5 give 4.5, and dividing by SWING_TICKS gives 0.45.
        float at = last + (now - last) * Math.max(0.0F, Math.min(1.0F, partial));
        return Math.max(0.0F, Math.min(1.0F, at / SWING_TICKS));
    }

    /** The door's angle for how far it has swung. */
    public static float swingDegrees(float swung) {
        // A swing of 0.45 gives 40.5 degrees.
        return Math.max(0.0F, Math.min(1.0F, swung)) * SWING_DEGREES;
    }

    /** Open state after a redstone update: a change in power sets it, otherwise it stays. */
    public static boolean poweredOpen(boolean wasPowered, boolean powered, boolean open) {
        // Only a change of power sets the state: off to on opens, on to off shuts, and an
        // unchanged signal keeps whatever open state the hatch already had.
        return wasPowered == powered ? open : powered;
    }

    /** Whether a hatch lets air through: its door is open and the segment is open. */
    public static boolean hatchAir(boolean doorOpen, int kind, boolean lineToVoid) {
        return doorOpen && segmentOpen(kind, lineToVoid);
    }

    /**
     * Whether a hatch breathes into the world: the door is open, air does not pass through, and the line breathes.
     */
    public static boolean hatchBreathes(boolean doorOpen, boolean airOpen, boolean oxygen, long held,
                                        int linePressure, boolean read, int roomOxygen) {
        // Requires that air is not passing through the hatch, so one hatch never both passes air
        // and breathes.
        return doorOpen && !airOpen && breathes(oxygen, held, linePressure, read, roomOxygen);
    }

    /** Whether a hatch lets a player or mob through: whenever the door is open, whatever the line kind. */
    public static boolean hatchPasses(boolean doorOpen) {
        // Unlike wayThrough, this ignores the kind.
        return doorOpen;
    }

    /** Whether an open hatch on the down or up face can be climbed. */
    public static boolean hatchClimbed(int face, boolean doorOpen) {
        // FACE_DOWN and FACE_UP are 0 and 1, the pair on axis 0 in the face numbering that
        // opposite uses.
        return doorOpen && (face == FACE_DOWN || face == FACE_UP);
    }

    /** Whether an open hatch lowers a ladder: only on the down face. */
    public static boolean lowersLadder(int face, boolean doorOpen) {
        return doorOpen && face == FACE_DOWN;
    }

    /**
     * Rungs a ladder hangs: one per air block below, at most {@link #LADDER_MOST}.
     */
    public static int ladderRungs(boolean[] airBelow) {
        int rungs = 0;
        // Counts only the leading true entries: {true, true, false, true} gives 2. A null array
        // gives 0, and more than LADDER_MOST air blocks still gives 10.
        while (airBelow != null && rungs < airBelow.length && rungs < LADDER_MOST
                && airBelow[rungs]) {
            rungs++;
        }
        return rungs;
    }

    /** Whether a rung hangs: under another rung or under an open ceiling hatch. */
    public static boolean rungHangs(boolean rungAbove, boolean openCeilingHatchAbove) {
        return rungAbove || openCeilingHatchAbove;
    }

    /* ---- fans ---- */

    /** A fan grade: how much it moves and how much power it draws. */
    public record FanGrade(long rate, long draw) {
    }

    /**
     * Indexed by grade: each fan's rate is twice the LINE_RATE of its grade, and each draw is a
     * tenth of its rate.
     */
    public static final List<FanGrade> FANS = List.of(
            new FanGrade(200, 20),
            new FanGrade(400, 40),
            new FanGrade(800, 80),
            new FanGrade(1600, 160),
            new FanGrade(3200, 320)
    );

    public static FanGrade fan(int grade) {
        return FANS.get(grade(grade));
    }

    public static long fanRate(int grade) {
        return fan(grade).rate();
    }

    public static long fanDraw(int grade) {
        return fan(grade).draw();
    }

    /**
     * A fan stores {@link #FAN_SECONDS} seconds of power and runs only with at least one second stored.
     */
    public static final int FAN_SECONDS = 10;
    /**
     * fanSecond multiplies a grade's draw by this.
     */
    public static final int SECOND_TICKS = 20;
    /** Gas id of plain world air. */
    public static final int WORLD_AIR = 3;

    /**
     * For grade 0 this is 20 × 20 = 400, so fanStore holds 400 × 10 = 4000.
     */
    public static long fanSecond(int grade) {
        return fanDraw(grade) * SECOND_TICKS;
    }

    public static long fanStore(int grade) {
        return fanSecond(grade) * FAN_SECONDS;
    }

    /**
     * The fan needs at least one fanSecond stored, which is 400 for grade 0.
     */
    public static boolean fanRuns(boolean allowed, long stored, int grade) {
        return allowed && stored >= fanSecond(grade);
    }

    /**
     * How much a fan moves: at most its rate, what the line behind holds, and the room left in the line in front.
     */
    public static long drive(long backHeld, long frontHeld, int frontBlocks, long rate) {
        // The room is the front line's capacity minus what it holds, never below 0. With back 500,
        // front 1500 in 1 block and rate 200, the capacity is 2000 and the room 500, so 200 moves;
        // a front line over capacity takes nothing.
        long room = Math.max(0, capacity(frontBlocks) - Math.max(0, frontHeld));
        return Math.max(0, Math.min(Math.max(0, rate), Math.min(Math.max(0, backHeld), room)));
    }

    /** Whether a running fan opens its front line to the void. */
    public static boolean fanOpen(boolean running, boolean frontToVoid) {
        return running && frontToVoid;
    }

    /** Whether two running fans both blow in or both blow out. */
    public static boolean fight(boolean oneRuns, boolean oneBlowsIn,
                                boolean otherRuns, boolean otherBlowsIn) {
        // False unless both run; two fans blowing in opposite directions do not fight.
        return oneRuns && otherRuns && oneBlowsIn == otherBlowsIn;
    }

    /** Whether a line holding one gas takes the offered one. */
    public static boolean takes(int held, long amount, int offered) {
        // Delegates to OxygenRules.takesGas.
        return OxygenRules.takesGas(held, amount, offered);
    }

    /** Whether the giving side is drawn from: it gives and the other side does not take. */
    public static boolean drawnFrom(boolean gives, boolean takes) {
        return gives && !takes;
    }

    /**
     * One step of a line's end at a place: {gas, amount} after it.
     * <p>
     * The void drains the line; outdoors, other gas is flushed out, or else the line fills with world air;
     * other places leave it as it is.
     */
    public static long[] afterPlace(int gas, long held, int blocks, int place, long rate) {
        // A negative amount counts as 0. The void drains toward pressure 0 and removes min(rate,
        // held), so 500 at rate 200 leaves 300.
        long now = Math.max(0, held);
        if (place == VOID) {
            long out = -toward(now, blocks, 0, rate);
            long left = now - out;
            return new long[]{left <= 0 ? 0 : gas, left};
        }
        if (place == OUTDOORS) {
            // A gas other than world air is flushed out at up to rate, and no world air comes in
            // on this step.
            if (now > 0 && gas != WORLD_AIR && gas != 0) {
                long out = Math.min(now, Math.max(0, rate));
                long left = now - out;
                return new long[]{left <= 0 ? 0 : gas, left};
            }
            // Otherwise the line moves toward atmospheric pressure and whatever it holds is
            // labelled WORLD_AIR: an empty single block at rate 200 aims at 1000 and ends as {3,
            // 200}.
            long flow = toward(now, blocks, ATMOSPHERE, rate);
            long left = now + flow;
            return new long[]{left <= 0 ? 0 : WORLD_AIR, left};
        }
        // Other places keep the amount, and any result holding nothing reports gas 0.
        return new long[]{now <= 0 ? 0 : gas, now};
    }

    /**
     * A line after meeting each of its ends in turn, if its kind lets air through the ends: {gas, amount}.
     */
    public static long[] atEnds(int kind, int gas, long held, int blocks, int[] places, long rate) {
        // The ends are applied in order, each to the result of the one before, so two void ends
        // drain up to twice the rate in one call. A kind without air through its ends, or null
        // places, returns the clamped input unchanged.
        long[] now = {gas, Math.max(0, held)};
        if (!airThroughEnds(kind) || places == null) return now;
        for (int place : places) now = afterPlace((int) now[0], now[1], blocks, place, rate);
        return now;
    }

    /** Whether a line that lets air through its ends has an end to the void. */
    public static boolean toVoid(int kind, int[] places) {
        // Only a kind with air through its ends can have an end to the void.
        if (!airThroughEnds(kind) || places == null) return false;
        for (int place : places) {
            if (place == VOID) return true;
        }
        return false;
    }

    /** What breaking a member of the line lets out: an airtight line loses all, others only the member's share. */
    public static long brokenLoses(int kind, long lineHeld, long ownShare) {
        // An airtight line loses all it holds. Otherwise the line loses the member's share, capped
        // at the line's amount and never below 0: a VENT line with a share of 800 out of 5000
        // loses 800, while a SEALED line holding 5000 loses 5000.
        return airtight(kind) ? Math.max(0, lineHeld) : Math.max(0, Math.min(ownShare, lineHeld));
    }

    /** Whether breaking is loud: an airtight line losing air. */
    public static boolean loudBreak(int kind, long lost) {
        // VENT breaks are never loud, because VENT is not airtight.
        return airtight(kind) && lost > 0;
    }
}
