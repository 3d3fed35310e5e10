/*
 * Integer rules for the fusion reactor's coolant and burning. Each tick, carried gives the heat
 * the drawn coolant can absorb, burnt caps spiritual energy use by rating, room and that heat,
 * spent rounds the heat up into whole coolant units, and carryAfter keeps the surplus for the next
 * tick. Arithmetic goes through saturating helpers, and most inputs are clamped to zero, so
 * negative values act as zero.
 */
package com.teldavo.blacktech.content;

public final class ReactorRules {

    private ReactorRules() {}

    public static final long STORE = 100_000L;
    public static final long RATING = 100L;
    public static final long INTAKE = 10L;
    public static final long TANK = 10_000L;
    public static final long BUFFER = 100_000L;
    public static final long PUSH = 20_000L;

    public static final long HEAT_PER_SE = 1_000L;
    public static final long WATER_STRENGTH = 1_000L;
    public static final long RUINED_STRENGTH = 1_000_000L;
    public static final long BUCKET = 1_000L;

    /**
     * Coolant codes; they also index COOLANT_WORDS.
     */
    public static final int NONE = 0;
    public static final int WATER = 1;
    public static final int RUINED = 2;

    public static final String[] COOLANT_WORDS = {"none", "water", "ruined"};

    public static long strength(int coolant) {
        // Any unknown code counts as no coolant, with strength zero.
        if (coolant == RUINED) return RUINED_STRENGTH;
        if (coolant == WATER) return WATER_STRENGTH;
        return 0L;
    }

    public static int coolantOf(long water, long ruined) {
        // Ruined coolant wins when both kinds are held.
        if (ruined > 0) return RUINED;
        if (water > 0) return WATER;
        return NONE;
    }

    public static long ratingAt(int grade) {
        return MachineGrades.speed(RATING, grade);
    }

    public static long intakeAt(int grade) {
        return MachineGrades.speed(INTAKE, grade);
    }

    public static long pushAt(int grade) {
        return MachineGrades.speed(PUSH, grade);
    }

    public static long storeAt(int grade) {
        return MachineGrades.store(STORE, grade);
    }

    public static long tankAt(int grade) {
        return MachineGrades.store(TANK, grade);
    }

    public static long bufferAt(int grade) {
        return MachineGrades.store(BUFFER, grade);
    }

    public static long carried(long held, long intake, int coolant, long carry) {
        long drawn = Math.max(0L, Math.min(held, intake));
        // Example: held 50, intake 10, water, no carry gives 10 × 1000 = 10000 heat.
        return plus(times(drawn, strength(coolant)), Math.max(0L, carry));
    }

    public static long burnt(long spiritualEnergy, long rating, long roomInSe, long carriedHeat) {
        long most = Math.min(Math.max(0L, spiritualEnergy), Math.max(0L, rating));
        most = Math.min(most, Math.max(0L, roomInSe));
        // Example: 500 energy, rating 100, room 1000, 10000 heat gives min(100, 10) = 10.
        return Math.min(most, Math.max(0L, carriedHeat) / HEAT_PER_SE);
    }

    public static long spent(long burnt, int coolant, long carry) {
        // Example: burnt 10 with water and carry 300 gives heat 9700, and 9 remainder 700 rounds
        // up to 10 units.
        long heat = times(Math.max(0L, burnt), HEAT_PER_SE) - Math.max(0L, carry);
        long strength = strength(coolant);
        if (heat > 0 && strength > 0) {
            // Round up to whole units of coolant.
            return heat / strength + (heat % strength == 0 ? 0L : 1L);
        }
        return 0L;
    }

    public static long carryAfter(long burnt, int coolant, long carry) {
        long strength = strength(coolant);
        if (strength <= 0) return 0L;
        // Surplus from rounding, spent units × strength + carry − burnt × 1000, kept below one
        // unit's strength; for the example above, 10000 + 300 − 10000 = 300.
        long left = plus(times(spent(burnt, coolant, carry), strength), Math.max(0L, carry))
                - times(Math.max(0L, burnt), HEAT_PER_SE);
        return Math.max(0L, Math.min(left, strength - 1L));
    }

    public static long clampCarry(long carry, int coolant) {
        // With no coolant the range collapses to zero.
        return Math.max(0L, Math.min(carry, Math.max(0L, strength(coolant) - 1L)));
    }

    public static long sharePercent(int coolant, long intake, long rating) {
        if (rating <= 0) return 0L;
        // Share of the rating that one intake of coolant can cool, capped at 100; water intake 10
        // on rating 100 gives 10 percent.
        long held = Math.min(rating, times(Math.max(0L, intake), strength(coolant)) / HEAT_PER_SE);
        return times(held, 100L) / rating;
    }

    public static long thousandthsPerTick(long burnt, int coolant) {
        long strength = strength(coolant);
        // Coolant used per tick in thousandths of a unit; burnt 10 with water gives 10000.
        return strength <= 0 ? 0L : times(times(Math.max(0L, burnt), HEAT_PER_SE), 1000L) / strength;
    }

    public static long filled(long offered, long held, long otherHeld, long tank) {
        // A tank refuses coolant while the other kind is held, so the two never mix.
        if (otherHeld > 0) return 0L;
        // Example: tank 10000 holding 9500, offered 1000, takes 500.
        return Math.max(0L, Math.min(offered, tank - Math.max(0L, held)));
    }

    public static int status(long spiritualEnergy, int coolant, long roomInSe, long burnt) {
        // Checked in priority order; 114 covers both no coolant and nothing burnt.
        if (spiritualEnergy <= 0) return 113;
        if (coolant == NONE) return 114;
        if (roomInSe <= 0) return 115;
        if (burnt <= 0) return 114;
        return coolant == RUINED ? 117 : 116;
    }

    // Saturates at Long.MAX_VALUE on overflow.
    static long plus(long a, long b) {
        try { return Math.addExact(a, b); } catch (ArithmeticException cap) { return Long.MAX_VALUE; }
    }

    // Saturates at Long.MAX_VALUE on overflow.
    static long times(long a, long b) {
        try { return Math.multiplyExact(a, b); } catch (ArithmeticException cap) { return Long.MAX_VALUE; }
    }
}
