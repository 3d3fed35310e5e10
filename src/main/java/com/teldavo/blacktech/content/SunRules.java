/*
 * Holds the plain arithmetic behind the sun machines: grades, currents, chamber capacity, burning,
 * flares, cooling and step-down converters. Every method is static and works only on numbers and
 * booleans, so the callers that own the state pass in the current values each tick and store what
 * comes back. Grades are small ints from MORTAL to CHAOS that index GRADES and CURRENTS, and most
 * methods treat an out-of-range grade as MORTAL. Inputs are clamped to zero or one before use.
 * Products saturate at Long.MAX_VALUE through product instead of wrapping, and BigInteger is used
 * where a product or ratio must be exact.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.List;

/**
 * The pure rules of the sun machines: grades and their currents, the chamber, burning,
 * flares, cooling and the step-down converters, with no Minecraft types.
 */
public final class SunRules {

    /**
     * Only static members live here, so the class is never instantiated.
     */
    private SunRules() {}

    // ---- the grades ----
    public static final int NONE = -1;
    /**
     * These grades are indexes into GRADES and CURRENTS, so their order and the lists' order must
     * match; NONE is the one value outside that range.
     */
    public static final int MORTAL = 0;
    public static final int IMMORTAL = 1;
    public static final int DIVINE = 2;
    public static final int PRIMORDIAL = 3;
    public static final int CHAOS = 4;

    /** The grade names, weakest to strongest. */
    public static final List<String> GRADES = List.of(
            "mortal", "immortal", "divine", "primordial", "chaos");

    /**
     * True only for 0 to 4; grade lookups check this first so NONE or a stray value never indexes
     * past the lists.
     */
    public static boolean grade(int grade) {
        return grade >= MORTAL && grade <= CHAOS;
    }

    public static String gradeWord(int grade) {
        // An invalid grade, NONE included, names itself mortal rather than failing.
        return GRADES.get(grade(grade) ? grade : MORTAL);
    }

    // ---- the ladder of currents, weakest to strongest ----
    /** The SE/ISE/DSE/PSE/CSE words, one per grade. */
    public static final List<String> CURRENTS =
            List.of("se", "ise", "dse", "pse", "cse");

    public static String currentWord(int grade) {
        // Same fallback as gradeWord, so grade 7 gives se.
        return CURRENTS.get(grade(grade) ? grade : MORTAL);
    }

    /** DIVINE or above. */
    public static boolean strong(int grade) {
        // The upper bound keeps out-of-range values such as 9 from counting as strong.
        return grade >= DIVINE && grade <= CHAOS;
    }

    /**
     * The highest grade set; with none set, any qi reads as {@link #MORTAL} and no qi as
     * {@link #NONE}.
     */
    public static int gradeOf(boolean chaos, boolean primordial, boolean divine,
            boolean immortal, long qi) {
        // Checks run strongest first, so chaos wins even when lower flags are also set; qi matters
        // only when no flag is set, and zero or negative qi yields NONE.
        if (chaos) return CHAOS;
        if (primordial) return PRIMORDIAL;
        if (divine) return DIVINE;
        if (immortal) return IMMORTAL;
        return qi > 0 ? MORTAL : NONE;
    }

    /**
     * Qi worth one unit of a grade's current: MORTAL (or an invalid grade) uses
     * {@code qiPerSe}, IMMORTAL uses {@code qiPerIse}, and each grade above that multiplies
     * by 1000. Both rates read as at least one.
     */
    public static long qiPerUnit(int grade, long qiPerSe, long qiPerIse) {
        // A zero or negative rate reads as one, so later division by the unit never divides by
        // zero.
        if (!grade(grade) || grade == MORTAL) return Math.max(1, qiPerSe);
        long qi = Math.max(1, qiPerIse);
        // Example: DIVINE with qiPerIse 5 loops once and gives 5000, and CHAOS gives
        // 5,000,000,000; a huge rate saturates at Long.MAX_VALUE instead of wrapping.
        for (int g = IMMORTAL; g < grade; g++) qi = product(qi, 1000L);
        return qi;
    }

    /** A unit count and the qi left over that did not make the next unit. */
    public record Units(long units, long left) {}

    /**
     * Splits qi plus the remainder carried from before into whole units (capped at
     * {@link Long#MAX_VALUE}) and the qi left over.
     */
    public static Units units(BigInteger qi, long before, long qiPerUnit) {
        // The divisor is at least one; null or negative qi counts as zero and a negative carry is
        // dropped.
        BigInteger each = BigInteger.valueOf(Math.max(1L, qiPerUnit));
        BigInteger all = (qi == null ? BigInteger.ZERO : qi.max(BigInteger.ZERO))
                .add(BigInteger.valueOf(Math.max(0L, before)));
        // Example: qi 2500, carry 700 and 1000 per unit make 3200, giving 3 units with 200 left to
        // pass back in as the next call's carry.
        BigInteger[] split = all.divideAndRemainder(each);
        // Only the unit count can pass long range, and it is clamped so longValue never wraps.
        long whole = split[0].min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
        // The remainder is below the divisor, which came from a long, so it always fits a long.
        return new Units(whole, split[1].longValue());
    }

    /** The exact qi in {@code count} items of {@code qiEach}; negatives read as zero. */
    public static BigInteger qiOf(long count, long qiEach) {
        // Done in BigInteger so a large count times a large value cannot overflow.
        return BigInteger.valueOf(Math.max(0L, count))
                .multiply(BigInteger.valueOf(Math.max(0L, qiEach)));
    }

    /** Alternating rate between grades. */
    public static final long STEP_DOWN = 1000L;

    // ---- the reach a current calls for ----
    /** The least reach at MORTAL grade; each grade above adds one. */
    public static final int ROOM = 2;

    /** The reach a grade needs, wider the higher the grade. */
    public static int leastReach(int grade) {
        // Example: MORTAL needs 2 and CHAOS needs 6; an invalid grade needs the MORTAL 2.
        return ROOM + Math.max(MORTAL, grade(grade) ? grade : MORTAL);
    }

    /** Whether a radius is below the reach the grade needs. */
    public static boolean cramped(int radius, int grade) {
        // A radius of 3 is cramped for DIVINE, which needs 4, but not for IMMORTAL, which needs 3.
        return radius < leastReach(grade);
    }

    // ---- the chamber and the lasers ----
    /** Stones a chamber holds per unit of chamber size ({@link #capacity}). */
    public static final long CHAMBER_STONES = 1_000L;

    /** Stones needed before the sun can fire ({@link #fires}). */
    public static final long IGNITE_LEAST = 100L;

    /** Mass each laser holds back from flaring ({@link #hold}). */
    public static final long LASER_HOLD = 1_000L;

    /** Divisor of {@code fuel × lasers} in the burn rate ({@link #rate}). */
    public static final long BURN_TICKS = 12_000L;

    /** The burn rate never takes more than {@code fuel / this} per tick, but at least one. */
    public static final long BURN_LEAST = 200L;

    /** Below this percent of its peak fuel the sun is dimming. */
    public static final long DIM_PERCENT = 10L;

    /** Full brightness, in percent. */
    public static final long HUNDRED = 100L;

    public static final long BUFFER = 1_000_000_000L;

    public static final long PUSH = 100_000_000L;

    public static final int FLARE_TICKS = 20;

    public static final int SUN_LIGHT = 15;

    // ---- heat and coolant ----
    /** Heat per laser per tick at MORTAL grade. */
    public static final long HEAT_PER_LASER = 1_000L;

    /** Heat grows by this factor for each grade above MORTAL. */
    public static final long HEAT_STEP = 10L;

    public static final long COOLANT_TANK = 100_000L;

    /** Stones a chamber of the given size holds. */
    public static long capacity(long chamber) {
        // Negative sizes give zero; size 5 holds 5000 stones.
        return product(Math.max(0, chamber), CHAMBER_STONES);
    }

    /** How much of an offer fits in the room left under the capacity. */
    public static long taken(long offered, long held, long capacity) {
        // Example: capacity 1000 with 900 held takes 100 of an offer of 500; when held already
        // exceeds capacity the room is negative and the outer max returns 0.
        return Math.max(0, Math.min(Math.max(0, offered), Math.max(0, capacity) - Math.max(0, held)));
    }

    /** Mass the given number of lasers hold back. */
    public static long hold(int lasers) {
        return product(Math.max(0, lasers), LASER_HOLD);
    }

    /** Whether there are enough stones of a valid grade to fire. */
    public static boolean fires(long stones, int grade) {
        // Needs at least IGNITE_LEAST stones and a grade from 0 to 4, so NONE never fires.
        return grade(grade) && stones >= IGNITE_LEAST;
    }

    /** Stones fit when nothing is held, the held grade is invalid, or the grades match. */
    public static boolean fits(int stoneGrade, int dumpGrade, long held) {
        if (!grade(stoneGrade)) return false;
        // A mixed grade is refused only when something is held and its grade is valid, so an empty
        // chamber, or one whose held grade reads NONE, accepts any valid stone.
        return held <= 0 || !grade(dumpGrade) || stoneGrade == dumpGrade;
    }

    /** Heat per tick: {@link #HEAT_PER_LASER} per laser, times {@link #HEAT_STEP} per grade. */
    public static long heat(int grade, int lasers) {
        // No lasers means no heat, whatever the grade.
        if (lasers <= 0) return 0;
        long heat = product(HEAT_PER_LASER, lasers);
        // Multiplies by HEAT_STEP once per grade above MORTAL: DIVINE with 3 lasers gives 3000 ×
        // 10 × 10 = 300000, and an invalid grade stays at the MORTAL figure.
        for (int g = MORTAL; g < (grade(grade) ? grade : MORTAL); g++) heat = product(heat, HEAT_STEP);
        return heat;
    }

    /** Coolant spent, cold carried over, and whether the heat outran the coolant. */
    public record Cooling(long spent, long cold, boolean overheated) {}

    /**
     * Meets the heat with the cold carried over first, then with held coolant units of the
     * given strength each; any leftover cold carries on. Overheats when that is not enough.
     */
    public static Cooling cool(long heat, long cold, long held, long strength) {
        heat = Math.max(0, heat);
        cold = Math.max(0, cold);
        // Carried cold covers the heat alone, so nothing is spent and the unused cold carries on.
        if (heat <= cold) return new Cooling(0, cold - heat, false);
        long deficit = heat - cold;
        // With no coolant, or a strength that cools nothing, no deficit can be met, so the carry
        // is cleared and it overheats.
        if (strength <= 0 || held <= 0)
            return new Cooling(0, 0, true);
        // Units needed is the deficit divided by strength, rounded up. Example: heat 2500, cold
        // 300 and strength 1000 give a deficit of 2200, 3 units spent, and 800 cold carried over
        // from the third unit.
        long wanted = deficit / strength + (deficit % strength > 0 ? 1 : 0);
        if (wanted <= held) return new Cooling(wanted, product(wanted, strength) - deficit, false);
        // Short of coolant: all held units are spent, no cold carries over, and the result
        // overheats.
        return new Cooling(Math.max(0, held), 0, true);
    }

    /**
     * Strain rises by one each straining tick, up to {@code blastAt} (at least one), and
     * otherwise falls by one down to zero.
     */
    public static int strainAfter(int strain, boolean straining, int blastAt) {
        // Example with blastAt 5: strain 4 while straining goes to 5 and then stays at 5; not
        // straining, 5 steps down to 4, and 0 stays 0.
        return straining ? Math.min(Math.max(1, blastAt), Math.max(0, strain) + 1) : Math.max(0, strain - 1);
    }

    /**
     * Fuel burnt per tick: {@code fuel × lasers / BURN_TICKS}, exact via {@link BigInteger}
     * when the product passes long range.
     */
    public static long rate(long fuel, int lasers) {
        // Zero fuel or lasers burns nothing; past this point the result is always at least one.
        if (fuel <= 0 || lasers <= 0) return 0;
        long rate;
        // This bound guarantees fuel × lasers fits in a long, and lasers is positive here, so the
        // division is safe.
        if (fuel <= Long.MAX_VALUE / lasers) {
            rate = fuel * lasers / BURN_TICKS;
        } else {
            rate = java.math.BigInteger.valueOf(fuel)
                    .multiply(java.math.BigInteger.valueOf(lasers))
                    .divide(java.math.BigInteger.valueOf(BURN_TICKS))
                    .min(java.math.BigInteger.valueOf(Long.MAX_VALUE)).longValue();
        }
        // Capped at fuel / BURN_LEAST, and never below one.
        long ceil = fuel / BURN_LEAST;
        // Example: fuel 1,200,000 with 2 lasers gives 200, under the cap of 6000; fuel 100 with
        // one laser computes 0 and is raised to 1.
        rate = Math.max(1, Math.min(rate, Math.max(1, ceil)));
        return rate;
    }

    /** Fuel released this tick, limited by the held fuel, the rate and the free room. */
    public static long released(long fuel, long rate, long room) {
        // Any non-positive input gives zero; otherwise the smallest of the three wins.
        return fuel <= 0 || rate <= 0 || room <= 0 ? 0 : Math.min(fuel, Math.min(rate, room));
    }

    /** {@code mass × fuelAfter / fuelBefore}, rounded up; never more than the mass. */
    public static long massAfter(long mass, long fuelBefore, long fuelAfter) {
        if (mass <= 0 || fuelAfter <= 0 || fuelBefore <= 0) return 0;
        // Fuel that did not fall leaves the mass whole, which also keeps the result from exceeding
        // the mass.
        if (fuelAfter >= fuelBefore) return mass;
        BigInteger[] split = BigInteger.valueOf(mass).multiply(BigInteger.valueOf(fuelAfter))
                .divideAndRemainder(BigInteger.valueOf(fuelBefore));
        // Example: mass 10 with fuel going from 3 to 1 gives 10 × 1 / 3 = 3 remainder 1, so 4. The
        // quotient is below the mass, so the long conversion is exact.
        return split[0].longValue() + (split[1].signum() > 0 ? 1L : 0L);
    }

    // ---- the flare ----
    /** The mass beyond what the lasers hold. */
    public static long flared(long mass, long hold) {
        // Example: a mass of 2500 held by two lasers (2000) flares 500; a mass at or under the
        // hold flares nothing.
        return Math.max(0, Math.max(0, mass) - Math.max(0, hold));
    }

    /** The fuel carried off with the flared stones: {@code fuel × stones / mass}, rounded up. */
    public static long flaredFuel(long fuel, long mass, long stones) {
        if (fuel <= 0 || mass <= 0 || stones <= 0) return 0;
        // Flaring all the mass or more carries off all the fuel.
        if (stones >= mass) return fuel;
        BigInteger[] split = BigInteger.valueOf(fuel).multiply(BigInteger.valueOf(stones))
                .divideAndRemainder(BigInteger.valueOf(mass));
        // Example: fuel 7, mass 10 and 3 stones give 21 / 10 = 2 remainder 1, so 3.
        return Math.min(fuel, split[0].longValue() + (split[1].signum() > 0 ? 1L : 0L));
    }

    /** Whether the fuel has dropped below {@link #DIM_PERCENT} percent of its peak. */
    public static boolean dimming(long fuel, long peak) {
        if (fuel <= 0 || peak <= 0) return false;
        // Compares fuel × 100 with peak × 10 in BigInteger, so fuel 9 of peak 100 dims and fuel 10
        // does not.
        return BigInteger.valueOf(fuel).multiply(BigInteger.valueOf(HUNDRED))
                .compareTo(BigInteger.valueOf(peak).multiply(BigInteger.valueOf(DIM_PERCENT))) < 0;
    }

    /** The fuel as a percent of its peak, capped at 100. */
    public static int brightness(long fuel, long peak) {
        if (fuel <= 0 || peak <= 0) return 0;
        // Fuel at or above the peak reads full. Below it the quotient stays under 100, so intValue
        // is exact; fuel 1 of 3 reads 33, rounded down.
        if (fuel >= peak) return (int) HUNDRED;
        return BigInteger.valueOf(fuel).multiply(BigInteger.valueOf(HUNDRED))
                .divide(BigInteger.valueOf(peak))
                .intValue();
    }

    /** The sun's states, in the order of {@link #STATES}. */
    public static final int COLD = 0;

    /**
     * These values index STATES, so the two must stay in the same order.
     */
    public static final int READY = 1;

    public static final int BURNING = 2;

    public static final int DIMMING = 3;

    public static final int FLARING = 4;

    public static final int IGNITING = 5;

    /** The states in which the sun is lit. */
    public static boolean lit(int state) {
        // READY and IGNITING are not lit, while DIMMING still is.
        return state == BURNING || state == DIMMING || state == FLARING;
    }

    /**
     * Lit with fuel: flaring while a flare lasts, else dimming or burning. Otherwise ready
     * when it can fire, else cold.
     */
    public static int state(boolean lit, long fuel, long peak, int flare, long stones, int grade) {
        // A lit flag with no fuel left falls through to the unlit checks, and IGNITING is never
        // returned here.
        if (lit && fuel > 0) {
            if (flare > 0) return FLARING;
            return dimming(fuel, peak) ? DIMMING : BURNING;
        }
        return fires(stones, grade) ? READY : COLD;
    }

    // ---- the step-down converters ----
    /** The grade a converter of the given kind takes: DIVINE for the first kind, up to CHAOS. */
    public static int takes(int kind) {
        // Kind is clamped to the STEP_DOWNS indexes and then offset by two: kind 0 takes DIVINE,
        // kind 2 takes CHAOS, and out-of-range kinds take the nearest end.
        return ROOM + Math.max(MORTAL, Math.min(STEP_DOWNS.size() - 1, kind));
    }

    /** The grade it gives: one below what it takes. */
    public static int gives(int kind) {
        return takes(kind) - 1;
    }

    /**
     * Units a converter takes this tick: limited by the offer, by {@link #STEP_RATE} per
     * tick, and by the room left in {@link #STEP_STORE} for what it makes.
     */
    public static long stepTaken(long offered, long usedThisTick, long made) {
        // Room is counted in taken units, since each one makes STEP_RATE; with 999,500 already
        // made, no unit fits.
        long room = Math.max(0, STEP_STORE - Math.max(0, made)) / STEP_RATE;
        // Example: an offer of 5000, with 300 used this tick and nothing made, gives min(5000,
        // 700, 1000) = 700.
        return Math.max(0, Math.min(Math.max(0, offered),
                Math.min(Math.max(0, STEP_RATE - Math.max(0, usedThisTick)), room)));
    }

    /** Lower-grade units made from the taken ones: {@code taken × 1000}. */
    public static long steppedDown(long taken) {
        // Saturates instead of wrapping; stepTaken already keeps taken × STEP_RATE within the room
        // left in STEP_STORE.
        return product(Math.max(0, taken), STEP_RATE);
    }

    /** What happens when a current meets a converter ({@link #meets}). */
    public static final int GIVEN = 0;

    public static final int REFUSED = 1;

    public static final int OVERLOADED = 2;

    /**
     * A converter that does not take this grade but takes the lower one refuses it, or
     * overloads; anything else is given.
     */
    public static int meets(boolean takesThis, boolean takesLower, boolean overloads) {
        // A converter that takes this grade, or takes neither grade, passes the current on as
        // GIVEN.
        if (!takesThis && takesLower) {
            return overloads ? OVERLOADED : REFUSED;
        }
        return GIVEN;
    }

    public static final int WARN_TICKS = 100;

    public static final int WARN_REACH = 20;

    /** The converter kinds, by name. */
    public static final List<String> STEP_DOWNS =
            List.of("dse_to_ise", "pse_to_dse", "cse_to_pse");

    /**
     * Used three ways by the converters: as the per-tick intake cap, as the units made per unit
     * taken, and as the divisor that turns free store into intake room.
     */
    public static final long STEP_RATE = 1_000;

    /**
     * Cap on made units; stepTaken stops taking once another batch would pass it.
     */
    public static final long STEP_STORE = 1_000_000;

    /** The names of the sun's states. */
    public static final List<String> STATES =
            List.of("cold", "ready", "burning", "dimming", "flaring", "igniting");

    /** Multiplies, saturating at {@link Long#MAX_VALUE} on overflow. */
    private static long product(long a, long b) {
        // Saturates to Long.MAX_VALUE on any overflow, even a negative one, so callers clamp
        // operands to non-negative first.
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }
}
