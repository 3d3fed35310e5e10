/*
 * Holds the tunable numbers and the plain arithmetic behind the spirit machines. This covers
 * stabilizer pricing and throughput, conduit sharing, cube strain and fuse timing, blast reach and
 * block outcomes, and scar stages. Each tunable is a volatile static that starts at its DEFAULT_
 * constant and returns there on reset, and the per-grade getters scale those base values through
 * MachineGrades. The helpers take plain numbers and clamp negatives and zeros, so callers such as
 * SpiritRun can pass world readings straight in. Strain ticks from strainAfter feed stage, look,
 * cubeStatus and bursts, which all share the fuseAt and blastAt thresholds.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Locale;

public final class SpiritRules {

    private SpiritRules() {}

    /**
     * Ticks in one second; secondsToNext rounds up by it, and refreshDue never uses a shorter
     * period.
     */
    public static final int SECOND = 20;

    public static final long DEFAULT_STABILIZER_PER_SECOND = 10;

    public static final long DEFAULT_STABILIZER_FE_PER_SE = 1_000;

    public static final long DEFAULT_STABILIZER_FE_PER_TICK = 1_000;

    public static final long DEFAULT_STABILIZER_FE_BUFFER = 100_000;

    public static final long DEFAULT_STABILIZER_RAW_STORE = 1_000;

    public static final long DEFAULT_CUBE_STORE = 10_000;
    /** 出货速率：每秒最多让多少灵气进管线。 */
    public static final long DEFAULT_CUBE_PER_SECOND = 100;

    public static final long DEFAULT_CONDUIT_PER_SECOND = 100;

    public static final int DEFAULT_CONDUIT_WALK_LIMIT = 1_000;
    public static final long DEFAULT_CONDENSER_GIVE_PER_SECOND = 100;

    public static final int DEFAULT_STRAIN_STAGE_TICKS = 200;

    public static final int STRAIN_STAGES = 3;

    public static final int DEFAULT_FUSE_TICKS = 100;

    public static final int DEFAULT_BLAST_RADIUS = 30;

    public static final int DEFAULT_BLAST_BLOCKS_PER_TICK = 20_000;

    public static final long DEFAULT_BLAST_DAMAGE = 200;

    public static final long DEFAULT_BLAST_THROW_TENTHS = 30;

    public static final boolean DEFAULT_BLAST_BREAKS_BLOCKS = true;

    /**
     * struck holds any block whose resistance is at least this, whatever its grade.
     */
    public static final int BLAST_PROOF = 1_200;

    public static final int SCAR_STAGES = 3;
    /**
     * overlay multiplies a scar stage by this, so stages 1, 2 and 3 give 3, 6 and 9.
     */
    public static final int SCAR_OVERLAY_STEP = STRAIN_STAGES;
    public static final int DEFAULT_SCAR_REFRESH_TICKS = 200;

    public static final int SCAR_REACH = 32;

    public static final int MEND_PER_STONE = 1;

    /**
     * blockGrade returns an index into this list, and DEFAULT_GRADE_OUTCOMES lines up with it
     * entry by entry.
     */
    public static final List<String> BLOCK_GRADES =
            List.of("inferior", "low", "mid", "high", "top", "supreme", "immortal");

    public static final String BREAK = "break";

    public static final String SCAR = "scar";

    public static final String HOLD = "hold";

    public static final List<String> OUTCOMES = List.of(BREAK, SCAR, HOLD);

    /**
     * By index, inferior and low break, mid scars, and high through immortal hold.
     */
    public static final List<String> DEFAULT_GRADE_OUTCOMES =
            List.of(BREAK, BREAK, SCAR, HOLD, HOLD, HOLD, HOLD);

    public static final List<String> MENDING_GRADES = List.of("inferior", "low");

    /**
     * Live values are read on every call without locks; volatile makes a replaced value visible to
     * other threads, but several fields changed together are not seen as one update.
     */
    public static volatile long stabilizerPerSecond = DEFAULT_STABILIZER_PER_SECOND;
    public static volatile long stabilizerFePerSe = DEFAULT_STABILIZER_FE_PER_SE;
    public static volatile long stabilizerFePerTick = DEFAULT_STABILIZER_FE_PER_TICK;
    public static volatile long stabilizerFeBuffer = DEFAULT_STABILIZER_FE_BUFFER;
    public static volatile long stabilizerRawStore = DEFAULT_STABILIZER_RAW_STORE;
    public static volatile long cubeStore = DEFAULT_CUBE_STORE;
    public static volatile long cubePerSecond = DEFAULT_CUBE_PER_SECOND;
    public static volatile long conduitPerSecond = DEFAULT_CONDUIT_PER_SECOND;
    public static volatile int conduitWalkLimit = DEFAULT_CONDUIT_WALK_LIMIT;
    public static volatile long condenserGivePerSecond = DEFAULT_CONDENSER_GIVE_PER_SECOND;
    public static volatile int strainStageTicks = DEFAULT_STRAIN_STAGE_TICKS;
    public static volatile int fuseTicks = DEFAULT_FUSE_TICKS;
    public static volatile int blastRadius = DEFAULT_BLAST_RADIUS;
    public static volatile int blastBlocksPerTick = DEFAULT_BLAST_BLOCKS_PER_TICK;
    public static volatile long blastDamage = DEFAULT_BLAST_DAMAGE;
    public static volatile long blastThrowTenths = DEFAULT_BLAST_THROW_TENTHS;
    public static volatile boolean blastBreaksBlocks = DEFAULT_BLAST_BREAKS_BLOCKS;
    /**
     * outcome indexes this list by block grade; settled builds lists with exactly seven checked
     * entries.
     */
    public static volatile List<String> gradeOutcomes = DEFAULT_GRADE_OUTCOMES;
    public static volatile int scarRefreshTicks = DEFAULT_SCAR_REFRESH_TICKS;

    /**
     * Restores every live tunable to its default.
     */
    public static void reset() {
        stabilizerPerSecond = DEFAULT_STABILIZER_PER_SECOND;
        stabilizerFePerSe = DEFAULT_STABILIZER_FE_PER_SE;
        stabilizerFePerTick = DEFAULT_STABILIZER_FE_PER_TICK;
        stabilizerFeBuffer = DEFAULT_STABILIZER_FE_BUFFER;
        stabilizerRawStore = DEFAULT_STABILIZER_RAW_STORE;
        cubeStore = DEFAULT_CUBE_STORE;
        cubePerSecond = DEFAULT_CUBE_PER_SECOND;
        conduitPerSecond = DEFAULT_CONDUIT_PER_SECOND;
        conduitWalkLimit = DEFAULT_CONDUIT_WALK_LIMIT;
        condenserGivePerSecond = DEFAULT_CONDENSER_GIVE_PER_SECOND;
        strainStageTicks = DEFAULT_STRAIN_STAGE_TICKS;
        fuseTicks = DEFAULT_FUSE_TICKS;
        blastRadius = DEFAULT_BLAST_RADIUS;
        blastBlocksPerTick = DEFAULT_BLAST_BLOCKS_PER_TICK;
        blastDamage = DEFAULT_BLAST_DAMAGE;
        blastThrowTenths = DEFAULT_BLAST_THROW_TENTHS;
        blastBreaksBlocks = DEFAULT_BLAST_BREAKS_BLOCKS;
        gradeOutcomes = DEFAULT_GRADE_OUTCOMES;
        scarRefreshTicks = DEFAULT_SCAR_REFRESH_TICKS;
    }

    /**
     * Rate getters pass the base through MachineGrades.speed and capacity getters through
     * MachineGrades.store; the grade scaling itself lives there.
     */
    public static long stabilizerPerSecond(int grade) {
        return MachineGrades.speed(stabilizerPerSecond, grade);
    }

    public static long stabilizerFePerTick(int grade) {
        return MachineGrades.speed(stabilizerFePerTick, grade);
    }

    public static long stabilizerFeBuffer(int grade) {
        return MachineGrades.store(stabilizerFeBuffer, grade);
    }

    public static long stabilizerRawStore(int grade) {
        return MachineGrades.store(stabilizerRawStore, grade);
    }

    public static long cubeStore(int grade) {
        return MachineGrades.store(cubeStore, grade);
    }

    public static long cubePerSecond(int grade) {
        return MachineGrades.speed(cubePerSecond, grade);
    }

    public static long conduitPerSecond(int grade) {
        return MachineGrades.speed(conduitPerSecond, grade);
    }

    public static long condenserGivePerSecond(int grade) {
        return MachineGrades.speed(condenserGivePerSecond, grade);
    }

    /**
     * A negative se counts as 0 and fePerSe below 1 counts as 1, so 10 SE at 1000 FE costs 10000.
     * An overflowing product saturates at Long.MAX_VALUE instead of wrapping negative.
     */
    public static long steadyingPrice(long se, long fePerSe) {
        long units = Math.max(0L, se);
        long price = Math.max(1L, fePerSe);
        try {
            return Math.multiplyExact(units, price);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Takes the smallest of rate, raw stock, whole units the energy pays for, and room. Example:
     * rate 10, raw 50, 4500 FE at 1000 per unit pays for 4, room 8, giving 4. A negative limit
     * clamps the result to 0.
     */
    public static long steadied(long rate, long raw, long forgeEnergy, long fePerSe, long room) {
        long paid = Math.max(0L, forgeEnergy) / Math.max(1L, fePerSe);
        return Math.max(0L, Math.min(Math.min(rate, raw), Math.min(paid, room)));
    }

    /**
     * Checks run in priority order: any work last second wins, then an empty raw stock, then
     * energy short of one unit, then a blocked front. It returns 0 when none apply.
     */
    public static int stabilizerStatus(long steadiedLastSecond, long raw,
                                        long forgeEnergy, long fePerSe, boolean frontTakes) {
        if (steadiedLastSecond > 0) return 55; // 在运行
        if (raw <= 0) return 56;               // 缺灵气
        if (Math.max(0L, forgeEnergy) < Math.max(1L, fePerSe)) {
            return 9;                          // 缺能量
        }
        if (!frontTakes) return 57;            // 出口堵了
        return 0;
    }

    /**
     * Each of the three limits is clamped to zero before the smallest is taken.
     */
    public static long taken(long offered, long room, long budget) {
        return Math.max(0L, Math.min(Math.max(0L, offered),
                Math.min(Math.max(0L, room), Math.max(0L, budget))));
    }

    /**
     * Accepts only input that is not raw.
     */
    public static boolean machineTakes(boolean raw) {
        return !raw;
    }

    public static long givable(long stable, long budget) {
        return Math.max(0L, Math.min(stable, budget));
    }

    /**
     * A limit below 1 counts as 1, so a walk always records at least one conduit.
     */
    public static boolean walksOn(int walked, int limit) {
        return walked < Math.max(1, limit);
    }

    /**
     * A cached walk stands only if it was ever recorded (walkedAt not negative) at the current
     * change stamp. The starting value of -1 therefore always forces the first walk.
     */
    public static boolean walkStands(long walkedAt, long changedAt) {
        return walkedAt >= 0 && walkedAt == changedAt;
    }

    /**
     * An empty list gives -1, which callers read as no conduits.
     */
    public static int lowestGrade(List<Integer> grades) {
        int lowest = -1;
        for (int grade : grades) if (lowest < 0 || grade < lowest) lowest = grade;
        return lowest;
    }

    /**
     * offer returns how much of the amount the end accepted.
     */
    public interface End {

        long offer(long amount);
    }

    /**
     * Each end in turn, starting at turn, is offered the ceiling of what is left divided by the
     * ends not yet served. With 10 among 3 ends, the first is offered 4. If it takes only 1, the
     * next is offered ceil(9/2) = 5, so shortfalls roll forward. Takes are clamped to [0, share],
     * so an end reporting more cannot overdraw. Returns the total given.
     */
    public static long share(long amount, List<End> ends, int turn) {
        long left = Math.max(0L, amount);
        if (ends == null || ends.isEmpty() || left <= 0) return 0L;
        int count = ends.size();
        long given = 0L;
        for (int i = 0; i < count && left > 0; i++) {
            int remaining = count - i;
            long share = (left + remaining - 1) / remaining;
            long took = Math.max(0L, Math.min(share, ends.get(Math.floorMod(turn + i, count)).offer(share)));
            left -= took;
            given += took;
        }
        return given;
    }

    /**
     * Rotates the starting end so the rounding surplus does not always land on the same end; with
     * no ends it returns 0.
     */
    public static int nextTurn(int turn, int ends) {
        return ends <= 0 ? 0 : Math.floorMod(turn + 1, ends);
    }

    /**
     * Strain holds, without decaying, while no raw energy is present; otherwise it grows one tick,
     * capped at blastAt. The defaults of 200 and 100 give a cap of 900.
     */
    public static int strainAfter(int strainTicks, long raw, int stageTicks, int fuse) {
        if (raw <= 0) return Math.max(0, strainTicks);
        return Math.min(blastAt(stageTicks, fuse), Math.max(0, strainTicks) + 1);
    }

    // The fuse lights once the last strain stage has run its full length.
    public static int fuseAt(int stageTicks) {
        return 4 * Math.max(1, stageTicks);
    }

    /**
     * With the defaults, 800 + 100 = 900 ticks of strain.
     */
    public static int blastAt(int stageTicks, int fuse) {
        return fuseAt(stageTicks) + Math.max(1, fuse);
    }

    /**
     * Ticks since the fuse lit, for example 850 strain at 200 per stage gives 50, and 0 before it
     * lights.
     */
    public static int fuseBurnt(int strainTicks, int stageTicks) {
        return Math.max(0, Math.max(0, strainTicks) - fuseAt(stageTicks));
    }

    /**
     * Gives stage 0 to 3; 450 ticks at 200 per stage gives stage 2, and anything past 800 stays at
     * 3.
     */
    public static int stage(int strainTicks, int stageTicks) {
        return Math.max(0, Math.min(STRAIN_STAGES, Math.max(0, strainTicks) / Math.max(1, stageTicks)));
    }

    public static boolean fuseLit(int strainTicks, int stageTicks) {
        return Math.max(0, strainTicks) >= fuseAt(stageTicks);
    }

    public static boolean bursts(int strainTicks, int stageTicks, int fuse) {
        return Math.max(0, strainTicks) >= blastAt(stageTicks, fuse);
    }

    /**
     * Shows stages 0 to 3, and 4 once the fuse is lit.
     */
    public static int look(int strainTicks, int stageTicks) {
        return fuseLit(strainTicks, stageTicks) ? 4 : stage(strainTicks, stageTicks);
    }

    /**
     * Ticks to the next stage boundary, or to the blast once lit, rounded up to whole seconds. At
     * 450 ticks the next boundary is 600, and 150 ticks gives (150 + 19) / 20 = 8. At 850 with the
     * fuse lit, 50 ticks gives 3.
     */
    public static long secondsToNext(int strainTicks, int stageTicks, int fuse) {
        int ticks = Math.max(0, strainTicks);
        int next = fuseLit(ticks, stageTicks) ? blastAt(stageTicks, fuse)
                : (stage(ticks, stageTicks) + 1) * Math.max(1, stageTicks);
        return Math.max(0L, ((long) (next - ticks) + SECOND - 1) / SECOND);
    }

    public static boolean burstsWhenBroken(long raw) {
        return raw > 0;
    }

    /**
     * With raw energy inside, a lit fuse outranks the stage code and stage 0 takes the default
     * branch. Without raw energy it returns 0 only when nothing was taken or given last time.
     */
    public static int cubeStatus(long raw, int strainTicks, int stageTicks,
                                  long takenLast, long givenLast) {
        if (raw > 0) {
            if (fuseLit(strainTicks, stageTicks)) return 63;
            return switch (stage(strainTicks, stageTicks)) {
                case 1 -> 60;
                case 2 -> 61;
                case 3 -> 62;
                default -> 59;
            };
        }
        return takenLast <= 0 && givenLast <= 0 ? 0 : 58;
    }

    /**
     * Pitch rises linearly from 0.5 to 2.0 with the burnt fraction; 50 of 100 ticks gives 1.25.
     */
    public static float whinePitch(int fuseTicksBurnt, int fuse) {
        float burnt = Math.max(0f, Math.min(1f, (float) fuseTicksBurnt / Math.max(1, fuse)));
        return 0.5f + 1.5f * burnt;
    }

    /**
     * The radius is widened to long before squaring so large radii cannot overflow, and a negative
     * distance is never within.
     */
    public static boolean within(long distanceSquared, int radius) {
        long r = Math.max(0, radius);
        return distanceSquared >= 0 && distanceSquared <= r * r;
    }

    /**
     * Counts the whole positions inside the sphere by testing every point of the (2r+1)^3 cube.
     * Radius 1 gives 7, and radius 30 loops 226981 times, so the result is costly to recompute.
     */
    public static long places(int radius) {
        long count = 0;
        int r = Math.max(0, radius);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            if (within((long) x * x + (long) y * y + (long) z * z, r)) count++;
        }
        return count;
    }

    /**
     * Ceiling division with a floor of one tick, even for zero places. For example, 100000 places
     * at 20000 per tick take 5 ticks.
     */
    public static long ticksToCarve(long places, int perTick) {
        long slice = Math.max(1, perTick);
        return Math.max(1, (Math.max(0L, places) + slice - 1) / slice);
    }

    /**
     * Falls linearly from 1 at the centre to 0 at the edge; distance 15 in radius 30 gives 0.5.
     */
    public static double falloff(double distance, int radius) {
        if (radius <= 0 || distance >= radius) return 0d;
        return Math.max(0d, 1d - Math.max(0d, distance) / radius);
    }

    /**
     * With the defaults at half range, 200 × 0.5 = 100.
     */
    public static float harm(long heartDamage, double distance, int radius) {
        return (float) (Math.max(0L, heartDamage) * falloff(distance, radius));
    }

    /**
     * Tenths become a real strength first, so 30 gives 3.0 and then 1.5 at half range.
     */
    public static double thrown(long heartThrowTenths, double distance, int radius) {
        return (Math.max(0L, heartThrowTenths) / 10.0) * falloff(distance, radius);
    }

    /**
     * Input is trimmed and lower-cased in the root locale; an unknown word gives -1 from indexOf.
     */
    public static int blockGrade(String word) {
        if (word == null) return -1;
        return BLOCK_GRADES.indexOf(word.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * An out-of-range grade or a missing list means BREAK. An unrecognised word falls back to the
     * default for that grade, clamped to the last default entry.
     */
    public static String outcome(int grade, List<String> outcomes) {
        if (grade < 0 || outcomes == null || grade >= outcomes.size()) return BREAK;
        String said = outcomes.get(grade);
        if (OUTCOMES.contains(said)) return said;
        return DEFAULT_GRADE_OUTCOMES.get(Math.min(grade, DEFAULT_GRADE_OUTCOMES.size() - 1));
    }

    /**
     * Air, disabled breaking, negative hardness and resistance at BLAST_PROOF all hold before any
     * grade lookup.
     */
    public static String struck(boolean air, float hardness, float resistance,
                                 int grade, List<String> outcomes, boolean breaksBlocks) {
        if (air || !breaksBlocks) return HOLD;
        if (hardness < 0) return HOLD;
        if (resistance >= BLAST_PROOF) return HOLD;
        return outcome(grade, outcomes);
    }

    /**
     * Starts from the defaults and overrides only valid words. Extra entries are ignored, a short
     * list keeps the defaults for the rest, and null entries become an empty string that matches
     * nothing. The result is an unmodifiable list.
     */
    public static List<String> settled(List<String> read) {
        String[] out = DEFAULT_GRADE_OUTCOMES.toArray(new String[0]);
        if (read == null) return List.of(out);
        for (int i = 0; i < out.length && i < read.size(); i++) {
            String word = read.get(i) == null ? "" : read.get(i).trim().toLowerCase(Locale.ROOT);
            if (OUTCOMES.contains(word)) out[i] = word;
        }
        return List.of(out);
    }

    /**
     * Only these two namespaces count; null returns false.
     */
    public static boolean itemSurvives(String namespace) {
        return CULTIVATION_ID.equals(namespace) || REALM_EXPANSION_ID.equals(namespace);
    }

    private static final String CULTIVATION_ID = "teldavo_cultivation";
    private static final String REALM_EXPANSION_ID = "teldavo_realm_expansion";

    /**
     * Advances one scar stage, so 0 becomes 1. At SCAR_STAGES it returns -1 rather than going past
     * 3.
     */
    public static int scarred(int stage) {
        int now = Math.max(0, stage);
        return now >= SCAR_STAGES ? -1 : now + 1;
    }

    /**
     * The stage is clamped to 0 to 3, and stage 0 returns -1.
     */
    public static int overlay(int stage) {
        int now = Math.max(0, Math.min(SCAR_STAGES, stage));
        return now == 0 ? -1 : now * SCAR_OVERLAY_STEP;
    }

    public static boolean mends(String stoneGrade) {
        return stoneGrade != null && MENDING_GRADES.contains(stoneGrade.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Each stone lowers the stage by one, never below 0.
     */
    public static int mended(int stage) {
        return Math.max(0, Math.max(0, stage) - MEND_PER_STONE);
    }

    private static final int CRACKED_BREAKER_SPACE = -1;

    /**
     * 由方块位置得出一个负数的裂纹破坏识别码。
     */
    public static int breaker(long packedPos) {
        // The two 32-bit halves are XORed together. Clearing the sign bit and subtracting from -1
        // lands in [Integer.MIN_VALUE, -1] without overflow, so mixed 5 gives -6.
        int mixed = (int) (packedPos ^ (packedPos >>> 32));
        return CRACKED_BREAKER_SPACE - (mixed & Integer.MAX_VALUE);
    }

    /**
     * The period is at least one second. Adding the position spreads different blocks over
     * different ticks, and floorMod keeps negative sums in range. With every = 200 and packedPos
     * 7, it is due when gameTime mod 200 is 193.
     */
    public static boolean refreshDue(long gameTime, long packedPos, int every) {
        int period = Math.max(SECOND, every);
        return Math.floorMod(gameTime + packedPos, period) == 0;
    }
}
