/*
 * Pure rules for an oxygen gauge, with no state of their own. Every per-grade table is read
 * through grade(), so any int is safe to pass. search() floods a region through a Space and
 * returns a Search. plan() turns that Search into a Plan grid, and runs()/cells() and planOf()
 * carry the grid's bytes as run-length data and rebuild it. way() and legs() describe the route to
 * each leak, and pointing() gives its bearing. The power and reading helpers meter a stock once
 * per second and turn each search into a verdict and an oxygen history.
 */
package com.teldavo.blacktech.content;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The oxygen gauge's decisions — grade ladder, line joining, power draw, air
 * readings, the room search and its plan. No world access; the search reads
 * positions through a small read-only {@link Space}.
 */
public final class GaugeRules {
    /**
     * Only static members; it is never instantiated.
     */
    private GaugeRules() {
    }

    /**
     * Grades run 0..4; DRAW_PER_BLOCK, SEARCH_TICKS, REACH and MOST_AIR each hold GRADES entries
     * indexed by these values.
     */
    public static final int LOW = 0;
    public static final int MID = 1;
    public static final int HIGH = 2;
    public static final int SUPREME = 3;
    public static final int IMMORTAL = 4;
    public static final int GRADES = 5;
    public static final int MOST_JOINED = 10;
    public static final int MOST_WALL = 400;


    /**
     * Clamps any int into LOW..IMMORTAL so it can index the five-entry grade tables; for example 7
     * becomes 4 and -2 becomes 0.
     */
    public static int grade(int grade) {
        return Math.max(LOW, Math.min(IMMORTAL, grade));
    }

    /** Grade predicates. */
    public static boolean counts(int grade) {
        return grade(grade) >= MID;
    }

    /**
     * Like the other predicates it clamps first, so an out-of-range grade such as 9 acts as
     * IMMORTAL and passes all four.
     */
    public static boolean guides(int grade) {
        return grade(grade) >= HIGH;
    }

    public static boolean lists(int grade) {
        return grade(grade) >= SUPREME;
    }

    public static boolean maps(int grade) {
        return grade(grade) >= IMMORTAL;
    }

    /** Searching comes with counting, from MID up. */
    public static boolean searches(int grade) {
        return counts(grade);
    }

    // --- Line joining ---

    public static List<ScreenRules.Rect> join(Collection<ScreenRules.Cell> cells) {
        return ScreenRules.join(cells);
    }

    // --- Spans ---

    /** A size clamped to a span in 1..10. */
    public static int span(int size) {
        // For example span(0) is 1 and span(15) is 10.
        return Math.max(1, Math.min(MOST_JOINED, size));
    }

    /** <code>at</code> clamped into the span of <code>size</code>. */
    public static int place(int at, int size) {
        // For example place(12, 4) gives 3 (span 4, last index 3), and place(-1, 4) gives 0.
        return Math.max(0, Math.min(span(size) - 1, at));
    }

    /** The index of the first set read, or 0 when none is set. */
    public static int shown(boolean[] reads) {
        if (reads == null) {
            return 0;
        }
        // Null, empty and all-false arrays all give 0, the same answer as a first set read at
        // index 0.
        for (int i = 0; i < reads.length; i++) {
            if (reads[i]) {
                return i;
            }
        }
        return 0;
    }

    // --- Power ---

    /** What each block costs, per tick, by grade. */
    public static final long[] DRAW_PER_BLOCK = {10, 20, 40, 80, 160};

    /**
     * Ticks per second and the seconds of draw the store holds; both multiply into secondDraw and
     * powerStore.
     */
    public static final int SECOND_TICKS = 20;
    public static final int POWER_SECONDS = 10;
    /**
     * Verdict codes, in the same order as VERDICT_WORDS.
     */
    public static final int SEALED = 0;
    public static final int LEAKING = 1;
    public static final int NO_ROOM = 2;
    public static final int OPEN_AIR = 3;

    public static long drawPerBlock(int grade) {
        return DRAW_PER_BLOCK[grade(grade)];
    }

    /** What it spends in one second on <code>blocks</code> blocks, saturating. */
    public static long secondDraw(int grade, int blocks) {
        // Grade 2 with 5 blocks spends 40 * 5 * 20 = 4000 per second; zero or negative blocks
        // count as one block, and an overflowing product saturates at Long.MAX_VALUE.
        return product(product(drawPerBlock(grade), Math.max(1, blocks)), SECOND_TICKS);
    }

    /** The stock it holds: ten seconds' worth. */
    public static long powerStore(int grade, int blocks) {
        // Continuing the example, the store is 4000 * 10 = 40000.
        return product(secondDraw(grade, blocks), POWER_SECONDS);
    }

    /** May it run another second? Stock matters only when power is needed. */
    public static boolean powered(boolean needed, long stored, long secondDraw) {
        // A negative draw counts as zero, so any non-negative stock passes.
        return !needed || stored >= Math.max(0, secondDraw);
    }

    /** The stock left after one second of running, if it ran. */
    public static long afterSecond(boolean needed, long stored, long secondDraw) {
        // A negative stock reads as empty. With draw 4000, stock 5000 becomes 1000, while stock
        // 3000 stays 3000 because that second did not run. When power is not needed the stock is
        // returned unchanged.
        long held = Math.max(0, stored);
        if (needed && held >= secondDraw) {
            return held - Math.max(0, secondDraw);
        }
        return held;
    }

    /** FE taken from {@code offered}, bounded by the room left in the stock. */
    public static long feTaken(long stored, long capacity, long offered) {
        // With capacity 40000, stock 38000 and 5000 offered, 2000 is taken; a stock at or above
        // capacity takes 0.
        return Math.max(0, Math.min(Math.max(0, offered), Math.max(0, capacity) - Math.max(0, stored)));
    }

    /** Units taken from {@code offered} at {@code worth} FE each. When none fit but
     *  the stock is short of a second's draw, one is taken anyway. */
    public static long unitsTaken(long stored, long capacity, long secondDraw, long worth, long offered) {
        if (offered <= 0 || worth <= 0) {
            return 0;
        }
        long held = Math.max(0, stored);
        // Integer division counts only whole units. The fallback lets a unit worth more than the
        // free room still be taken while the stock is below one second. For example, capacity
        // 40000, empty stock, worth 50000 and draw 4000 take 1, and the stock can then pass
        // capacity.
        long fit = Math.max(0, capacity - held) / worth;
        if (fit <= 0 && held < secondDraw) {
            fit = 1;
        }
        return Math.min(offered, fit);
    }

    /** What the stock has after taking {@code units} at {@code worth} FE each, saturating. */
    public static long withUnits(long stored, long units, long worth) {
        // product saturates, but adding a positive stock to a saturated product wraps negative,
        // and that case is caught here as Long.MAX_VALUE.
        long sum = Math.max(0, stored) + product(Math.max(0, units), Math.max(0, worth));
        return sum < 0 ? Long.MAX_VALUE : sum;
    }

    /**
     * Every caller passes non-negative factors, so overflow can only go upward and Long.MAX_VALUE
     * is the matching cap.
     */
    private static long product(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException saturate) {
            return Long.MAX_VALUE;
        }
    }

    // --- Readings ---

    /** The verdicts as words. */
    public static final List<String> VERDICT_WORDS = List.of("sealed", "leaking", "no_room", "open_air");

    /**
     * The history keeps up to 60 readings; airRate treats them as one second apart and scales by
     * MINUTE_SECONDS.
     */
    public static final int AIR_HISTORY = 60;
    public static final int MINUTE_SECONDS = 60;
    /** No rate: fewer than two readings exist. */
    public static final int NO_RATE = Integer.MIN_VALUE;

    /** What one reading reports: a fresh search is sealed or leaking, a stale one
     *  open air or no room. */
    public static int verdict(boolean fresh, boolean sealed, boolean openAir) {
        // A stale reading ignores sealed; only openAir decides between OPEN_AIR and NO_ROOM.
        if (!fresh) {
            return openAir ? OPEN_AIR : NO_ROOM;
        }
        return sealed ? SEALED : LEAKING;
    }

    /** The leak count told — none when the room is sealed. */
    public static int leaksTold(int verdict, int found) {
        // A negative found count is told as 0.
        return verdict == SEALED ? 0 : Math.max(0, found);
    }

    /** The history with this reading added last, keeping the newest
     *  {@link #AIR_HISTORY}, oldest first. */
    public static int[] pushed(int[] history, int reading) {
        // Null counts as an empty history and is never changed.
        int[] old = history == null ? new int[0] : history;
        // At most 59 old readings survive, so the result never passes 60. From 60 readings,
        // old[1..59] are copied and the new one goes last, which drops the oldest. A longer input
        // is trimmed the same way.
        int keep = Math.min(old.length, AIR_HISTORY - 1);
        int[] out = new int[keep + 1];
        System.arraycopy(old, old.length - keep, out, 0, keep);
        out[keep] = reading;
        return out;
    }

    /** The change, in oxygen per minute, across the history. Fewer than two
     *  readings give {@link #NO_RATE}. */
    public static int airRate(int[] history) {
        if (history == null || history.length < 2) {
            return NO_RATE;
        }
        // The difference is taken in long so that extreme readings cannot overflow int.
        long change = (long) history[history.length - 1] - (long) history[0];
        // Readings are taken as one second apart, so n readings span n - 1 seconds.
        long seconds = history.length - 1;
        // For example, 31 readings falling from 1000 to 940 give -60 over 30 seconds, or -120 per
        // minute. The division truncates toward zero.
        return (int) (change * MINUTE_SECONDS / seconds);
    }

    /** Minutes until the room runs out at this rate, rounded up, or -1 where the
     *  rate is unknown or not falling, or no oxygen is left. */
    public static int minutesLeft(int oxygen, int ratePerMinute) {
        if (ratePerMinute == NO_RATE || ratePerMinute >= 0 || oxygen <= 0) {
            return -1;
        }
        // The rate is negated in long before use.
        long fall = -(long) ratePerMinute;
        // This is a ceiling division. With 250 oxygen at -120 per minute, fall is 120 and (250 +
        // 119) / 120 = 3 minutes.
        return (int) Math.min(Integer.MAX_VALUE, (oxygen + fall - 1) / fall);
    }

    // --- The search ---

    /** A search's spacing, in ticks, by grade. */
    public static final int[] SEARCH_TICKS = {0, 200, 100, 60, 40};
    /** How far a search reaches from its origin, in blocks, by grade. */
    public static final int[] REACH = {0, 20, 30, 40, 50};
    /** The most air one search will count, by grade. */
    public static final int[] MOST_AIR = {0, 2000, 5000, 10000, 20000};
    /** The most leaks one search reports. */
    public static final int MOST_LEAKS = 20;
    /** The most legs a way is told in. */
    public static final int MOST_LEGS = 10;
    public static final int MOST_WALL_KEPT = 10000;

    public static int searchTicks(int grade) {
        return SEARCH_TICKS[grade(grade)];
    }

    /**
     * At LOW the reach and air cap are 0, which search answers with WALLED before reading any
     * position.
     */
    public static int reach(int grade) {
        return REACH[grade(grade)];
    }

    public static int mostAir(int grade) {
        return MOST_AIR[grade(grade)];
    }

    // --- What counts as sealing ---

    /** A full cube always seals; an airtight block seals when shut. */
    public static boolean seals(boolean fullBlock, boolean airtight, boolean shut) {
        return fullBlock || (airtight && shut);
    }

    /** The kinds of space a search sees. */
    public static final int SEAL = 0;
    /**
     * These are the values a Space returns; search treats any value other than SEAL or OUTSIDE as
     * AIR.
     */
    public static final int AIR = 1;
    public static final int OUTSIDE = 2;

    /** Outside when it sees the sky or lies past reach, else air. */
    public static int airKind(boolean seesSky, boolean pastReach) {
        return (seesSky || pastReach) ? OUTSIDE : AIR;
    }

    /** What one search reports. Leaks are the remembered walls that no longer seal
     *  where there are any, else the cells beside the outside; {@code inside} is
     *  the region itself. {@code ways} runs parallel to {@code leaks}: the route
     *  from the origin to each, origin first. */
    public record Search(int found, int air, long[] leaks, long[][] ways, long[] walls,
                         long[] inside) {
        /**
         * An empty result carrying only a found code. Its arrays are empty rather than null, so
         * callers can iterate them freely.
         */
        public static Search of(int found) {
            return new Search(found, 0, new long[0], new long[0][], new long[0], new long[0]);
        }

        /**
         * True only for FOUND_SEALED; WALLED and OUTDOORS are not sealed.
         */
        public boolean sealed() {
            return found == FOUND_SEALED;
        }
    }

    /** What the search found. */
    public static final int WALLED = 0;
    /**
     * Found codes, in the same order as FOUND_WORDS.
     */
    public static final int FOUND_SEALED = 1;
    public static final int FOUND_LEAKING = 2;
    public static final int TOO_LARGE = 3;
    public static final int OUTDOORS = 4;
    public static final int NOT_YET = 5;

    public static final List<String> FOUND_WORDS = List.of("walled", "sealed", "leaking", "too_large", "outdoors",
            "not_yet");

    /** Bit widths of a packed position: x high, z in the middle, y low. */
    private static final int X_BITS = 26, Z_BITS = 26, Y_BITS = 12;
    // An unmasked negative coordinate would sign-extend over the fields above it,
    // so each is cut to its own width before packing.
    private static final long X_MASK = (1L << X_BITS) - 1L;
    private static final long Z_MASK = (1L << Z_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;

    /** Packs a position into one long. */
    public static long pack(int x, int y, int z) {
        // x takes bits 38..63, z bits 12..37 and y bits 0..11. x and z fit -2^25..2^25-1 and y
        // fits -2048..2047; a value outside that range wraps within its own field.
        return ((x & X_MASK) << (Y_BITS + Z_BITS)) | ((z & Z_MASK) << Y_BITS) | (y & Y_MASK);
    }

    public static int x(long packed) {
        // The left shift is 0 here. The arithmetic right shift by 38 then brings the top 26 bits
        // down and restores x's sign.
        return (int) (packed << (64 - X_BITS - Y_BITS - Z_BITS) >> (64 - X_BITS));
    }

    public static int y(long packed) {
        // Shifting left by 52 and arithmetically back leaves the low 12 bits sign-extended.
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int z(long packed) {
        // Shifting left by 26 puts z's field at the top, and shifting arithmetically right by 38
        // sign-extends it.
        return (int) (packed << (64 - Z_BITS - Y_BITS) >> (64 - Z_BITS));
    }

    /** The six neighbours: down, up, north, south, west, east. */
    public static final int[][] SIDES = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    /** What kind of space a position is. */
    public interface Space {
        /**
         * Returns SEAL, AIR or OUTSIDE for a position; search reads each position this way, and
         * only within reach.
         */
        int kind(int x, int y, int z);
    }

    /**
     * Floods the space from the origin within {@code reach}, following at most
     * {@code most} cells. A room with no way outside is sealed; otherwise the
     * leaks are the remembered walls that no longer seal, nearest first, or else
     * the cells beside the outside.
     */
    public static Search search(Space space, int sx, int sy, int sz, int reach, int most,
                                long[] remembered) {
        // A missing space, or a reach or cap of zero or less, searches nothing.
        if (space == null || reach <= 0 || most <= 0) {
            return Search.of(WALLED);
        }
        int first = space.kind(sx, sy, sz);
        if (first == SEAL) {
            return Search.of(WALLED);
        }
        if (first == OUTSIDE) {
            return Search.of(OUTDOORS);
        }

        // Cells are keyed by packed value, so two positions match only when their packed fields
        // match.
        long start = pack(sx, sy, sz);
        // Each discovered cell's predecessor; the origin is its own.
        Map<Long, Long> came = new HashMap<>();
        came.put(start, start);
        // Cells in the order the breadth-first flood polls them; this list becomes both inside and
        // the air count.
        List<Long> walked = new ArrayList<>();
        // Several air cells can face the same wall; the set keeps it once, in first-seen order.
        Set<Long> walls = new LinkedHashSet<>();
        // Air cells with at least one outside side, recorded in flood order and so nearest in
        // steps first.
        List<Long> mouths = new ArrayList<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        queue.add(start);
        boolean large = false;

        // A cell enters came when it is queued, so no cell is queued twice. walked therefore never
        // holds more than most cells, counting the origin.
        while (!queue.isEmpty()) {
            long at = queue.poll();
            walked.add(at);
            int x = x(at), y = y(at), z = z(at);
            boolean mouth = false;
            for (int[] side : SIDES) {
                int nx = x + side[0], ny = y + side[1], nz = z + side[2];
                long next = pack(nx, ny, nz);
                if (came.containsKey(next)) {
                    continue; // already reached
                }
                // Reach is a cube, not a sphere: each axis is checked alone, so reach 20 bounds a
                // 41-wide cube centred on the origin. Cells past it are never asked of the space.
                boolean past = Math.abs(nx - sx) > reach || Math.abs(ny - sy) > reach
                        || Math.abs(nz - sz) > reach;
                int kind = past ? OUTSIDE : space.kind(nx, ny, nz);
                if (kind == SEAL) {
                    walls.add(next); // the room's wall
                } else if (kind == OUTSIDE) {
                    mouth = true; // this cell opens to the outside
                } else if (came.size() >= most) {
                    large = true; // too many cells to follow
                } else {
                    came.put(next, at);
                    queue.add(next);
                }
            }
            // A cell with several outside sides is recorded once.
            if (mouth) {
                mouths.add(at);
            }
        }
        long[] inside = toArray(walked);
        long[] wallsFound = toArray(walls);
        Arrays.sort(wallsFound);
        // A flood cut short by the cap is never sealed, even when no mouth was found.
        if (mouths.isEmpty() && !large) {
            return new Search(FOUND_SEALED, walked.size(), new long[0], new long[0][], wallsFound, inside);
        }

        // A way out was found.
        List<Long> leaks = new ArrayList<>();
        // Each remembered position is asked of the space again; any that no longer reads SEAL
        // counts as a leak.
        if (remembered != null) {
            for (long wall : remembered) {
                if (space.kind(x(wall), y(wall), z(wall)) != SEAL) {
                    leaks.add(wall);
                }
            }
            // Nearest the origin first.
            leaks.sort((p, q) -> Long.compare(apart(p, start), apart(q, start)));
        }
        if (leaks.isEmpty()) {
            leaks.addAll(mouths); // no remembered wall opened: the cells beside the outside stand in
        }
        // merged drops leaks touching a nearer one and keeps at most MOST_LEAKS.
        long[] told = toArray(merged(leaks, MOST_LEAKS));
        // told is empty only when no remembered wall opened and no mouth exists. Reaching this
        // line then means the cap was hit. A capped flood whose remembered wall opened is reported
        // as FOUND_LEAKING instead.
        if (told.length == 0) {
            return new Search(TOO_LARGE, walked.size(), told, new long[0][], wallsFound, inside);
        }
        // The ways run parallel to told; a way is empty when a leak has no reached neighbour.
        long[][] ways = new long[told.length][];
        for (int i = 0; i < told.length; i++) {
            ways[i] = way(came, start, told[i]);
        }
        return new Search(FOUND_LEAKING, walked.size(), told, ways, wallsFound, inside);
    }

    /** The squared distance between two packed positions. */
    static long apart(long p, long q) {
        // With at most 26-bit coordinates the differences fit in int; the squares are summed in
        // long.
        long dx = x(p) - x(q), dy = y(p) - y(q), dz = z(p) - z(q);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Keeps up to {@code most} leaks, dropping any that touch one already kept. */
    public static List<Long> merged(List<Long> leaks, int most) {
        // The pass is greedy and order matters, since earlier leaks win. A leak is dropped when it
        // lies within one block on every axis of a kept one, diagonals included. For example,
        // (0,0,0), (1,1,0) and (2,0,0) keep the first and third, because the second is compared
        // only with kept leaks.
        List<Long> kept = new ArrayList<>();
        if (leaks == null) {
            return kept;
        }
        for (long leak : leaks) {
            if (kept.size() >= most) {
                break;
            }
            boolean touches = false;
            for (long other : kept) {
                if (Math.abs(x(leak) - x(other)) <= 1 && Math.abs(y(leak) - y(other)) <= 1
                        && Math.abs(z(leak) - z(other)) <= 1) {
                    touches = true;
                    break;
                }
            }
            // The first of a group speaks for all of it.
            if (!touches) {
                kept.add(leak);
            }
        }
        return kept;
    }

    /** The cells from the origin to {@code leak}, origin first, the leak last.
     *  A leak the search did not reach is routed through a reached cell beside
     *  it; with none, there is no route. */
    static long[] way(Map<Long, Long> came, long start, long leak) {
        // The neighbours are tried in SIDES order, so the first reached one wins, starting with
        // the cell below.
        long end = leak;
        if (!came.containsKey(end)) {
            // Marks that no reached neighbour has been found yet.
            end = Long.MIN_VALUE;
            for (int[] side : SIDES) {
                long beside = pack(x(leak) + side[0], y(leak) + side[1], z(leak) + side[2]);
                if (came.containsKey(beside)) {
                    end = beside;
                    break;
                }
            }
            if (end == Long.MIN_VALUE) {
                return new long[0];
            }
        }
        List<Long> back = new ArrayList<>();
        long at = end;
        // Bounded by the number of discovered cells, so a predecessor loop ends
        // the walk instead of spinning it.
        int guard = came.size() + 1;
        while (guard-- > 0) {
            back.add(at);
            // The origin maps to itself, so the walk stops here.
            if (at == start) {
                break;
            }
            Long previous = came.get(at);
            if (previous == null) {
                break;
            }
            at = previous;
        }
        // One extra slot is added when the route ends at a neighbour, so the leak itself can go
        // last.
        long[] out = new long[back.size() + (end == leak ? 0 : 1)];
        for (int i = 0; i < back.size(); i++) {
            // The cells were collected leak-first, so they are reversed to put the origin first.
            out[i] = back.get(back.size() - 1 - i);
        }
        if (end != leak) {
            out[out.length - 1] = leak;
        }
        return out;
    }

    /**
     * The collection's iteration order is kept, so a LinkedHashSet keeps first-seen order.
     */
    private static long[] toArray(Collection<Long> values) {
        long[] out = new long[values.size()];
        int i = 0;
        for (long v : values) {
            out[i++] = v;
        }
        return out;
    }

    /**
     * A way told as {@code {face, count}} legs, each a run of steps in one face
     * of {@link #SIDES}. Past {@link #MOST_LEGS}, the tail folds into one last
     * leg facing the way most of it goes.
     */
    public static int[][] legs(long[] way) {
        List<int[]> out = new ArrayList<>();
        if (way == null || way.length < 2) {
            return new int[0][];
        }
        // Each step between neighbouring cells becomes a face. Steps in the same face join one
        // leg; for example east, east, up gives {{5, 2}, {1, 1}}.
        for (int i = 1; i < way.length; i++) {
            int face = face(x(way[i]) - x(way[i - 1]), y(way[i]) - y(way[i - 1]),
                    z(way[i]) - z(way[i - 1]));
            if (face < 0) {
                continue; // not a unit step
            }
            if (!out.isEmpty() && out.get(out.size() - 1)[0] == face) {
                out.get(out.size() - 1)[1]++;
            } else {
                out.add(new int[] {face, 1});
            }
        }
        // The first nine legs are kept, and the rest fold into one leg facing where most of the
        // folded steps go, with ties going to the lower face index. Its count is every folded
        // step, so the leg no longer traces the route exactly. For example, a tail of north 3,
        // east 5, north 4 folds into north with 12 steps.
        if (out.size() > MOST_LEGS) {
            List<int[]> rest = out.subList(MOST_LEGS - 1, out.size());
            int[] byFace = new int[SIDES.length];
            int total = 0;
            for (int[] leg : rest) {
                byFace[leg[0]] += leg[1];
                total += leg[1];
            }
            int most = 0;
            for (int f = 1; f < byFace.length; f++) {
                if (byFace[f] > byFace[most]) {
                    most = f;
                }
            }
            // The nine legs are copied out, so the result does not keep the subList view of the
            // old list.
            List<int[]> kept = new ArrayList<>(out.subList(0, MOST_LEGS - 1));
            kept.add(new int[] {most, total});
            out = kept;
        }
        return out.toArray(new int[0][]);
    }

    /** The index in {@link #SIDES} of a unit step, or -1. */
    public static int face(int dx, int dy, int dz) {
        // Only an exact unit step matches; a zero or longer step gives -1.
        for (int f = 0; f < SIDES.length; f++) {
            if (SIDES[f][0] == dx && SIDES[f][1] == dy && SIDES[f][2] == dz) {
                return f;
            }
        }
        return -1;
    }

    /** The faces as words. */
    public static final List<String> FACE_WORDS = List.of("down", "up", "north", "south", "west", "east");

    // --- Pointing at a leak ---

    /** The eight bearings as words, clockwise from north. */
    public static final List<String> BEARING_WORDS = List.of("north", "north_east", "east", "south_east",
            "south", "south_west", "west", "north_west");

    /** For a leak straight above or below: no bearing. */
    public static final int NO_BEARING = -1;

    /** How the leak sits against the gauge. */
    public static final int LEVEL = 0;
    public static final int ABOVE = 1;
    public static final int BELOW = 2;
    public static final List<String> HEIGHT_WORDS = List.of("level", "above", "below");

    /** Octants, snapping at half-widths, counted clockwise from north. */
    public static int bearing(int dx, int dz) {
        if (dx == 0 && dz == 0) {
            return NO_BEARING;
        }
        // With this argument order, -Z reads as 0 and +X as π/2.
        double a = Math.atan2(dx, -dz); // 0 = north (−Z); east is +X
        // The angle is divided by a quarter turn and rounded to the nearest octant, and floorMod
        // folds negative angles round. For example, dx 1 and dz -1 give 1 (north_east), and dx -1
        // and dz 0 give -2, which becomes 6 (west).
        long oct = Math.round(a / (Math.PI / 4));
        return (int) Math.floorMod(oct, 8L);
    }

    /** Whether the leak lies level, above or below. */
    public static int height(int dy) {
        return dy > 0 ? ABOVE : dy < 0 ? BELOW : LEVEL;
    }

    /** In whole blocks, rounded up. */
    public static long distance(long dx, long dy, long dz) {
        // Doubles avoid overflow in the squares. For example, 3, 4, 0 gives 5, and 1, 1, 1 gives
        // √3 ≈ 1.73, which rounds up to 2.
        return (long) Math.ceil(Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz));
    }

    /** Where one leak lies from a position. */
    public record Pointing(int bearing, int height, long distance) {
    }

    public static Pointing pointing(long from, long leak) {
        // The offset runs from the position to the leak, so a positive dy puts the leak above.
        int dx = x(leak) - x(from), dy = y(leak) - y(from), dz = z(leak) - z(from);
        return new Pointing(bearing(dx, dz), height(dy), distance(dx, dy, dz));
    }

    /** The world delta one leg's {@code {face, count}} names. A leg with an
     *  unknown face moves nothing. */
    public static int[] legStep(int[] leg) {
        // A negative count moves nothing; for example {5, 3} gives {3, 0, 0}.
        if (leg == null || leg.length < 2 || leg[0] < 0 || leg[0] >= SIDES.length) {
            return new int[] {0, 0, 0};
        }
        int n = Math.max(0, leg[1]);
        return new int[] {SIDES[leg[0]][0] * n, SIDES[leg[0]][1] * n, SIDES[leg[0]][2] * n};
    }

    // --- The plan: the searched region, floor by floor ---

    /** What a plan cell holds: nothing, air, a leak, the gauge. From
     *  {@link #PLAN_WALL} up the byte is a wall, whose colour is palette entry
     *  {@code kind - PLAN_WALL}. */
    public static final int PLAN_NONE = 0;
    public static final int PLAN_AIR = 1;
    public static final int PLAN_LEAK = 2;
    public static final int PLAN_GAUGE = 3;
    /**
     * Wall bytes run from 4 to 4 + 249 = 253. They fit an unsigned byte, so readers mask with
     * 0xFF.
     */
    public static final int PLAN_WALL = 4;
    /** The most distinct wall colours a plan keeps; further ones use the first. */
    public static final int MOST_COLOURS = 250;
    /** The most cells a plan may hold. */
    public static final int MOST_PLAN = 1_000_000;
    public static final int MOST_PLAN_BYTES = 500_000;

    /** The region's cells, floor by floor, each floor row by row along z. */
    public record Plan(int x, int y, int z, int sizeX, int sizeY, int sizeZ, byte[] cells, int[] colours) {
        /**
         * One shared empty plan, returned for every region that cannot be drawn.
         */
        public static final Plan EMPTY = new Plan(0, 0, 0, 0, 0, 0, new byte[0], new int[0]);

        public boolean empty() {
            return sizeX <= 0 || sizeY <= 0 || sizeZ <= 0;
        }

        /** What stands at a world position. */
        public int at(int wx, int wy, int wz) {
            // Offsets are taken from the plan's lowest corner; anything outside the box reads as
            // PLAN_NONE.
            int dx = wx - x, dy = wy - y, dz = wz - z;
            if (dx < 0 || dy < 0 || dz < 0 || dx >= sizeX || dy >= sizeY || dz >= sizeZ) {
                return PLAN_NONE;
            }
            // The mask turns wall bytes stored as negative bytes back into 128..253.
            return cells[index(dx, dy, dz, sizeX, sizeZ)] & 0xFF;
        }

        /** The colour a wall byte names. */
        public int colour(int kind) {
            int at = kind - PLAN_WALL;
            // A wall byte past the palette, or any non-wall kind, gives colour 0.
            return at >= 0 && at < colours.length ? colours[at] : 0;
        }

        public int floors() {
            return Math.max(0, sizeY);
        }
    }

    /** A wall's colour at a position. */
    public interface Colours {
        /**
         * Asked only for positions found as walls.
         */
        int colour(int x, int y, int z);
    }

    static int index(int dx, int dy, int dz, int sizeX, int sizeZ) {
        // x varies fastest, then z, then y, so each floor is one contiguous block of sizeX * sizeZ
        // cells. For example, with sizeX 4 and sizeZ 3, offset (1, 2, 2) maps to (2 * 3 + 2) * 4 +
        // 1 = 33.
        return (dy * sizeZ + dz) * sizeX + dx;
    }

    /** The plan of one search: air, walls by colour, leaks and the gauge. A
     *  region past {@link #MOST_PLAN} cells gives an empty plan. */
    public static Plan plan(Search search, long gauge, Colours colours) {
        // Results built by Search.of, or any search that walked nothing, have no plan.
        if (search == null || search.inside().length == 0) {
            return Plan.EMPTY;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // The box spans the air and the walls. Leaks and a gauge outside it are skipped below.
        for (long[] group : new long[][] {search.inside(), search.walls()}) {
            for (long at : group) {
                minX = Math.min(minX, x(at));
                minY = Math.min(minY, y(at));
                minZ = Math.min(minZ, z(at));
                maxX = Math.max(maxX, x(at));
                maxY = Math.max(maxY, y(at));
                maxZ = Math.max(maxZ, z(at));
            }
        }
        // Sizes are computed in long, so a wide span cannot overflow before the cap check. A
        // 101-cube of 1,030,301 cells is refused.
        long sizeX = (long) maxX - minX + 1, sizeY = (long) maxY - minY + 1, sizeZ = (long) maxZ - minZ + 1;
        if (sizeX * sizeY * sizeZ > MOST_PLAN) {
            return Plan.EMPTY;
        }
        int sx = (int) sizeX, sy = (int) sizeY, sz = (int) sizeZ;
        // A new array is zero-filled, so every unpainted cell is PLAN_NONE.
        byte[] cells = new byte[sx * sy * sz];
        List<Integer> palette = new ArrayList<>();
        // Painting order decides overlaps: air, then walls, then leaks, then the gauge, each later
        // layer overwriting the earlier ones.
        for (long at : search.inside()) {
            cells[index(x(at) - minX, y(at) - minY, z(at) - minZ, sx, sz)] = PLAN_AIR;
        }
        for (long at : search.walls()) {
            int colour = colours == null ? 0 : colours.colour(x(at), y(at), z(at));
            // Colours enter the palette in the order the walls are visited, which is sorted packed
            // order.
            int found = palette.indexOf(colour);
            if (found < 0 && palette.size() < MOST_COLOURS) {
                palette.add(colour);
                found = palette.size() - 1;
            }
            // Past the palette's room, a wall takes the first colour.
            if (found < 0) {
                found = 0;
            }
            cells[index(x(at) - minX, y(at) - minY, z(at) - minZ, sx, sz)] = (byte) (PLAN_WALL + found);
        }
        for (long at : search.leaks()) {
            int dx = x(at) - minX, dy = y(at) - minY, dz = z(at) - minZ;
            if (dx >= 0 && dy >= 0 && dz >= 0 && dx < sx && dy < sy && dz < sz) {
                cells[index(dx, dy, dz, sx, sz)] = PLAN_LEAK;
            }
        }
        int gx = x(gauge) - minX, gy = y(gauge) - minY, gz = z(gauge) - minZ;
        if (gx >= 0 && gy >= 0 && gz >= 0 && gx < sx && gy < sy && gz < sz) {
            cells[index(gx, gy, gz, sx, sz)] = PLAN_GAUGE;
        }
        int[] kept = new int[palette.size()];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = palette.get(i);
        }
        return new Plan(minX, minY, minZ, sx, sy, sz, cells, kept);
    }

    /** Whether a floor holds anything at all. */
    public static boolean floorHolds(Plan plan, int floor) {
        if (plan == null || floor < 0 || floor >= plan.sizeY()) {
            return false;
        }
        // Thanks to the index layout, a floor is the slice from (0, floor, 0) for sizeX * sizeZ
        // cells.
        int from = index(0, floor, 0, plan.sizeX(), plan.sizeZ());
        int to = from + plan.sizeX() * plan.sizeZ();
        for (int i = from; i < to; i++) {
            if (plan.cells()[i] != PLAN_NONE) {
                return true;
            }
        }
        return false;
    }

    /** The leak cells on a floor. */
    public static int floorLeaks(Plan plan, int floor) {
        if (plan == null || floor < 0 || floor >= plan.sizeY()) {
            return 0;
        }
        int from = index(0, floor, 0, plan.sizeX(), plan.sizeZ());
        int to = from + plan.sizeX() * plan.sizeZ();
        int n = 0;
        for (int i = from; i < to; i++) {
            // The byte is masked before comparing, matching how at() reads it.
            if ((plan.cells()[i] & 0xFF) == PLAN_LEAK) {
                n++;
            }
        }
        return n;
    }

    /** The floor at a fraction {@code along} of {@code floors}, rounded. */
    public static int floorAt(double along, int floors) {
        // For example, along 0.5 with 5 floors gives round(2.0) = 2, and with 4 floors it gives
        // round(1.5) = 2.
        if (floors <= 1) {
            return 0;
        }
        double clamped = Math.max(0, Math.min(1, along));
        return (int) Math.round(clamped * (floors - 1));
    }

    /** The fraction for a floor. */
    public static double alongFor(int floor, int floors) {
        if (floors <= 1) {
            return 0;
        }
        // This is the inverse of floorAt: floor 2 of 5 gives 0.5. Out-of-range floors are clamped
        // first.
        return Math.max(0, Math.min(floors - 1, floor)) / (double) (floors - 1);
    }

    /** One floor up or down, kept inside the plan. */
    public static int stepFloor(int floor, int floors, boolean up) {
        if (floors <= 0) {
            return 0;
        }
        // For example, stepping up from floor 4 of 5 stays at 4, and stepping down from 0 stays at
        // 0.
        return Math.max(0, Math.min(floors - 1, floor + (up ? 1 : -1)));
    }

    /** The gauge's own floor, or 0 when it lies outside the plan. */
    public static int firstFloor(Plan plan, int gaugeY) {
        if (plan == null || plan.empty()) {
            return 0;
        }
        // Converts world height into a floor index measured from the plan's lowest y.
        int floor = gaugeY - plan.y();
        return floor >= 0 && floor < plan.sizeY() ? floor : 0;
    }

    /** The pixels one cell takes when a floor is fitted into the given area. */
    public static int cellPixels(Plan plan, int width, int height) {
        if (plan == null || plan.empty() || width <= 0 || height <= 0) {
            return 1;
        }
        // The smaller of the two fits wins, so the whole floor shows. For example, 200 by 120
        // pixels over 40 by 30 cells gives min(5, 4) = 4.
        return Math.max(1, Math.min(width / plan.sizeX(), height / plan.sizeZ()));
    }

    /**
     * A plan from its wire form: the run-length bytes read by {@link #cells(byte[],
     * int)} and the palette. An area that is not positive or overruns
     * {@link #MOST_PLAN} is an empty plan; the palette keeps at most
     * {@link #MOST_COLOURS}.
     */
    public static Plan planOf(int x, int y, int z, int sizeX, int sizeY, int sizeZ,
                              byte[] runs, int[] colours) {
        // The area is computed in long so the cap check sees the true product.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0 || (long) sizeX * sizeY * sizeZ > MOST_PLAN) {
            return Plan.EMPTY;
        }
        // The palette is copied and cut to MOST_COLOURS, so later changes to the caller's array do
        // not reach the plan.
        int[] kept = colours == null ? new int[0]
                : Arrays.copyOf(colours, Math.min(colours.length, MOST_COLOURS));
        return new Plan(x, y, z, sizeX, sizeY, sizeZ,
                cells(runs, sizeX * sizeY * sizeZ), kept);
    }

    // --- The plan's wire form: runs of one byte ---

    /** {@code (kind byte, count varint)} per run. */
    public static byte[] runs(byte[] cells) {
        // Counts are written seven bits at a time, low bits first, with the top bit marking more.
        // For example, cells {1, 1, 1, 4} encode as 01 03 04 01, and a run of 300 takes two count
        // bytes, AC 02.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (cells == null) {
            return out.toByteArray();
        }
        // The index moves by a whole run each pass.
        for (int i = 0; i < cells.length;) {
            byte kind = cells[i];
            int run = 1;
            while (i + run < cells.length && cells[i + run] == kind) {
                run++;
            }
            out.write(kind);
            writeCount(out, run);
            i += run;
        }
        return out.toByteArray();
    }

    /** The inverse of {@link #runs(byte[])} into {@code count} cells; runs past
     *  the area are cut off. */
    public static byte[] cells(byte[] runs, int count) {
        byte[] out = new byte[Math.max(0, count)];
        if (runs == null) {
            return out;
        }
        int at = 0;
        // Decoding stops once the area is full, so excess runs are ignored.
        for (int i = 0; i < runs.length && at < out.length;) {
            byte kind = runs[i++];
            int run = 0;
            // At most five count bytes are read, because the check after the fifth has shift at
            // 28. Input that ends mid-count keeps the bits read so far.
            for (int shift = 0; i < runs.length;) {
                int b = runs[i++] & 0xFF;
                run |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0 || shift > 21) {
                    break;
                }
                shift += 7;
            }
            // A count that decodes as negative writes nothing.
            for (int k = 0; k < run && at < out.length; k++) {
                out[at++] = kind;
            }
        }
        return out;
    }

    private static void writeCount(ByteArrayOutputStream out, int count) {
        int left = count;
        // The shift is unsigned, so even a negative count ends, after five bytes.
        while ((left & ~0x7F) != 0) {
            out.write((left & 0x7F) | 0x80);
            left >>>= 7;
        }
        out.write(left);
    }

    // --- What the plan shows ---

    public static final int SHOW_ALL = 0;
    public static final int SHOW_AIR = 1;
    public static final int SHOW_LEAKS = 2;
    public static final List<String> SHOW_WORDS = List.of("all", "air", "leaks");

    /** A stored show number, kept to the words it can name. */
    public static int shows(int shows) {
        // An out-of-range number falls back to SHOW_ALL.
        return shows >= 0 && shows < SHOW_WORDS.size() ? shows : SHOW_ALL;
    }

    public static int nextShows(int shows) {
        // Cycles all, air, leaks, then back to all.
        return (shows(shows) + 1) % SHOW_WORDS.size();
    }

    /** The drawn verdicts. */
    public static final int LEAK_RED = 0xFFE6463C;
    public static final int SEALED_GREEN = 0xFF3CDC6E;
    public static final int NO_ROOM_BLUE = 0xFF3C8CF0;

    // --- Glow colours ---

    public static final List<String> COLOUR_WORDS = List.of("jade", "amber", "ice", "rose");

    /** The glow colours, in {@link #COLOUR_WORDS} order. */
    public static final int[] COLOURS = {0xFF3CC8A0, 0xFFF0B428, 0xFF8CC8FF, 0xFFE67AA0};

    /** A stored colour number, kept to the words it can name. */
    public static int colour(int colour) {
        // An out-of-range number falls back to the first colour.
        return colour >= 0 && colour < COLOURS.length ? colour : 0;
    }

    public static int nextColour(int colour) {
        // Cycles through the four glows in order and wraps.
        return (colour(colour) + 1) % COLOURS.length;
    }

    public static int glow(int colour) {
        return COLOURS[colour(colour)];
    }

    /** The glow for a verdict. */
    public static int verdictGlow(int verdict) {
        // NO_ROOM, OPEN_AIR and any unknown verdict all glow blue.
        return switch (verdict) {
            case SEALED -> SEALED_GREEN;
            case LEAKING -> LEAK_RED;
            default -> NO_ROOM_BLUE;
        };
    }

    // --- Alarms ---

    public static final int ALARM_OFF = 0;
    /**
     * Alarm codes, in the same order as ALARM_WORDS.
     */
    public static final int ALARM_CHIME = 1;
    public static final int ALARM_BELL = 2;
    public static final int ALARM_BIT = 3;

    public static final List<String> ALARM_WORDS = List.of("off", "chime", "bell", "bit");

    /** A stored alarm number, kept to the words it can name. */
    public static int alarm(int alarm) {
        // An out-of-range number falls back to ALARM_CHIME, not to off.
        return alarm >= 0 && alarm < ALARM_WORDS.size() ? alarm : ALARM_CHIME;
    }

    public static int nextAlarm(int alarm) {
        // Cycles off, chime, bell, bit, then back to off.
        return (alarm(alarm) + 1) % ALARM_WORDS.size();
    }

    /** Ticks between alarm calls. */
    public static final int ALARM_TICKS = 40;

    /** Whether the alarm sounds now: powered, not off, leaking, and on the beat. */
    public static boolean alarms(boolean powered, int alarm, int verdict, long gameTime) {
        // floorMod keeps the beat right for negative times. The alarm sounds only on multiples of
        // 40, so 80 sounds and 81 does not; at 20 ticks a second that is every two seconds.
        return powered && alarm(alarm) != ALARM_OFF && verdict == LEAKING
                && Math.floorMod(gameTime, ALARM_TICKS) == 0;
    }

}
