/*
 * Geometry and ignition rules for a ball-shaped chamber, kept free of world state. Block kinds
 * arrive through the Space interface as positions relative to the centre. Read finds the radius by
 * probing straight up, walks every skin block column by column, then checks that each laser's line
 * to the centre is air, and yields a Ball that is either formed or names a fault. The heat helpers
 * turn a radius and a laser count into the heat due before first light, its per-tick growth and
 * progress.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;
import java.util.List;

/**
 * Pure rules of the heart chamber: the ball geometry read from its skin (also as a stepwise
 * read), the heat that must collect before it lights, and the clamps for configured numbers.
 */
public final class BallRules {
    /**
     * Block kinds that Space.kind returns; skinPart accepts only CASING, LASER and PORT, and Read
     * treats anything outside the skin and AIR as blocking.
     */
    public static final int UNLOADED = 0;
    public static final int AIR      = 1;
    public static final int CASING   = 2;
    public static final int LASER    = 3;
    public static final int PORT     = 4;
    public static final int HEART    = 5;
    public static final int OTHER    = 6;

    /**
     * Each bound pair feeds a Math.max/Math.min clamp below, so a configured value outside it is
     * pulled to the nearer end rather than rejected.
     */
    public static final int LEAST_RADIUS      = 4;
    public static final int MOST_RADIUS       = 250;
    public static final int MOST_RADIUS_LIMIT = 2000;
    public static final int READ_BLOCKS       = 4000;
    public static final int READ_BLOCKS_LEAST = 100;
    public static final int READ_BLOCKS_MOST  = 1_000_000;
    public static final int BEAMS_DRAWN       = 100;
    public static final int IGNITION_HEAT       = 150;
    public static final int IGNITION_HEAT_LEAST = 0;
    public static final int IGNITION_HEAT_MOST  = 100_000;
    public static final int HEAT_PER_LASER      = 1;

    /**
     * Fault codes of a Ball; each one is also the index of its word in WORDS, so the two orders
     * must stay in step.
     */
    public static final int FORMED      = 0;
    public static final int NOT_LOADED  = 1;
    public static final int BLOCKED     = 2;
    public static final int NO_BALL     = 3;
    public static final int TOO_SMALL   = 4;
    public static final int GAP         = 5;
    public static final int NO_LASER    = 6;
    public static final int NO_PORT     = 7;
    public static final int MISAIMED    = 8;

    private BallRules() {}

    /** Casing, lasers and ports make up the skin. */
    public static boolean skinPart(int kind) {
        return kind == CASING || kind == LASER || kind == PORT;
    }

    /** The configured largest radius, clamped to LEAST_RADIUS..MOST_RADIUS_LIMIT. */
    public static int mostRadius(int configured) {
        return Math.max(LEAST_RADIUS, Math.min(MOST_RADIUS_LIMIT, configured));
    }

    /** The blocks one pass of the stepwise read may spend, clamped to its bounds. */
    public static int readBlocks(int configured) {
        return Math.max(READ_BLOCKS_LEAST, Math.min(READ_BLOCKS_MOST, configured));
    }

    /**
     * Clamps the configured heat per radius to IGNITION_HEAT_LEAST..IGNITION_HEAT_MOST.
     */
    public static int ignitionHeat(int configured) {
        return Math.max(IGNITION_HEAT_LEAST, Math.min(IGNITION_HEAT_MOST, configured));
    }

    /** The radius-weighted heat the heart must gather before it may first light. */
    public static long heatToLight(int radius, int ignitionPerRadius) {
        // A negative radius costs nothing; for example, radius 4 at 150 per radius owes 600.
        return (long) Math.max(0, radius) * ignitionHeat(ignitionPerRadius);
    }

    /** The heat collected after a tick: gains what the heart's lasers fire, capped at what is due. */
    public static long heated(long heat, int lasers, long owed) {
        // With no firing lasers the heat is kept as it is, floored at zero and not capped by owed.
        if (lasers <= 0) return Math.max(0L, heat);
        // For example, heat 595, 10 lasers and 600 owed gives min(600, 605) = 600.
        return Math.min(Math.max(0L, owed), Math.max(0L, heat) + (long) lasers * HEAT_PER_LASER);
    }

    public static boolean lights(long heat, long ignitionCost) {
        // A cost of zero or less lights at once, since heat is never negative here.
        return heat >= ignitionCost;
    }

    /** 0..100 of the ignition heat the heart has gathered. */
    public static int heatPercent(long heat, long ignitionCost) {
        if (ignitionCost <= 0) return 100;
        // For example, 300 of 600 gives 50; heat above the cost is held at 100.
        return (int) Math.max(0L, Math.min(100L, Math.max(0L, heat) * 100L / ignitionCost));
    }

    /** Ticks the lasers need to gather the ignition heat (Long.MAX_VALUE: never, none fire). */
    public static long ticksToLight(int radius, int lasers, int ignitionPerRadius) {
        if (lasers <= 0) return Long.MAX_VALUE;
        long cost = heatToLight(radius, ignitionPerRadius);
        long perTick = (long) lasers * HEAT_PER_LASER;
        // Rounds up: 600 heat over 7 lasers gives (600 + 6) / 7 = 86 ticks, since 85 ticks gather
        // only 595.
        return cost <= 0 ? 0 : (cost + perTick - 1) / perTick;
    }

    /** Whether (x,y,z) lies within the ball of radius r centred on the origin. */
    public static boolean inBall(int r, long x, long y, long z) {
        // Comparing 4(x²+y²+z²) with (2r+1)² tests distance ≤ r + ½ without fractions; for r = 4,
        // (3,3,1) gives 76 ≤ 81 and is inside, while (3,3,2) gives 88 and is not.
        long d = 2L * r + 1;
        return 4 * (x * x + y * y + z * z) <= d * d;
    }

    /** The skin: inside the ball with at least one face neighbour outside it. */
    public static boolean skin(int r, int x, int y, int z) {
        return inBall(r, x, y, z)
            && (!inBall(r, x + 1, y, z) || !inBall(r, x - 1, y, z)
             || !inBall(r, x, y + 1, z) || !inBall(r, x, y - 1, z)
             || !inBall(r, x, y, z + 1) || !inBall(r, x, y, z - 1));
    }

    /**
     * The largest z the ball reaches in column (x,y), in exact integer arithmetic; -1 where the
     * ball does not span (x,y) at all. The column runs from -reachZ to reachZ.
     */
    public static int reachZ(int r, int x, int y) {
        long d = 2L * r + 1;
        // t is what remains of (2r+1)² for 4z²; for r = 4 at (3,3), t = 81 − 72 = 9.
        long t = d * d - 4L * ((long) x * x + (long) y * y);
        if (t < 0) return -1;
        // The floating-point root is only a first guess; the two loops below nudge it until 4z² ≤
        // t < 4(z+1)², so rounding in sqrt cannot shift a boundary block (t = 9 gives z = 1).
        long z = (long) Math.floor(Math.sqrt(t) / 2);
        while (4 * (z + 1) * (z + 1) <= t) z++;
        while (z > 0 && 4 * z * z > t) z--;
        return (int) z;
    }

    /**
     * The largest |z| in column (x,y) that is not skin; below zero when the whole column is skin,
     * Integer.MAX_VALUE where the ball does not span (x,y).
     */
    public static int skinFrom(int r, int x, int y) {
        int top = reachZ(r, x, y);
        if (top < 0) return Integer.MAX_VALUE;
        // A neighbour column that the ball does not span reports −1, which drives the result below
        // zero and marks the whole column as skin.
        int belowX  = Math.min(reachZ(r, x + 1, y), reachZ(r, x - 1, y));
        int belowXZ = Math.min(belowX, Math.min(reachZ(r, x, y + 1), reachZ(r, x, y - 1)));
        // A block with |z| ≤ this value has its z±1 neighbours inside its own column, which top −
        // 1 ensures, and its four side neighbours inside theirs, so it is not skin.
        return Math.min(top - 1, belowXZ);
    }

    /** How many skin blocks the ball of radius r has, counted column by column. */
    public static long skinBlocks(int r) {
        long n = 0;
        for (int y = -r; y <= r; y++) for (int x = -r; x <= r; x++) {
            int top = reachZ(r, x, y);
            if (top < 0) continue;
            int bottom = skinFrom(r, x, y);
            // The column holds 2·top+1 blocks and its non-skin middle 2·bottom+1, leaving 2(top −
            // bottom) skin blocks.
            n += (bottom < 0) ? 2L * top + 1 : 2L * (top - bottom);
        }
        return n;
    }

    /** How many blocks inside the ball are not skin. */
    public static long chamberBlocks(int r) {
        long all = 0;
        for (int y = -r; y <= r; y++) for (int x = -r; x <= r; x++) {
            int top = reachZ(r, x, y);
            if (top >= 0) all += 2L * top + 1;
        }
        // Counts every block in the ball column by column, then removes the skin.
        return all - skinBlocks(r);
    }

    /**
     * The blocks strictly between a laser at (lx,ly,lz) and the centre, in order, as
     * {x,y,z} triples flat in one int array, without repeats.
     */
    public static int[] line(int lx, int ly, int lz) {
        // Samples the segment from the centre to the laser twice per unit of its longest axis, so
        // steps − 1 points at most, which sizes the array.
        int steps = 2 * Math.max(Math.abs(lx), Math.max(Math.abs(ly), Math.abs(lz)));
        int[] out = new int[Math.max(0, 3 * (steps - 1))];
        int n = 0;
        for (int i = 1; i < steps; i++) {
            int x = along(lx, i, steps), y = along(ly, i, steps), z = along(lz, i, steps);
            if ((x == 0 && y == 0 && z == 0) || (x == lx && y == ly && z == lz)) continue;
            // Comparing only with the last triple is enough, because each component's magnitude
            // never falls as i grows, so equal points always come together; for a laser at (4,0,0)
            // the samples 1,1,2,2,3,3,4 leave {1,0,0, 2,0,0, 3,0,0}.
            if (n < 3 || out[n - 3] != x || out[n - 2] != y || out[n - 1] != z) {
                out[n++] = x; out[n++] = y; out[n++] = z;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** Component v at step i of steps, its magnitude rounded half up. */
    private static int along(int v, int i, int steps) {
        // floor((2|v|i + steps) / (2·steps)) is |v|·i/steps rounded half up; v = 4, i = 3, steps =
        // 8 gives floor(32/16) = 2.
        long half = Math.floorDiv(2L * Math.abs(v) * i + steps, 2L * steps);
        return (int) (v < 0 ? -half : half);
    }

    /** The word for each kind of fault — the screen translates the word, the rule keeps numbers. */
    public static final List<String> WORDS =
        List.of("formed", "not_loaded", "blocked", "no_ball", "too_small", "gap", "no_laser", "no_port", "misaimed");

    public static String faultWord(int fault) {
        // Zero, negative and out-of-range codes all map to the FORMED word.
        return fault > 0 && fault < WORDS.size() ? WORDS.get(fault) : WORDS.get(FORMED);
    }

    /** Read-only access to a ball site: block kinds at positions relative to the centre. */
    public interface Space { int kind(int x, int y, int z); }

    /**
     * What the read made of the chamber. fault==FORMED means a ball: radius, lasers, the laser
     * positions to draw as beams, and the ports; otherwise fx,fy,fz name where the fault lies.
     */
    public record Ball(int fault, int fx, int fy, int fz, int radius, int lasers, int[] beams, int[] ports) {
        /**
         * A faulted Ball carries empty beams and ports arrays, so portCount is zero for it.
         */
        public boolean formed() { return fault == FORMED; }

        /** How many ports the ball recorded as flat x,y,z triples. */
        public int portCount() { return ports.length / 3; }
    }

    /**
     * Builds a faulted Ball with no lasers and empty arrays; radius is filled only where it is
     * already known.
     */
    private static Ball fault(int fault, int fx, int fy, int fz, int radius) {
        return new Ball(fault, fx, fy, fz, radius, 0, new int[0], new int[0]);
    }

    /** Reads the whole ball at once. */
    public static Ball read(Space space, int mostRadius) {
        Read read = new Read(space, mostRadius);
        Ball ball;
        do {
            // An unlimited budget normally finishes in one pass; the loop still repeats until the
            // read settles.
            ball = read.step(Integer.MAX_VALUE);
        } while (ball == null);
        return ball;
    }

    /**
     * The read that may stop between blocks: it finds the radius going up from the centre,
     * walks the skin column by column, then checks each laser's line to the centre. Each pass
     * spends at most its block budget.
     */
    public static final class Read {
        private static final int UP = 0, SKIN = 1, LINES = 2;  // read phases

        private final Space space;
        private final int most;
        private int phase = UP;
        /**
         * r is the radius found so far and the search cursor; x, y and z walk the skin, and
         * columnTop and columnFrom cache reachZ and skinFrom of the current column.
         */
        private int r, y, x, z, columnTop, columnFrom;
        private boolean columnOpen;
        private int lasers;
        /**
         * Grows by doubling when full; laserFigures and portFigures count used entries, three per
         * block.
         */
        private int[] lasersAt = new int[48];  // flat x,y,z triples as the skin scan finds them
        private int laserFigures;
        private int[] portsAt = new int[12];
        private int portFigures;

        /**
         * laser indexes the triple in lasersAt whose line is being checked; lineAt holds that
         * line, and lineFigure is the next offset into it.
         */
        private int laser;
        private int[] lineAt;
        private int lineFigure;
        private Ball done;

        public Read(Space space, int mostRadius) {
            this.space = space;
            this.most = BallRules.mostRadius(mostRadius);
        }

        public Ball ball() { return done; }

        /** Reads at most {@code blocks} and returns what fell out — the ball, or null for the next pass. */
        public Ball step(int blocks) {
            // Once settled the same Ball is returned on every further call without touching the
            // space.
            if (done != null) return done;
            // Only reads of the space spend budget; column changes and phase changes are free, and
            // a budget below one still reads one block so each call makes progress.
            int budget = Math.max(1, blocks);
            while (budget > 0 && done == null) switch (phase) {
                case UP -> {
                    r++; budget--;
                    // The radius is searched along +y only; past the largest radius the fault is
                    // reported at (0, most, 0).
                    if (r > most) return done = fault(NO_BALL, 0, most, 0, 0);
                    int kind = space.kind(0, r, 0);
                    if (kind == UNLOADED) return done = fault(NOT_LOADED, 0, r, 0, 0);
                    if (kind == AIR) continue;
                    if (!skinPart(kind)) return done = fault(BLOCKED, 0, r, 0, 0);
                    // The first skin block above the centre fixes the radius before the
                    // small-radius check, so the fault carries the radius that was found.
                    if (r < LEAST_RADIUS) return done = fault(TOO_SMALL, 0, r, 0, r);
                    phase = SKIN;
                    y = -r; x = -r; startColumn();
                }
                case SKIN -> {
                    if (y > r) {
                        // Both checks run only after every column is read, so a gap anywhere in
                        // the skin is reported first.
                        if (lasers == 0) return done = fault(NO_LASER, 0, 0, 0, r);
                        if (portFigures == 0) return done = fault(NO_PORT, 0, 0, 0, r);
                        phase = LINES; laser = 0; lineAt = null;
                        continue;
                    }
                    // A column the ball does not span, or one just finished, moves the cursor on
                    // without a read.
                    if (!columnOpen) { nextColumn(); continue; }
                    int kind = space.kind(x, y, z);
                    budget--;
                    if (kind == UNLOADED) return done = fault(NOT_LOADED, x, y, z, r);
                    if (!skinPart(kind)) return done = fault(GAP, x, y, z, r);
                    if (kind == LASER) {
                        lasers++;
                        if (laserFigures + 3 > lasersAt.length) lasersAt = Arrays.copyOf(lasersAt, lasersAt.length * 2);
                        lasersAt[laserFigures++] = x; lasersAt[laserFigures++] = y; lasersAt[laserFigures++] = z;
                    } else if (kind == PORT) {
                        if (portFigures + 3 > portsAt.length) portsAt = Arrays.copyOf(portsAt, portsAt.length * 2);
                        portsAt[portFigures++] = x; portsAt[portFigures++] = y; portsAt[portFigures++] = z;
                    }
                    advanceZ();
                }
                default -> {   // LINES: the blocks between each laser and the centre must be air
                    if (lineAt == null) {
                        // Every recorded laser has a clear line, so the ball forms with the radius
                        // found in UP.
                        if (laser * 3 >= laserFigures) return done = formed();
                        lineAt = line(lasersAt[laser * 3], lasersAt[laser * 3 + 1], lasersAt[laser * 3 + 2]);
                        lineFigure = 0;
                    }
                    if (lineFigure >= lineAt.length) { laser++; lineAt = null; continue; }
                    int bx = lineAt[lineFigure], by = lineAt[lineFigure + 1], bz = lineAt[lineFigure + 2];
                    lineFigure += 3; budget--;
                    int kind = space.kind(bx, by, bz);
                    if (kind == UNLOADED) return done = fault(NOT_LOADED, bx, by, bz, r);
                    if (kind != AIR) return done = fault(MISAIMED, bx, by, bz, r);
                }
            }
            return done;
        }

        /** The formed ball, with its lasers and ports. */
        private Ball formed() {
            // The lasers count keeps every laser even when the beams are cut to the first
            // BEAMS_DRAWN.
            int drawn = Math.min(laserFigures, BEAMS_DRAWN * 3);   // only the first BEAMS_DRAWN lasers are kept for drawing
            return new Ball(FORMED, 0, 0, 0, r, lasers,
                Arrays.copyOf(lasersAt, drawn), Arrays.copyOf(portsAt, portFigures));
        }

        private void startColumn() {
            columnTop = reachZ(r, x, y);
            // Leaves columnOpen false so the SKIN phase skips this column through nextColumn.
            if (columnTop < 0) { columnOpen = false; return; }
            columnFrom = skinFrom(r, x, y);
            columnOpen = true;
            // Each column is read from its lowest block upward.
            z = -columnTop;
        }

        private void nextColumn() {
            x++;
            if (x > r) { x = -r; y++; }
            // Once y passes r the column stays closed, and the SKIN phase sees y > r and moves on
            // to the lines.
            if (y <= r) startColumn(); else columnOpen = false;
        }

        private void advanceZ() {
            z++;
            // For top 4 and columnFrom 2, z visits −4 and −3, jumps from −2 to 3, then 4; a
            // negative columnFrom reads the whole column.
            if (columnFrom >= 0 && z >= -columnFrom && z <= columnFrom) z = columnFrom + 1;  // skip the non-skin middle of the column
            if (z > columnTop) nextColumn();
        }
    }
}
