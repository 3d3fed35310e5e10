/*
 * Holds the machine's arithmetic: the direction table, quarter turns of points, faces and axes,
 * clamps and cycles for speed and hinge angle, per-tick angle steps, and a flood fill that picks
 * the blocks to carry. MotionBlockEntity calls build when lifting and spin or swing every tick. It
 * uses turn, turnDirection and turnAxis when setting the blocks down.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The motion machine's arithmetic, free of Minecraft types: directions as ints in the order of
 * {@code Direction#get3DDataValue}, axes as X, Y and Z, and quarter turns about one axis.
 */
public final class MotionRules {
    private MotionRules() {
    }

    /** DOWN, UP, NORTH (-Z), SOUTH (+Z), WEST (-X), EAST (+X). */
    static final int[][] DIRECTIONS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
    };

    public static final int X = 0, Y = 1, Z = 2;

    public static int axisOf(int direction) {
        // For example, 4 (west) gives X and 1 (up) gives Y.
        int[] d = DIRECTIONS[direction];
        return d[0] != 0 ? X : d[1] != 0 ? Y : Z;
    }

    public static boolean positive(int direction) {
        int[] d = DIRECTIONS[direction];
        return d[0] + d[1] + d[2] > 0;
    }

    /** Which way a step is, or -1 when it isn't one. */
    public static int direction(int[] step) {
        // The inverse of the DIRECTIONS index, so turnDirection can map a turned unit step back to
        // a direction.
        for (int d = 0; d < DIRECTIONS.length; d++) {
            if (DIRECTIONS[d][0] == step[0]
                    && DIRECTIONS[d][1] == step[1]
                    && DIRECTIONS[d][2] == step[2]) {
                return d;
            }
        }
        return -1;
    }

    /**
     * A point carried {@code quarters} quarter turns about an axis, with that axis never moving.
     * Turns are right-handed about the positive axis.
     */
    public static int[] turn(int[] point, int axis, int quarters) {
        // Negative counts wrap, so -1 acts as 3. One quarter about Y maps (1,0,0) to (0,0,-1),
        // that is east to north.
        int q = Math.floorMod(quarters, 4);
        int x = point[0], y = point[1], z = point[2];
        for (int i = 0; i < q; i++) {
            int nx, ny, nz;
            if (axis == X) {
                nx = x;
                ny = -z;
                nz = y;
            } else if (axis == Y) {
                nx = z;
                ny = y;
                nz = -x;
            } else {
                nx = -y;
                ny = x;
                nz = z;
            }
            x = nx;
            y = ny;
            z = nz;
        }
        return new int[]{x, y, z};
    }

    /** The direction a face points once its block has been turned. */
    public static int turnDirection(int direction, int axis, int quarters) {
        return direction(turn(DIRECTIONS[direction], axis, quarters));
    }

    /** An axis along the turn, or after a half turn, stays; an odd number of quarters swaps it with the third axis. */
    public static int turnAxis(int lying, int axis, int quarters) {
        // The third axis is 3 - lying - axis. For example, lying X turned a quarter about Y gives
        // 3-0-1 = 2, which is Z.
        if (lying == axis || Math.floorMod(quarters, 2) == 0) {
            return lying;
        }
        return 3 - lying - axis;
    }

    /** Quarter turns counted about the direction itself rather than about its positive axis. */
    public static int quartersAbout(int direction, int quarters) {
        // For example, west with 1 quarter gives -1.
        return positive(direction) ? quarters : -quarters;
    }

    /** A hinge swings about Z when it faces along X, and about X otherwise. */
    public static int hingeAxis(int facing) {
        int along = axisOf(facing);
        return along == X ? Z : X;
    }

    public static final int MOST_BLOCKS = 1000;

    public static final int MOST_RPM = 30;
    public static final int RPM_STEP = 10;
    public static final int FIRST_RPM = 10;
    public static final int HINGE_MOST = 90;
    public static final int HINGE_STEP = 30;
    public static final int HINGE_DEGREES_A_SECOND = 60;
    /** Energy a moving machine uses each tick. */
    public static final long FE_A_TICK = 100;
    /**
     * 10000, which is enough for 100 moving ticks.
     */
    public static final long BUFFER = FE_A_TICK * 100;

    public static final int QUARTER = 90;
    public static final int WHOLE = 360;
    public static final int SECOND_TICKS = 20;
    public static final int MINUTE_SECONDS = 60;

    public static double degreesATick(int rpm) {
        // For example, 10 rpm gives 10 * 360 / 60 / 20 = 3 degrees a tick.
        return (double) rpm * WHOLE / MINUTE_SECONDS / SECOND_TICKS;
    }

    /** Rounds to whole rpm within the limits; NaN and infinity give rest. */
    public static int speed(double asked) {
        // The negated comparison also catches NaN. For example, 12.5 rounds to 13 and -40 clamps
        // to -30.
        if (!(Math.abs(asked) < Double.MAX_VALUE)) {
            return 0;
        }
        return (int) Math.max(-MOST_RPM, Math.min(MOST_RPM, Math.round(asked)));
    }

    public static int nextSpeed(int rpm) {
        // Cycles 10, 20, 30, -30, -20, -10, 0, 10.
        int next = rpm + RPM_STEP;
        return next > MOST_RPM ? -MOST_RPM : next;
    }

    public static int hingeAngle(double asked) {
        if (!(Math.abs(asked) < Double.MAX_VALUE)) {
            return 0;
        }
        return (int) Math.max(-HINGE_MOST, Math.min(HINGE_MOST, Math.round(asked)));
    }

    public static int nextHinge(int angle) {
        int next = angle + HINGE_STEP;
        return next > HINGE_MOST ? -HINGE_MOST : next;
    }

    /** A hinge steps toward its target angle and stops on it. */
    public static double swing(double angle, int target) {
        double gap = target - angle;
        // Three degrees a tick. At 88 with a target of 90, the gap is 2, so it returns exactly 90
        // and the equality test in tick stops it.
        double step = (double) HINGE_DEGREES_A_SECOND / SECOND_TICKS;
        if (Math.abs(gap) <= step) {
            return target;
        }
        return angle + Math.signum(gap) * step;
    }

    /** The next spinner angle, kept within [0, 360). */
    public static double spin(double angle, int rpm) {
        // Java's % keeps the sign, so -30 rpm from 0 gives -9, which becomes 351.
        double next = (angle + degreesATick(rpm)) % WHOLE;
        return next < 0 ? next + WHOLE : next;
    }

    /** The nearest whole number of quarter turns, from 0 to 3. */
    public static int nearestQuarters(double angle) {
        // Halves round up, then wrap: 135 gives 2, 315 gives 4 and so 0, and -90 gives -1 and so
        // 3.
        return Math.floorMod((int) Math.round(angle / QUARTER), 4);
    }

    /**
     * The blocks connected to the one ahead of the machine, found breadth first, leaving out the
     * machine's own block and anything barred. Null when there are more than {@link #MOST_BLOCKS}.
     */
    public static List<int[]> build(int[] base, int facing, Predicate<int[]> solid, Predicate<int[]> barred) {
        int[] d = DIRECTIONS[facing];
        int[] start = {base[0] + d[0], base[1] + d[1], base[2] + d[2]};
        List<int[]> out = new ArrayList<>();
        if (!solid.test(start) || barred.test(start)) {
            return out;
        }
        Set<Long> seen = new HashSet<>();
        Deque<int[]> next = new ArrayDeque<>();
        // The machine is seeded as seen so the search never walks through it. Neighbours are
        // marked seen before they are tested, so a rejected cell is never tested twice.
        seen.add(key(base));
        seen.add(key(start));
        next.add(start);
        while (!next.isEmpty()) {
            int[] at = next.poll();
            out.add(at);
            // The size is checked after adding, so the 1001st cell returns null.
            if (out.size() > MOST_BLOCKS) {
                return null;
            }
            for (int[] step : DIRECTIONS) {
                int[] near = {at[0] + step[0], at[1] + step[1], at[2] + step[2]};
                if (seen.add(key(near)) && solid.test(near) && !barred.test(near)) {
                    next.add(near);
                }
            }
        }
        return out;
    }

    static long key(int[] point) {
        // x and z keep their low 26 bits and y its low 12. Positions within those widths get
        // distinct keys.
        return ((long) (point[0] & 0x3FFFFFF) << 38)
                | ((long) (point[1] & 0xFFF) << 26)
                | (point[2] & 0x3FFFFFF);
    }
}
