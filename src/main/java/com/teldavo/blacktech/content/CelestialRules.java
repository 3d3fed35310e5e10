package com.teldavo.blacktech.content;

import java.util.List;

/**
 * How the focus reads its mirror ring and spends the sky — plain rules, no Minecraft types.
 *
 * The ring is a single closed loop of 8–80 mirrors on the focus's layer, within ten blocks each
 * way, that fences the focus in.
 */
public final class CelestialRules {

    private CelestialRules() {}

    /** What the block at an offset from the focus means to a ring probe. */
    public interface Layer {
        int kind(int dx, int dz);
    }

    // what a probe sees
    public static final int UNLOADED = 0;
    public static final int NONE = 1;
    public static final int MIRROR = 2;
    public static final int FOCUS = 3;

    public static final int RING_LEAST = 8;
    public static final int RING_MOST = 80;

    /** How far the ring may reach from the focus: ten each way, a grid of 21 with the focus in the middle. */
    public static final int REACH = 10;

    // fault codes; FAULT_WORDS follows this order
    public static final int FORMED = 0;
    public static final int NOT_LOADED = 1;
    public static final int SECOND_FOCUS = 2;
    public static final int TOO_FEW = 3;
    public static final int TOO_MANY = 4;
    public static final int PAST_REACH = 5;
    public static final int BROKEN = 6;
    public static final int BRANCHED = 7;
    public static final int SCATTERED = 8;
    public static final int OPEN = 9;

    /** The word for each fault code, indexed by the code. */
    public static final List<String> FAULT_WORDS = List.of(
            "formed", "not_loaded", "second_focus", "too_few", "too_many",
            "past_reach", "broken", "branched", "scattered", "open");

    public static String faultWord(int fault) {
        return fault >= 0 && fault < FAULT_WORDS.size() ? FAULT_WORDS.get(fault) : FAULT_WORDS.get(FORMED);
    }

    /** Faults that name a place: {@link Ring#dx} and {@link Ring#dz} are meaningful for these codes only. */
    public static boolean faultHasPlace(int fault) {
        return fault == SECOND_FOCUS || fault == PAST_REACH || fault == BROKEN
                || fault == BRANCHED || fault == SCATTERED;
    }

    /** The reading: a fault code, where it was found, the mirror count, and the mirror places when formed. */
    public record Ring(int fault, int dx, int dz, int mirrors, int[] places) {
        public boolean formed() { return fault == FORMED; }
    }

    // a bad ring carries no mirror places
    private static Ring fault(int fault, int dx, int dz, int mirrors) {
        return new Ring(fault, dx, dz, mirrors, new int[0]);
    }

    private static final int[][] SIDES = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /** Ticks in which the received ise lands — rate per second spread over these. */
    public static final int SECOND = 20;

    /** Finds and checks the ring on the layer around the focus. */
    public static Ring ring(Layer layer) {
        final int side = 2 * REACH + 1;
        boolean[][] mirror = new boolean[side][side];
        int mirrors = 0;

        for (int dz = -REACH; dz <= REACH; dz++) {
            for (int dx = -REACH; dx <= REACH; dx++) {
                if (dx == 0 && dz == 0) continue;
                int kind = layer.kind(dx, dz);
                if (kind == UNLOADED) return fault(NOT_LOADED, dx, dz, mirrors);
                if (kind == FOCUS) return fault(SECOND_FOCUS, dx, dz, mirrors);
                if (kind == MIRROR) {
                    mirror[dx + REACH][dz + REACH] = true;
                    mirrors++;
                }
            }
        }

        if (mirrors < RING_LEAST) return fault(TOO_FEW, 0, 0, mirrors);
        if (mirrors > RING_MOST) return fault(TOO_MANY, 0, 0, mirrors);

        // Each mirror must touch exactly two others, and no mirror may sit just past the reach.
        int firstX = 0, firstZ = 0;
        boolean found = false;
        for (int dz = -REACH; dz <= REACH; dz++) {
            for (int dx = -REACH; dx <= REACH; dx++) {
                if (!mirror[dx + REACH][dz + REACH]) continue;
                if (!found) {
                    firstX = dx;
                    firstZ = dz;
                    found = true;
                }
                int beside = 0;
                for (int[] way : SIDES) {
                    int nx = dx + way[0], nz = dz + way[1];
                    if (Math.abs(nx) > REACH || Math.abs(nz) > REACH) {
                        int kind = layer.kind(nx, nz);
                        if (kind == UNLOADED) return fault(NOT_LOADED, nx, nz, mirrors);
                        if (kind == MIRROR) return fault(PAST_REACH, nx, nz, mirrors);
                        continue;
                    }
                    if (mirror[nx + REACH][nz + REACH]) beside++;
                }
                if (beside < 2) return fault(BROKEN, dx, dz, mirrors);
                if (beside > 2) return fault(BRANCHED, dx, dz, mirrors);
            }
        }

        // All mirrors must form one connected chain.
        boolean[][] reached = new boolean[side][side];
        int[] queue = new int[mirrors];
        int head = 0, tail = 0;
        reached[firstX + REACH][firstZ + REACH] = true;
        queue[tail++] = (firstX + REACH) * side + (firstZ + REACH);
        while (head < tail) {
            int at = queue[head++];
            int dx = at / side, dz = at % side;
            for (int[] way : SIDES) {
                int nx = dx + way[0], nz = dz + way[1];
                if (nx < 0 || nz < 0 || nx >= side || nz >= side) continue;
                if (!mirror[nx][nz] || reached[nx][nz]) continue;
                reached[nx][nz] = true;
                queue[tail++] = nx * side + nz;
            }
        }
        if (tail < mirrors) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                for (int dx = -REACH; dx <= REACH; dx++) {
                    if (mirror[dx + REACH][dz + REACH] && !reached[dx + REACH][dz + REACH]) {
                        return fault(SCATTERED, dx, dz, mirrors);
                    }
                }
            }
        }

        // The ring has to fence the focus in: a flood from the focus may not reach the grid's edge.
        if (!closed(mirror)) return fault(OPEN, 0, 0, mirrors);

        int[] places = new int[mirrors * 2];
        int i = 0;
        for (int dz = -REACH; dz <= REACH; dz++) {
            for (int dx = -REACH; dx <= REACH; dx++) {
                if (mirror[dx + REACH][dz + REACH]) {
                    places[i++] = dx;
                    places[i++] = dz;
                }
            }
        }
        return new Ring(FORMED, 0, 0, mirrors, places);
    }

    /**
     * Floods the empty cells outward from the focus; true when the flood never reaches the grid's
     * border. Cells are packed as {@code x * side + z}.
     */
    private static boolean closed(boolean[][] mirror) {
        final int side = 2 * REACH + 1;
        boolean[][] seen = new boolean[side][side];
        int[] queue = new int[side * side];
        int head = 0, tail = 0;
        seen[REACH][REACH] = true;
        queue[tail++] = (REACH) * side + REACH;

        while (head < tail) {
            int at = queue[head++];
            int dx = at / side, dz = at % side;
            // reached the outer ring of cells: the ring does not close around the focus
            if (dx == 0 || dz == 0 || dx == side - 1 || dz == side - 1) return false;
            for (int[] way : SIDES) {
                int nx = dx + way[0], nz = dz + way[1];
                if (seen[nx][nz] || mirror[nx][nz]) continue;
                seen[nx][nz] = true;
                queue[tail++] = nx * side + nz;
            }
        }
        return true;
    }

    /** The sun's yield: the per-mirror rate times the open mirrors. */
    public static long sunYield(long arrayFePerMirror, int openMirrors) {
        return times(Math.max(0, arrayFePerMirror), Math.max(0, openMirrors));
    }

    /** The stars' yield per second, before splitting up over the ticks in which it lands. */
    public static long starYield(long arrayIsePerMirror, int openMirrors) {
        return times(Math.max(0, arrayIsePerMirror), Math.max(0, openMirrors));
    }

    /** This tick's share of a {@link #starYield stars} per second, spread over a second's ticks. */
    public static long starShare(long perSecond, long tick) {
        return MachineRules.smeltShare(Math.max(0, perSecond), SECOND, Math.floorMod(tick, SECOND));
    }

    /**
     * The single status: offline while the heaven is shut, then the ring's fault, then full,
     * gathering by day or receiving by night, else idle.
     */
    public static int status(boolean open, int fault, boolean focusSky, int openMirrors,
                             boolean day, long room) {
        if (!open) return 16;
        if (fault != FORMED) return faultStatus(fault);
        if (focusSky && openMirrors > 0) {
            if (room <= 0) return 7;
            return day ? 25 : 26;
        }
        return 6;
    }

    public static int faultStatus(int fault) {
        return switch (fault) {
            case SECOND_FOCUS -> 27;
            case TOO_FEW -> 28;
            case TOO_MANY -> 29;
            case PAST_REACH -> 30;
            case BROKEN -> 31;
            case BRANCHED -> 32;
            case SCATTERED -> 33;
            case OPEN -> 34;
            default -> 0;
        };
    }

    /** Every face but the top (data value 1) gives energy. */
    public static boolean focusGives(int face) {
        return face != 1;
    }

    /** Multiplies, saturating at {@link Long#MAX_VALUE} on overflow. */
    private static long times(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

}
