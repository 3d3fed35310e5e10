/*
 * Pure arithmetic for conveyor belts with no state of its own, measured in thousandths of a block
 * (LENGTH) and in ticks. Each tick a caller checks which shape a block lays as and whether it
 * takes a thing, using shape and takes. Things then walk by moved, and what goes past the end is
 * handed on to the next belt through leftOver and arrives. Positions within the block come from
 * ride and turned. The energy part sizes the store and draw from MachineGrades, decides what must
 * be saved, and pays draws from a list of stores without ever going partly paid.
 */
package com.teldavo.blacktech.content;

/**
 * Pure rules for conveyor belts: shape, movement of things along the belt,
 * where they ride in the block, and energy use.
 */
public final class BeltRules {

    /**
     * Private constructor: the class only holds static members.
     */
    private BeltRules() {
    }

    /** Length of one belt block, in thousandths of a block. */
    public static final int LENGTH = 1000;

    /** Where a thing fed in from the side starts on a straight belt. */
    public static final int MIDDLE = LENGTH / 2;

    /** How far apart two things on the belt have to be so that neither touches. */
    public static final int GAP = LENGTH / 4;

    /** The base walk per tick, before the grade scales it. */
    public static final int LOW_SPEED = LENGTH / 20;

    /** The most a carried body may move per tick. */
    public static final int MOST_BODY_SPEED = LENGTH * 4 / 10;

    public static final int WAIT_TICKS = 10;

    public static final int RUN_LIMIT = 1000;

    /** Ticks in one second. */
    public static final int SECOND = 20;

    /** The belt with no turns in it. */
    public static final int STRAIGHT = 0;

    /** The belt that turns left. */
    public static final int TURN_LEFT = 1;

    /** The belt that turns right. */
    public static final int TURN_RIGHT = 2;

    /** The belt that goes up. */
    public static final int UP = 3;

    /** The belt that goes down. */
    public static final int DOWN = 4;

    /** Names of the shapes, indexed by shape number. */
    public static final String[] SHAPE_WORDS = {
            "straight", "turn_left", "turn_right", "up", "down"
    };

    /** A thing enters from the back edge. */
    public static final int BACK = 0;

    /** A thing enters from the side. */
    public static final int SIDE = 1;

    /** Nothing: no entry, no thing ahead. */
    public static final int NONE = -1;

    /** Base FE drawn per second, before the grade scales it. */
    public static final long FE_A_SECOND = 20L;

    /** Base energy store, before the grade scales it. */
    public static final long FE_STORE = 1000L;

    /** How many ticks without power before a belt counts as stalled. */
    public static final int STALL_TICKS = 20;

    /** How many ticks a body still counts as carried after it was last carried. */
    public static final int BODY_TICKS = 10;

    /**
     * What shape the belt is laid as, from its neighbours. A climb ahead
     * makes it go up, a drop behind makes it go down, else it follows where
     * it is fed from, a single side feed turning it toward that side, and
     * otherwise it goes straight on.
     */
    public static int shape(boolean higher, boolean stoodAhead, boolean supported,
                            boolean flyingAhead, boolean fedFromBack,
                            boolean fedFromLeft, boolean fedFromRight) {
        // The order of the tests is the priority: UP beats DOWN, both beat feeding, and a back
        // feed beats side feeds. A belt fed from both sides or from none goes straight. Example:
        // higher false, supported true and flyingAhead false give DOWN whatever the feeds.
        if (higher && !stoodAhead) {
            return UP;
        }
        if (supported && !flyingAhead) {
            return DOWN;
        }
        if (fedFromBack) {
            return STRAIGHT;
        }
        if (fedFromLeft && !fedFromRight) {
            return TURN_LEFT;
        }
        if (fedFromRight && !fedFromLeft) {
            return TURN_RIGHT;
        }
        return STRAIGHT;
    }

    /** Whether the shape walks flat. */
    public static boolean level(int shape) {
        // UP and DOWN are the only shapes that do not walk flat.
        return shape == STRAIGHT || shape == TURN_LEFT || shape == TURN_RIGHT;
    }

    /**
     * Whether a belt of this shape takes a thing coming from {@code from}
     * at the given height difference: {@link #BACK} or {@link #SIDE} for
     * how it enters, or {@link #NONE} when it is not taken.
     */
    public static int takes(int shape, int from, int heightDifference) {
        // A DOWN belt takes only from BACK, and only when heightDifference equals NONE (-1); every
        // other shape refuses that value in the next test.
        if (shape == DOWN) {
            return from == BACK && heightDifference == NONE ? BACK : NONE;
        }
        if (heightDifference == NONE) {
            return NONE;
        }
        // A STRAIGHT belt takes from the back at any remaining height difference but from the side
        // only at 0, answering SIDE so entry starts the thing at MIDDLE; turns and UP answer BACK,
        // so the thing starts at 0.
        switch (shape) {
            case STRAIGHT:
                if (from == BACK) {
                    return BACK;
                }
                return heightDifference == 0 ? SIDE : NONE;
            case TURN_LEFT:
                return from == SIDE && heightDifference == 0 ? BACK : NONE;
            case TURN_RIGHT:
                return from == 2 && heightDifference == 0 ? BACK : NONE;
            case UP:
                return from == BACK ? BACK : NONE;
            default:
                return NONE;
        }
    }

    /** Where a taken thing starts on the belt. */
    public static int entry(int takes) {
        // SIDE gives 500, while BACK and also NONE give 0, so callers must check takes before
        // using this.
        return takes == SIDE ? MIDDLE : 0;
    }

    /** How far the belt walks in a tick at this grade, at most one belt length. */
    public static int speed(int grade) {
        // MachineGrades.speed scales LOW_SPEED (50) by grade as a long; the cap at LENGTH comes
        // before the int cast, so one tick never walks more than a whole belt.
        return (int) Math.min(LENGTH, MachineGrades.speed(LOW_SPEED, grade));
    }

    /** How far a carried body may move in a tick, capped at {@link #MOST_BODY_SPEED}. */
    public static int bodySpeed(int grade) {
        // Example: a grade walking 600 a tick still moves bodies only 400.
        return Math.min(speed(grade), MOST_BODY_SPEED);
    }

    /** The belt's walk in tenths of a block a second. */
    public static int tenthsOfABlockASecond(int speed) {
        // Example: speed 50 gives 50 * 20 / 100 = 10 tenths, one block a second; a negative speed
        // counts as 0.
        return Math.max(0, speed) * SECOND / 100;
    }

    /** The belt's walk in things a second. */
    public static int thingsASecond(int grade) {
        // Each thing takes GAP (250) of belt, so a walk of 50 a tick gives 50 * 20 / 250 = 4
        // things a second.
        return speed(grade) * SECOND / GAP;
    }

    /**
     * Where a thing stands after one tick of walking. The walk stops
     * {@link #GAP} short of the thing ahead and never goes past the end
     * of the belt or backwards.
     *
     * @param ahead where the nearest thing ahead stands, or
     *              {@link #NONE} for nothing
     */
    public static int moved(int at, int speed, int ahead) {
        int stopsAt = ahead == NONE ? LENGTH : ahead - GAP;
        int to = Math.min(at + Math.max(0, speed), stopsAt);
        // The outer max keeps a thing from sliding back when it already stands closer than GAP to
        // the one ahead. Example: at 300, speed 50, ahead 500 gives stopsAt 250 and to 250, so the
        // result stays 300.
        return Math.max(at, Math.min(LENGTH, to));
    }

    /** The thousandths a thing would walk past the end of the belt. */
    public static int leftOver(int at, int speed) {
        // Example: at 980 with speed 50 gives 30, which arrives then walks on the next belt.
        return Math.max(0, at + Math.max(0, speed) - LENGTH);
    }

    /** Whether nothing stands so close to a place that the things would touch. */
    public static boolean roomAt(int[] places, int count, int at) {
        // The loop stops at both count and the array length, so only the first count entries are
        // read. Example: places {600, 200} and at 400 fail, since 600 is only 200 away, below GAP.
        for (int i = 0; i < count && i < places.length; i++) {
            if (Math.abs(places[i] - at) < GAP) {
                return false;
            }
        }
        return true;
    }

    /**
     * Where a thing stands once it enters at {@code entry} and walks its
     * left-over distance, or {@link #NONE} when there is no room at the entry.
     */
    public static int arrives(int[] places, int count, int entry, int leftOver) {
        if (!roomAt(places, count, entry)) {
            return NONE;
        }
        int ahead = NONE;
        // ahead ends as the smallest place beyond the entry, which is the nearest thing in front;
        // with none, the walk may run to LENGTH.
        for (int i = 0; i < count && i < places.length; i++) {
            if (places[i] > entry && (ahead == NONE || places[i] < ahead)) {
                ahead = places[i];
            }
        }
        return moved(entry, leftOver, ahead);
    }

    /**
     * The index a thing at {@code at} goes in, so that places stay ordered
     * from furthest along to least far along.
     */
    public static int placeIn(int[] places, int count, int at) {
        // Places are kept in descending order, so the first smaller entry marks the slot. Example:
        // {800, 500, 200} with at 600 gives 1; an equal value goes after its twin; a value below
        // all gives count, capped at the array length.
        for (int i = 0; i < count && i < places.length; i++) {
            if (at > places[i]) {
                return i;
            }
        }
        return Math.min(count, places.length);
    }

    /** Where in the block, as x, y, z, a thing stands at a place on a belt of this shape. */
    public static double[] ride(int shape, int at) {
        // The place is clamped to 0..LENGTH and turned into a fraction; swing runs from 0 to a
        // quarter turn in radians.
        double along = Math.max(0, Math.min(LENGTH, at)) / (double) LENGTH;
        double swing = along * Math.PI / 2;
        switch (shape) {
            case TURN_LEFT:
                // Turns trace a quarter circle of radius 0.5: TURN_LEFT runs from (0, 0.5) to
                // (0.5, 0) in x and z, and TURN_RIGHT from (1, 0.5) to (0.5, 0). The other shapes
                // run along z from 1 to 0 at x 0.5, with y rising for UP and falling for DOWN.
                return new double[]{0.5 * Math.sin(swing), 0D, 0.5 * Math.cos(swing)};
            case TURN_RIGHT:
                return new double[]{1 - 0.5 * Math.sin(swing), 0D, 0.5 * Math.cos(swing)};
            case UP:
                return new double[]{0.5, along, 1 - along};
            case DOWN:
                return new double[]{0.5, 1 - along, 1 - along};
            default:
                return new double[]{0.5, 0D, 1 - along};
        }
    }

    /** A point in the block, x and z, turned by {@code quarters} quarter turns. */
    public static double[] turned(double x, double z, int quarters) {
        // floorMod makes negative counts wrap, so -1 acts as 3. Example: one quarter maps (0.5, 1)
        // to (0, 0.5); the centre (0.5, 0.5) never moves.
        switch (Math.floorMod(quarters, 4)) {
            case 1:
                return new double[]{1 - z, x};
            case 2:
                return new double[]{1 - x, 1 - z};
            case 3:
                return new double[]{z, 1 - x};
            default:
                return new double[]{x, z};
        }
    }

    /**
     * The push a carried body needs each tick to move at the belt's pace
     * when it keeps {@code keeps} of its motion each tick.
     *
     * @param keeps the fraction of its motion the body keeps each tick
     */
    public static double push(int pace, double keeps) {
        // The pace becomes blocks per tick; a keeps at or outside 0..1 gets the pace itself as
        // push.
        double belt = Math.max(0, pace) / (double) LENGTH;
        if (keeps <= 0.0D || keeps >= 1.0D) {
            return belt;
        }
        // This is the push for which motion settling as v = keeps * (v + push) lands on the belt
        // pace. Example: pace 50 and keeps 0.9 give belt 0.05 and push about 0.00556.
        return belt * (1.0D - keeps) / keeps;
    }

    /** The pace a body settles into under {@link #push}. */
    public static double settles(int pace, double keeps) {
        double push = push(pace, keeps);
        // Solves that same settling for v, so for 0 < keeps < 1 it gives the belt pace back: 0.9 *
        // 0.00556 / 0.1 is about 0.05.
        return keeps <= 0.0D || keeps >= 1.0D ? push : keeps * push / (1.0D - keeps);
    }

    /** FE the belt draws per second at this grade. */
    public static long drawASecond(int grade) {
        return MachineGrades.speed(FE_A_SECOND, grade);
    }

    /** FE the belt draws per tick at this grade, rounded up. */
    public static long draw(int grade) {
        long aSecond = drawASecond(grade);
        // Division rounded up: 30 a second gives (30 + 19) / 20 = 2 a tick; zero or less draws
        // nothing.
        return aSecond <= 0 ? 0 : (aSecond + SECOND - 1) / SECOND;
    }

    /** The most this belt may hold. */
    public static long store(int grade) {
        return MachineGrades.store(FE_STORE, grade);
    }

    /** Whether a belt of this grade is made with a full store. */
    public static boolean bornFull(int grade) {
        // Only the top grade, count() - 1, or above starts full; every other grade is born with 0.
        return grade >= MachineGrades.count() - 1;
    }

    /** The energy a belt of this grade is made with. */
    public static long born(int grade) {
        return bornFull(grade) ? store(grade) : 0;
    }

    /** What a belt holds: the saved value clamped to its store, or what it is made with. */
    public static long energyOf(int grade, boolean kept, long kept_) {
        // With no saved value the belt gets what it is born with; a saved value is clamped into
        // 0..store, so a negative or oversized save comes back in range.
        if (!kept) {
            return born(grade);
        }
        return Math.max(0, Math.min(store(grade), kept_));
    }

    /** Whether the energy differs from what the belt is made with and so must be saved. */
    public static boolean savesEnergy(int grade, long energy) {
        // Pairs with energyOf: energy equal to born is not saved, and a load without a saved value
        // gives born again. A full top-grade belt or an empty lower-grade belt therefore saves
        // nothing.
        return energy != born(grade);
    }

    /** How much of an offer the belt can take into its store. */
    public static long takes(long wanted, long energy, int grade) {
        // Room left in the store, with negative energy counted as 0. Example: wanted 500, energy
        // 800 and store 1000 give 200; a negative offer gives 0.
        return Math.max(0, Math.min(wanted, store(grade) - Math.max(0, energy)));
    }

    /**
     * Whether anything is still being carried. A body counts as carried for
     * {@link #BODY_TICKS} after it was last carried.
     */
    public static boolean carrying(boolean carried, long now, long since) {
        // Example: since 100 counts as carrying at now 109 but not at 110.
        return carried || now - since < BODY_TICKS;
    }

    /** Adds two non-negative amounts, capping an overflow at {@link Long#MAX_VALUE}. */
    public static long plus(long first, long second) {
        long total = Math.max(0, first) + Math.max(0, second);
        // Negatives count as 0, and the sum of two non-negative longs can only overflow into a
        // negative, which this test catches.
        return total < 0 ? Long.MAX_VALUE : total;
    }

    /** What all the stores hold between them. */
    public static long held(long[] wallets) {
        long total = 0;
        // Summing through plus makes the total cap instead of wrapping; an empty array holds 0.
        for (long wallet : wallets) {
            total = plus(total, wallet);
        }
        return total;
    }

    /** Whether what is held covers what is wanted. */
    public static boolean affords(long held, long wanted) {
        return Math.max(0, held) >= Math.max(0, wanted);
    }

    /**
     * Pays what is wanted, taking from the stores in order until it is paid.
     *
     * @return the stores after paying, or unchanged when they cannot pay in full
     */
    public static long[] pay(long wanted, long[] wallets) {
        // Working on a clone leaves the caller's array untouched; a failed payment returns a copy
        // with the same values. Example: 30 from {10, 50} gives {0, 30}, while 70 from {10, 50}
        // gives {10, 50}.
        long[] paid = wallets.clone();
        if (!affords(held(wallets), wanted)) {
            return paid;
        }
        long left = Math.max(0, wanted);
        for (int i = 0; i < paid.length && left > 0; i++) {
            // A negative store gives nothing and is passed over.
            long take = Math.min(Math.max(0, paid[i]), left);
            paid[i] -= take;
            left -= take;
        }
        return paid;
    }

    /** Whether the belt is powered: it can pay its draw, or holds anything when it draws nothing. */
    public static boolean powered(long held, long wanted) {
        // With a draw of zero or less, the belt counts as powered only while it holds something.
        return wanted > 0 ? affords(held, wanted) : held > 0;
    }

    /** Whether a belt has gone without power long enough to count as stalled. */
    public static boolean stalled(long now, long poweredAt) {
        // Example: last powered at 100, the belt counts as stalled from now 120.
        return now - poweredAt >= STALL_TICKS;
    }
}
