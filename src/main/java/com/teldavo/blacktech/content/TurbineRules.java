/*
 * Validates and prices a multiblock steam turbine and boiler using plain static rules. find probes
 * outward from a valve through a Blocks lookup and sizes a box from wall to wall. It copies that
 * box into an int[x][y][z] array and passes it to read, which checks the frame, walls, shaft
 * column, rotor complex, chamber and coils. read returns a Turbine holding either WHOLE or a fault
 * code that indexes WORDS, plus the box-relative cell at fault. The other methods are arithmetic
 * for throttling, rotor flow, energy output, boiling and storage, each clamping its inputs and
 * capping results so they never overflow.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.List;

public final class TurbineRules {

    private TurbineRules() {}

    /**
     * Block kinds as stored in a box and returned by Blocks.kind; read rejects any UNLOADED cell,
     * and inner treats only AIR, SHAFT, COMPLEX and COIL as interior.
     */
    public static final int AIR = 0, CASING = 1, GLASS = 2, VALVE = 3,
        VENT = 4, SHAFT = 5, COMPLEX = 6, COIL = 7, OTHER = 8, UNLOADED = 9;
    public static final int PORT = 10, SPIRIT_PORT = 11;

    /**
     * find limits each walk to max(BASE_LEAST, reach) - 2 sideways and max(HEIGHT_LEAST, reach) -
     * 2 vertically, so a reach of 100 lets a walk cover up to 98 cells.
     */
    public static final int BASE_LEAST = 5;
    public static final int HEIGHT_LEAST = 5;
    public static final int DEFAULT_REACH = 100;
    public static final int REACH_LEAST = 20;
    public static final int REACH_MOST = 200;

    public static final int DRAWN_SIDE = 17;
    public static final int DRAWN_HEIGHT = 18;

    /**
     * blades clamps each shaft entry to BLADES_PER_SHAFT, carried caps blades at coils times
     * BLADES_PER_COIL, and output and fitted count at most FULL_ROTOR blades.
     */
    public static final int BLADES_PER_SHAFT = 2;
    public static final int BLADES_PER_COIL = 4;
    public static final int FULL_ROTOR = 28;

    public static final long DEFAULT_FE_PER_MB = 10;
    public static final long DEFAULT_VENT_FLOW = 1_000;
    public static final long DEFAULT_BLADE_FLOW = 100;
    /**
     * readTicks adds one multiple of the base interval per started READ_BLOCKS blocks, never going
     * past READ_MOST_TICKS.
     */
    public static final long READ_BLOCKS = 20_000;
    public static final int READ_MOST_TICKS = 1_200;
    public static final int SPIN_STEPS = 10;
    public static final long DEFAULT_BOILER_FE_PER_MB = 20;
    public static final int SPIRIT_STEAM_PERCENT = 100;
    public static final int PLAIN_STEAM_PERCENT = 40;
    /**
     * output always rounds energy down to a multiple of FLOOR.
     */
    public static final long FLOOR = 10;
    public static final long DEFAULT_STEAM_PER_BLOCK = 10_000;
    public static final long DEFAULT_COIL_ENERGY = 1_000_000;

    public static final long BUCKET = 1_000;
    public static final long BOILER_WATER = 10_000;
    public static final long BOILER_STEAM = 10_000;
    public static final long BOILER_PER_TICK = 100;
    public static final long BOILER_BUFFER = 100_000;
    public static final long BOILER_RECEIVE = 10_000;
    public static final long BOILER_PUSH = 1_000;

    /**
     * Default worth percent per diluted grade, indexed by grade; dilutedWorth clamps any value
     * into DILUTED_LEAST..DILUTED_MOST.
     */
    public static final int[] DILUTED_PERCENT = {100, 200, 400, 800, 1_600, 3_200};
    public static final int DILUTED_GRADES = DILUTED_PERCENT.length;
    public static final int DILUTED_LEAST = 10;
    public static final int DILUTED_MOST = 100_000;
    public static final int WORTH_MOST = 10_000_000;

    /**
     * Throttle modes; THROTTLES is their count, and nextThrottle cycles ALL to HALF to TRICKLE and
     * back to ALL.
     */
    public static final int ALL = 0, HALF = 1, TRICKLE = 2, THROTTLES = 3;
    public static final int HALF_PERCENT = 50;
    public static final int TRICKLE_PERCENT = 10;
    public static final int THROTTLE_LEAST = 1;
    public static final int THROTTLE_MOST = 100;
    public static final List<String> THROTTLE_NAMES = List.of("all", "half", "trickle");
    public static final int SIZE_BONUS_PERCENT = 10;
    public static final int SIZE_BONUS_MOST = 100;

    /**
     * fault is WHOLE or a fault code, and x, y, z is the box-relative cell it concerns (on a whole
     * turbine, the centre column at the complex layer); the counts are nonzero only on a whole
     * turbine.
     */
    public record Turbine(int fault, int x, int y, int z, int shafts, int coils,
                          int vents, int valves, int ports) {
        public boolean whole() { return fault == WHOLE; }
    }

    /** 0 as fault means it is whole, else it is one of the words in the WORDS list. */
    public static final int WHOLE = 0;
    /**
     * Codes follow the order of WORDS, and find keeps the highest code it meets, so a larger code
     * counts as the further-along result.
     */
    public static final int NOT_LOADED = 1;
    public static final int NOT_SQUARE = 2;
    public static final int TOO_NARROW = 3;
    public static final int TOO_WIDE = 4;
    public static final int EVEN_SIDE = 5;
    public static final int TOO_LOW = 6;
    public static final int TOO_HIGH = 7;
    public static final int FRAME = 8;
    public static final int WALL = 9;
    public static final int NO_SHAFT = 10;
    public static final int NO_COMPLEX = 11;
    public static final int STRAY_ROTOR = 12;
    public static final int CHAMBER = 13;
    public static final int INSIDE = 14;
    public static final int NO_COIL = 15;
    public static final int COIL_APART = 16;
    public static final int VENT_LOW = 17;
    public static final int NO_VENT = 18;
    public static final int NO_VALVE = 19;
    public static final int NO_INSIDE = 20;
    public static final int CLAIMED = 21;
    public static final int NO_PORT = 22;
    public static final int TOO_SLENDER = 23;

    /** Percent worth of a diluted grade, from percents where given, else from DILUTED_PERCENT. */
    public static int dilutedWorth(int grade, int[] percents) {
        // A grade outside 0..DILUTED_GRADES-1 is worth nothing; a percents array that is too short
        // falls back per grade, so grade 2 with percents {150} uses 400.
        if (grade < 0 || grade >= DILUTED_GRADES) {
            return 0;
        }
        int percent = percents == null || grade >= percents.length
            ? DILUTED_PERCENT[grade] : percents[grade];
        return Math.max(DILUTED_LEAST, Math.min(DILUTED_MOST, percent));
    }

    public static int worth(int dilutedGrade, boolean spiritSteam, int[] dilutedPercents) {
        // A negative grade means the steam is undiluted, so worth follows only the spirit flag.
        return dilutedGrade >= 0
            ? dilutedWorth(dilutedGrade, dilutedPercents) : worth(spiritSteam);
    }

    /**
     * Grows worth by bonusPercent per side step above BASE_LEAST, with bonus clamped to
     * 0..SIZE_BONUS_MOST; worth 100 at side 9 with bonus 10 gives 100*(100+10*4)/100 = 140, capped
     * at WORTH_MOST.
     */
    public static int sizedWorth(int worthPercent, int side, int bonusPercent) {
        if (worthPercent <= 0) {
            return 0;
        }
        int bonus = Math.max(0, Math.min(SIZE_BONUS_MOST, bonusPercent));
        long grown = worthPercent * (100L + bonus * (long) Math.max(0, side - BASE_LEAST)) / 100L;
        return (int) Math.min(WORTH_MOST, grown);
    }

    public static int nextThrottle(int throttle) {
        // floorMod maps negative saved values into range first, so -1 becomes TRICKLE and the next
        // mode is ALL.
        return (Math.floorMod(throttle, THROTTLES) + 1) % THROTTLES;
    }

    /** Clamps a saved throttle to a valid mode. */
    public static int throttle(int saved) {
        return saved >= 0 && saved < THROTTLES ? saved : ALL;
    }

    /**
     * The steam let past to the rotors under a throttle, at least 1 while any is offered.
     */
    public static long throttled(long turned, int throttle, int halfPercent, int tricklePercent) {
        if (turned <= 0) {
            return 0;
        }
        // Each mode percent is clamped to 1..100; ALL and any invalid mode pass everything
        // through.
        int percent = switch (throttle(throttle)) {
            case HALF -> Math.max(THROTTLE_LEAST, Math.min(THROTTLE_MOST, halfPercent));
            case TRICKLE -> Math.max(THROTTLE_LEAST, Math.min(THROTTLE_MOST, tricklePercent));
            default -> THROTTLE_MOST;
        };
        if (percent >= THROTTLE_MOST) {
            return turned;
        }
        // BigInteger keeps turned*percent from overflowing; 5 mb at 10% divides down to 0 and is
        // then raised to 1.
        long share = BigInteger.valueOf(turned).multiply(BigInteger.valueOf(percent))
            .divide(BigInteger.valueOf(THROTTLE_MOST)).longValue();
        return Math.max(1, share);
    }

    /** Spirit made from energy at fePerSe energy each. */
    public static long spiritOf(long energy, long fePerSe) {
        // Integer division drops any leftover energy smaller than fePerSe.
        return energy > 0 && fePerSe > 0 ? energy / fePerSe : 0;
    }

    /**
     * Entry i is the word for fault code i, so this list and the constants must stay in the same
     * order.
     */
    public static final List<String> WORDS = List.of(
        "whole", "not_loaded", "not_square", "too_narrow", "too_wide", "even_side",
        "too_low", "too_high", "frame", "wall", "no_shaft", "no_complex", "stray_rotor",
        "chamber", "inside", "no_coil", "coil_apart", "vent_low", "no_vent", "no_valve",
        "no_inside", "claimed", "no_port", "too_slender");

    /**
     * Fault results always carry zero counts.
     */
    private static Turbine fault(int fault, int x, int y, int z) {
        return new Turbine(fault, x, y, z, 0, 0, 0, 0, 0);
    }

    /**
     * World lookup by absolute coordinates used by find and walk; it must return UNLOADED wherever
     * a block can't be read.
     */
    public interface Blocks {
        int kind(int x, int y, int z);
    }

    public static boolean inner(int kind) {
        return kind == AIR || kind == SHAFT || kind == COMPLEX || kind == COIL;
    }

    /**
     * The box is indexed [x][y][z] with y upward; checks run in a fixed order and the first
     * failure is returned, with coordinates relative to the box.
     */
    public static Turbine read(int[][][] box) {
        if (box == null || box.length == 0 || box[0].length == 0 || box[0][0].length == 0) {
            return fault(TOO_NARROW, 0, 0, 0);
        }
        int sx = box.length;
        int sy = box[0].length;
        int sz = box[0][0].length;
        // The whole box is scanned for UNLOADED before any shape check, so a partly read box
        // always reports NOT_LOADED.
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    if (box[x][y][z] == UNLOADED) {
                        return fault(NOT_LOADED, x, y, z);
                    }
                }
            }
        }
        // A square, odd base puts the centre column exactly in the middle: sx 7 gives c = 3 with
        // three cells on each side.
        if (sx != sz) {
            return fault(NOT_SQUARE, sx - 1, 0, sz - 1);
        }
        if (sx < BASE_LEAST) {
            return fault(TOO_NARROW, 0, 0, 0);
        }
        if (sx % 2 == 0) {
            return fault(EVEN_SIDE, sx - 1, 0, sz - 1);
        }
        if (sy < HEIGHT_LEAST) {
            return fault(TOO_LOW, 0, sy - 1, 0);
        }
        int vents = 0, valves = 0, ports = 0;
        int lowestVent = Integer.MAX_VALUE;
        int[] ventAt = null;
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    // edges counts how many box faces the cell lies on: 0 is interior and skipped
                    // here, 2 or 3 is an edge or corner that must be CASING, and 1 is wall, which
                    // may hold vents, valves, ports, casing or glass.
                    int edges = (x == 0 || x == sx - 1 ? 1 : 0)
                        + (y == 0 || y == sy - 1 ? 1 : 0)
                        + (z == 0 || z == sz - 1 ? 1 : 0);
                    if (edges == 0) {
                        continue;
                    }
                    int kind = box[x][y][z];
                    if (edges >= 2) {
                        if (kind != CASING) {
                            return fault(FRAME, x, y, z);
                        }
                    } else if (kind == VENT) {
                        vents++;
                        // Because y is the outer loop and the comparison is strict, ventAt keeps
                        // the first vent found on the lowest vent layer.
                        if (y < lowestVent) {
                            lowestVent = y;
                            ventAt = new int[]{x, y, z};
                        }
                    } else if (kind == VALVE) {
                        valves++;
                    } else if (kind == PORT || kind == SPIRIT_PORT) {
                        ports++;
                    } else if (kind != CASING && kind != GLASS) {
                        return fault(WALL, x, y, z);
                    }
                }
            }
        }
        // Shafts are counted as a contiguous run up the centre column from y = 1, and the first
        // non-shaft cell above them must be COMPLEX and lie no higher than sy - 2.
        int c = sx / 2;
        int shafts = 0;
        while (1 + shafts <= sy - 2 && box[c][1 + shafts][c] == SHAFT) {
            shafts++;
        }
        if (shafts == 0) {
            return fault(NO_SHAFT, c, 1, c);
        }
        int top = 1 + shafts;
        if (top > sy - 2) {
            return fault(NO_COMPLEX, c, sy - 2, c);
        }
        if (box[c][top][c] != COMPLEX) {
            return fault(NO_COMPLEX, c, top, c);
        }
        // mostShafts(sx) is sx - 3, so a side of 5 allows two shafts; the reported cell is the
        // first shaft layer over that limit.
        if (shafts > mostShafts(sx)) {
            return fault(TOO_SLENDER, c, 1 + mostShafts(sx), c);
        }
        int coils = 0;
        // The centre column up to the complex is skipped because it was already checked; below top
        // every other interior cell must be air, and from top upward only coils or air are
        // allowed.
        for (int y = 1; y <= sy - 2; y++) {
            for (int z = 1; z <= sz - 2; z++) {
                for (int x = 1; x <= sx - 2; x++) {
                    int kind = box[x][y][z];
                    boolean column = x == c && z == c;
                    if (column && y <= top) {
                        continue;
                    }
                    if (kind == SHAFT || kind == COMPLEX) {
                        return fault(STRAY_ROTOR, x, y, z);
                    }
                    if (y < top) {
                        if (kind != AIR) {
                            return fault(CHAMBER, x, y, z);
                        }
                    } else if (kind == COIL) {
                        coils++;
                    } else if (kind != AIR) {
                        return fault(INSIDE, x, y, z);
                    }
                }
            }
        }
        if (coils == 0) {
            return fault(NO_COIL, c, top, c);
        }
        // Coils must form one piece joined to the complex, otherwise the first coil left out is
        // reported.
        int[] apart = coilApart(box, c, top, coils);
        if (apart != null) {
            return fault(COIL_APART, apart[0], apart[1], apart[2]);
        }
        // Vents must sit at or above the complex layer.
        if (ventAt != null && lowestVent < top) {
            return fault(VENT_LOW, ventAt[0], ventAt[1], ventAt[2]);
        }
        if (vents == 0) {
            return fault(NO_VENT, c, sy - 1, c);
        }
        if (valves == 0) {
            return fault(NO_VALVE, 0, 1, c);
        }
        if (ports == 0) {
            return fault(NO_PORT, sx - 1, 1, c);
        }
        return new Turbine(WHOLE, c, top, c, shafts, coils, vents, valves, ports);
    }

    /**
     * Runs a breadth-first search from the complex cell through face-adjacent COIL cells inside
     * the walls, without counting the complex itself; if every coil was reached it returns null,
     * otherwise it returns the first unreached coil in y, z, x scan order.
     */
    private static int[] coilApart(int[][][] box, int c, int top, int coils) {
        int sx = box.length;
        int sy = box[0].length;
        int sz = box[0][0].length;
        boolean[][][] joined = new boolean[sx][sy][sz];
        ArrayDeque<int[]> open = new ArrayDeque<>();
        open.add(new int[]{c, top, c});
        joined[c][top][c] = true;
        int reached = 0;
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!open.isEmpty()) {
            int[] at = open.poll();
            for (int[] step : steps) {
                int x = at[0] + step[0];
                int y = at[1] + step[1];
                int z = at[2] + step[2];
                if (x < 1 || y < 1 || z < 1 || x > sx - 2 || y > sy - 2 || z > sz - 2) {
                    continue;
                }
                if (!joined[x][y][z] && box[x][y][z] == COIL) {
                    joined[x][y][z] = true;
                    reached++;
                    open.add(new int[]{x, y, z});
                }
            }
        }
        if (reached == coils) {
            return null;
        }
        for (int y = 1; y <= sy - 2; y++) {
            for (int z = 1; z <= sz - 2; z++) {
                for (int x = 1; x <= sx - 2; x++) {
                    if (box[x][y][z] == COIL && !joined[x][y][z]) {
                        return new int[]{x, y, z};
                    }
                }
            }
        }
        return null;
    }

    /**
     * A null array gives 0, and each shaft entry counts between 0 and BLADES_PER_SHAFT.
     */
    public static int blades(int[] perShaft) {
        if (perShaft == null) {
            return 0;
        }
        int blades = 0;
        for (int count : perShaft) {
            blades += Math.max(0, Math.min(BLADES_PER_SHAFT, count));
        }
        return blades;
    }

    /**
     * The long product avoids overflow; 10 blades on 2 coils gives min(10, 8) = 8.
     */
    public static int carried(int blades, int coils) {
        if (blades <= 0 || coils <= 0) {
            return 0;
        }
        long carry = (long) coils * BLADES_PER_COIL;
        return (int) Math.min(blades, carry);
    }

    public static int worth(boolean spiritSteam) {
        return spiritSteam ? SPIRIT_STEAM_PERCENT : PLAIN_STEAM_PERCENT;
    }

    /**
     * Flow is carried * (side - 2) * perBlade, capped at Long.MAX_VALUE, and any side of 2 or less
     * gives 0; 8 blades at side 7 with 100 per blade gives 4000.
     */
    public static long rotorFlow(int carried, int side, long perBlade) {
        if (carried <= 0 || side <= BASE_LEAST - 3 || perBlade <= 0) {
            return 0;
        }
        BigInteger turned = BigInteger.valueOf(carried)
            .multiply(BigInteger.valueOf(side - 2L))
            .multiply(BigInteger.valueOf(perBlade));
        return turned.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    /**
     * Rounds passed * SPIN_STEPS / rotorFlow up and keeps it within 1..SPIN_STEPS; 1000 of 4000
     * gives (10000 + 3999) / 4000 = 3.
     */
    public static int spinStep(long passed, long rotorFlow) {
        if (passed <= 0 || rotorFlow <= 0) {
            return 0;
        }
        if (passed >= rotorFlow) {
            return SPIN_STEPS;
        }
        BigInteger step = BigInteger.valueOf(passed).multiply(BigInteger.valueOf(SPIN_STEPS))
            .add(BigInteger.valueOf(rotorFlow - 1)).divide(BigInteger.valueOf(rotorFlow));
        return (int) Math.max(1, Math.min(SPIN_STEPS, step.longValue()));
    }

    /** The most shafts a base side lets, else 0 when a base is too small to carry one. */
    public static int mostShafts(int side) {
        return Math.max(0, side - 3);
    }

    /** How far a blade reaches at a step away from the rotor shaft. */
    public static int bladeReach(int side, int shaft) {
        // Side 7 with shaft 5 gives min(6, 4) = 4, and a negative shaft counts as 0, which gives
        // 1.
        return Math.max(1, Math.min(Math.max(0, shaft) + 1, side - 3));
    }

    /** Ticks between reads: at least every, stretched for large block counts up to READ_MOST_TICKS. */
    public static int readTicks(long blocks, int every) {
        int least = Math.max(1, every);
        if (blocks <= READ_BLOCKS) {
            return least;
        }
        // Counts started shares of READ_BLOCKS; 45000 blocks with every 20 gives 3 shares and so
        // 60 ticks.
        long shares = (blocks + READ_BLOCKS - 1) / READ_BLOCKS;
        return (int) Math.min(READ_MOST_TICKS, Math.max(least, shares * least));
    }

    /**
     * Vent capacity is vents * perVent, and never more than what is offered; 3 vents at 1000 with
     * 5000 offered gives 3000.
     */
    public static long flow(long offered, int vents, long perVent) {
        if (offered <= 0 || vents <= 0 || perVent <= 0) {
            return 0;
        }
        BigInteger out = BigInteger.valueOf(vents).multiply(BigInteger.valueOf(perVent));
        return out.compareTo(BigInteger.valueOf(offered)) >= 0 ? offered : out.longValue();
    }

    /**
     * A flow of 1000 at 10 fePerMb with 28 blades and worth 100 gives 1000*10*28*100/2800 = 10000;
     * with 14 blades it gives 5000, and a raw 1234 would be floored to 1230.
     */
    public static long output(long flow, int carried, long fePerMb, int worthPercent) {
        if (flow <= 0 || carried <= 0 || fePerMb <= 0 || worthPercent <= 0) {
            return 0;
        }
        int blades = Math.min(carried, FULL_ROTOR);
        int worth = Math.min(worthPercent, WORTH_MOST);
        // Scaled so a full rotor at 100% worth gives fePerMb per mb,
        // rounded down to a multiple of FLOOR.
        BigInteger made = BigInteger.valueOf(flow)
            .multiply(BigInteger.valueOf(fePerMb))
            .multiply(BigInteger.valueOf(blades))
            .multiply(BigInteger.valueOf(worth))
            .divide(BigInteger.valueOf(FULL_ROTOR * (long) SPIRIT_STEAM_PERCENT));
        long fe = made.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
        return (fe / FLOOR) * FLOOR;
    }

    /**
     * Limited by water, by whole millibuckets the energy pays for, and by room.
     */
    public static long boiled(long water, long energy, long fePerMb, long room) {
        if (water <= 0 || energy <= 0 || fePerMb <= 0 || room <= 0) {
            return 0;
        }
        return Math.min(Math.min(water, energy / fePerMb), room);
    }

    public static long boilCost(long mb, long fePerMb) {
        if (mb <= 0 || fePerMb <= 0) {
            return 0;
        }
        BigInteger cost = BigInteger.valueOf(mb).multiply(BigInteger.valueOf(fePerMb));
        return cost.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    /** Millibuckets a stone's energy can boil. */
    public static long stoneBoils(long stoneFe, long fePerMb) {
        if (stoneFe <= 0 || fePerMb <= 0) {
            return 0;
        }
        return stoneFe / fePerMb;
    }

    /** One tick of boiling: the water boiled, the energy taken from the fire and the energy taken from the buffer. */
    public static long[] boil(long water, long fire, long buffer, long fePerMb, long perTick, long room) {
        // Fire pays first and the buffer covers the rest, with their sum saturating. Water 500,
        // fire 300, buffer 1000, 20 per mb and perTick 100 give 65 mb boiled, 300 from fire and
        // 1000 from buffer.
        long most = Math.min(Math.max(0, perTick), Math.max(0, room));
        long fireFe = Math.max(0, fire);
        long bufferFe = Math.max(0, buffer);
        long paid = fireFe > Long.MAX_VALUE - bufferFe ? Long.MAX_VALUE : fireFe + bufferFe;
        long boiled = boiled(water, paid, fePerMb, most);
        long spent = boilCost(boiled, fePerMb);
        long fromFire = Math.min(spent, fireFe);
        return new long[]{boiled, fromFire, spent - fromFire};
    }

    /** Whether a new stone should be lit: there is water and room, but fire and buffer can't pay for a tick. */
    public static boolean lights(long fire, long stoneBoils, long water, long room, long buffer,
                                 long fePerMb, long perTick) {
        if (fePerMb <= 0 || stoneBoils <= 0 || water <= 0 || room <= 0) {
            return false;
        }
        // One tick is min(perTick, water, room); a stone is lit only if the fire can't pay a
        // single mb and the buffer can't pay that whole tick.
        long tick = Math.min(Math.max(0, perTick), Math.min(water, room));
        return fire < fePerMb && buffer < boilCost(tick, fePerMb);
    }

    /** The boiler's cost per mb: the setting, but at least 10 above fePerMb. */
    public static long boilerCost(long setting, long fePerMb) {
        // The sum saturates at Long.MAX_VALUE, and a negative fePerMb counts as 0.
        long least = fePerMb > Long.MAX_VALUE - 10 ? Long.MAX_VALUE : Math.max(0, fePerMb) + 10;
        return Math.max(setting, least);
    }

    /**
     * With complexLayer as read's top, the air layers 1..complexLayer-1 number complexLayer - 1;
     * side 7 with complex at 4 gives 25 * 3 = 75.
     */
    public static long chamberBlocks(int side, int complexLayer) {
        long inside = Math.max(0, side - 2);
        return inside * inside * Math.max(0, complexLayer - 1);
    }

    public static long steamHeld(long chamberBlocks, long perBlock) {
        if (chamberBlocks <= 0 || perBlock <= 0) {
            return 0;
        }
        BigInteger held = BigInteger.valueOf(chamberBlocks).multiply(BigInteger.valueOf(perBlock));
        // The product is capped at Integer.MAX_VALUE, even though the return type is long.
        return held.min(BigInteger.valueOf(Integer.MAX_VALUE)).longValue();
    }

    public static long energyHeld(int coils, long perCoil) {
        if (coils <= 0 || perCoil <= 0) {
            return 0;
        }
        BigInteger held = BigInteger.valueOf(coils).multiply(BigInteger.valueOf(perCoil));
        return held.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
    }

    /**
     * Returns the whole flow when its output fits room; otherwise it returns floor(room * 2800 /
     * (fePerMb * blades * worth)). Room 5000 at 10 fePerMb, 28 blades and worth 100 gives 500,
     * whose output is exactly 5000.
     */
    public static long fitted(long flow, int carried, long fePerMb, int worthPercent, long room) {
        if (flow <= 0 || room <= 0 || carried <= 0 || fePerMb <= 0 || worthPercent <= 0) {
            return 0;
        }
        if (output(flow, carried, fePerMb, worthPercent) <= room) {
            return flow;
        }
        int blades = Math.min(carried, FULL_ROTOR);
        int worth = Math.min(worthPercent, WORTH_MOST);
        BigInteger most = BigInteger.valueOf(room)
            .multiply(BigInteger.valueOf(FULL_ROTOR * (long) SPIRIT_STEAM_PERCENT))
            .divide(BigInteger.valueOf(fePerMb)
                .multiply(BigInteger.valueOf(blades * (long) worth)));
        return most.min(BigInteger.valueOf(flow)).longValue();
    }

    public static String faultWord(int fault) {
        // Out-of-range codes map to the word for WHOLE.
        return fault >= 0 && fault < WORDS.size() ? WORDS.get(fault) : WORDS.get(WHOLE);
    }

    /** The result of a search from a valve: the box read, its turbine and its first valve. */
    public record Found(int x, int y, int z, int sizeX, int sizeY, int sizeZ,
                        int outX, int outY, int outZ, Turbine turbine,
                        int firstX, int firstY, int firstZ) {
        /**
         * x, y, z is the box's lowest corner in the world, so these add the box-relative fault
         * cell to it; out is the step from the probed cell back toward the valve, and first is the
         * lead valve in world coordinates.
         */
        public boolean whole() { return turbine.whole(); }
        public int fault() { return turbine.fault(); }
        public int faultX() { return x + turbine.x(); }
        public int faultY() { return y + turbine.y(); }
        public int faultZ() { return z + turbine.z(); }
    }

    /**
     * Entries 0 and 1 are down and up; find treats indices below 2 as vertical.
     */
    private static final int[][] WAYS = {
        {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /**
     * Negative sentinels can't collide with walk's step counts, which are always 0 or more.
     */
    private static final int OPEN = -1;
    private static final int UNKNOWN = -2;

    /**
     * Counts the interior cells after the start along one direction, stopping at the first
     * non-interior cell; UNLOADED gives UNKNOWN, and all most steps being interior gives OPEN.
     */
    private static int walk(Blocks blocks, int x, int y, int z, int dx, int dy, int dz, int most) {
        for (int step = 1; step <= most; step++) {
            int kind = blocks.kind(x + dx * step, y + dy * step, z + dz * step);
            if (kind == UNLOADED) {
                return UNKNOWN;
            }
            if (!inner(kind)) {
                return step - 1;
            }
        }
        return OPEN;
    }

    /**
     * A 1x1x1 box at the given cell whose turbine fault sits at 0,0,0, so faultX() and the others
     * return that cell itself.
     */
    private static Found nowhere(int fault, int x, int y, int z) {
        return new Found(x, y, z, 1, 1, 1, 0, 0, 0, fault(fault, 0, 0, 0), x, y, z);
    }

    public static Found find(Blocks blocks, int vx, int vy, int vz) {
        return find(blocks, vx, vy, vz, DEFAULT_REACH);
    }

    /**
     * For each interior neighbour of the valve, it walks to the walls on six sides and reads the
     * enclosed box. A whole turbine is returned at once; otherwise the highest fault code wins,
     * and NO_INSIDE is given when no neighbour is interior. Any unloaded cell stops the whole
     * search.
     */
    public static Found find(Blocks blocks, int vx, int vy, int vz, int reach) {
        // Subtracting 2 leaves room for the two walls.
        int side = Math.max(BASE_LEAST, reach) - 2;
        int high = Math.max(HEIGHT_LEAST, reach) - 2;
        Found best = null;
        for (int[] way : WAYS) {
            int px = vx + way[0];
            int py = vy + way[1];
            int pz = vz + way[2];
            int first = blocks.kind(px, py, pz);
            if (first == UNLOADED) {
                return nowhere(NOT_LOADED, px, py, pz);
            }
            if (!inner(first)) {
                continue;
            }
            int below = walk(blocks, px, py, pz, 0, -1, 0, high);
            int above = walk(blocks, px, py, pz, 0, 1, 0, high);
            int west = walk(blocks, px, py, pz, -1, 0, 0, side);
            int east = walk(blocks, px, py, pz, 1, 0, 0, side);
            int north = walk(blocks, px, py, pz, 0, 0, -1, side);
            int south = walk(blocks, px, py, pz, 0, 0, 1, side);
            int[] walks = {below, above, north, south, west, east};
            Found found = null;
            for (int i = 0; i < walks.length && found == null; i++) {
                if (walks[i] == UNKNOWN) {
                    return nowhere(NOT_LOADED, px, py, pz);
                }
                if (walks[i] == OPEN) {
                    int[] w = WAYS[i];
                    // past is one beyond the walk limit, pointing at the first cell that was never
                    // checked.
                    int past = (i < 2 ? high : side) + 1;
                    found = nowhere(i < 2 ? TOO_HIGH : TOO_WIDE,
                        px + w[0] * past, py + w[1] * past, pz + w[2] * past);
                }
            }
            if (found == null) {
                // Each span is its interior run plus the start cell plus two walls; west 2 and
                // east 2 give sx 7, with minX = px - 3.
                int minX = px - west - 1;
                int minY = py - below - 1;
                int minZ = pz - north - 1;
                int sx = west + east + 3;
                int sy = below + above + 3;
                int sz = north + south + 3;
                int[][][] box = new int[sx][sy][sz];
                for (int y = 0; y < sy; y++) {
                    for (int z = 0; z < sz; z++) {
                        for (int x = 0; x < sx; x++) {
                            int kind = blocks.kind(minX + x, minY + y, minZ + z);
                            if (kind == UNLOADED) {
                                return nowhere(NOT_LOADED, minX + x, minY + y, minZ + z);
                            }
                            box[x][y][z] = kind;
                        }
                    }
                }
                Turbine turbine = read(box);
                // The lead valve is the first one in the box's y, z, x scan, so the lowest layer
                // comes first.
                int[] lead = firstValve(box);
                found = new Found(minX, minY, minZ, sx, sy, sz,
                    -way[0], -way[1], -way[2], turbine,
                    minX + lead[0], minY + lead[1], minZ + lead[2]);
                if (turbine.whole()) {
                    return found;
                }
            }
            // found is never null here, because every path above either returns or sets it.
            if (best == null || found.fault() > best.fault()) {
                best = found;
            }
        }
        return best != null ? best : nowhere(NO_INSIDE, vx, vy, vz);
    }

    /** The first valve in the box, else the box's origin corner when it has none. */
    public static int[] firstValve(int[][][] box) {
        // Scans in y, z, x order so the lowest layer is searched first; if no valve is found, it
        // returns the box's own corner.
        if (box == null || box.length == 0 || box[0].length == 0) {
            return new int[]{0, 0, 0};
        }
        for (int y = 0; y < box[0].length; y++) {
            for (int z = 0; z < box[0][0].length; z++) {
                for (int x = 0; x < box.length; x++) {
                    if (box[x][y][z] == VALVE) {
                        return new int[]{x, y, z};
                    }
                }
            }
        }
        return new int[]{0, 0, 0};
    }
}
