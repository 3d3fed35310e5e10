/*
 * Static balance table for the six shield emitter kinds. It holds parallel arrays indexed by a
 * kind number from 0 to 5, plus stateless helpers that clamp a raw kind, price points against item
 * units, measure fill, step radii and split a blow between the shield's bank and a pass-through.
 * Every per-kind lookup goes through kind(), so an out-of-range kind reads the nearest end of the
 * tables instead of throwing. The helpers share no state and can be called in any order.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/** Names and balance numbers for the shield emitter kinds, indexed by kind. */
public final class ShieldRules {
    /**
     * These constants follow the order of KINDS and of every per-kind array below, so a new kind
     * has to extend all of them together.
     */
    public static final int MUNDANE = 0;
    public static final int SPIRITUAL = 1;
    public static final int IMMORTAL = 2;
    public static final int DIVINE = 3;
    public static final int PRIMORDIAL = 4;
    public static final int CHAOS = 5;

    private ShieldRules() {}

    public static final List<String> KINDS = List.of(
            "mundane", "spiritual", "immortal", "divine", "primordial", "chaos");

    /** Shell colour per kind. */
    public static final int[] COLOURS = {
            0x78C8F0, 0x50E0A0, 0xF0C850, 0xFFF0C0, 0xB070F0, 0xE03050};

    /** Point capacity per kind; {@link #share} and {@link #rises} measure against it. */
    public static final long[] POINTS = {
            1_000L, 10_000L, 100_000L, 1_000_000L, 10_000_000L, 100_000_000L};

    public static final long[] CHARGE = {50L, 500L, 5_000L, 50_000L, 500_000L, 5_000_000L};

    /** Exchange rates used by {@link #buy}: the cheaper kinds spend several
     *  units per point, the scarcer kinds give several points per unit. A kind
     *  uses whichever of the two entries is non-zero. */
    public static final long[] UNITS_PER_POINT = {100L, 10L, 0L, 0L, 0L, 0L};
    public static final long[] POINTS_PER_UNIT = {0L, 0L, 10L, 1_000L, 100_000L, 10_000_000L};

    public static final long[] BUFFER = {100_000L, 100_000L, 10_000L, 1_000L, 100L, 10L};

    /** Radii in blocks; {@link #radius} and {@link #nextRadius} step along these. */
    public static final int[] RADII = {10, 20, 30, 40, 50, 60};

    /** Per-mille share of a kind's capacity at which {@link #rises} holds. */
    public static final int RISE_AT = 200;

    /** Points a single point of damage is worth. */
    public static final long POINTS_PER_DAMAGE = 10L;

    public static final float SHOT_DAMAGE = 4f;

    public static final float BLAST_DAMAGE = 20f;

    public static final int BACKLASH = 10;

    public static final double WALL_REACH = 2.0D;

    public static final int BLOW_TICKS = 20;

    /** The realm a graded kind compares attackers against; null for kinds
     *  that are not graded. */
    public static final String[] GRADE_REALMS =
            {null, null, "TRUE_IMMORTAL", "GOLDEN_IMMORTAL", "SAINT", "DAO_ANCESTOR"};

    /**
     * Clamps instead of rejecting: -3 becomes 0 and 9 becomes 5, so callers never index past the
     * six entries.
     */
    public static int kind(int raw) {
        return Math.max(0, Math.min(KINDS.size() - 1, raw));
    }

    /**
     * The kind is clamped first, so kind 7 still names "chaos_shield_emitter".
     */
    public static String blockName(int kind) {
        return KINDS.get(kind(kind)) + "_shield_emitter";
    }

    /** The next radius up the list, wrapping to the smallest at the top. */
    public static int nextRadius(int radius) {
        // RADII is ascending, so the first larger entry is the next step: 20 gives 30, 60 wraps to
        // 10, and an off-list 25 gives 30.
        for (int r : RADII) if (r > radius) return r;
        return RADII[0];
    }

    /** Coerced to a listed radius; anything not in the list falls back to the smallest. */
    public static int radius(int radius) {
        // Exact match only: 35 is not listed and becomes 10.
        for (int r : RADII) if (r == radius) return r;
        return RADII[0];
    }

    /** Upkeep grows linearly with the radius. */
    public static long upkeep(int radius) {
        // A negative radius costs nothing; radius 40 costs 40.
        return Math.max(0, radius);
    }

    /** What a blow is worth, by its damage, never less than one point. */
    public static long pointsOf(float damage) {
        damage = Math.max(0, damage);
        // Damage 2.5 gives ceil(25) = 25 points, and 0.01 gives ceil(0.1) = 1. Zero or negative
        // damage is clamped to 0 and then lifted to the one-point floor.
        return Math.max(1L, (long) Math.ceil(damage * POINTS_PER_DAMAGE));
    }

    /** Buy up to {@code wanted} points out of a stack of {@code have} units.
     *  Returns {points bought, units spent}; nothing when either is not positive. */
    public static long[] buy(int kind, long have, long wanted) {
        int k = kind(kind);
        if (have <= 0 || wanted <= 0) return new long[] {0, 0};
        if (UNITS_PER_POINT[k] > 0) {
            // Mundane spends 100 units per point. With have 250 and wanted 5, this buys min(5, 2)
            // = 2 points for 200 units, and the other 50 units stay unspent.
            long points = Math.min(wanted, have / UNITS_PER_POINT[k]);
            return new long[] {points, points * UNITS_PER_POINT[k]};
        }
        // Each unit gives several points; the unit count is rounded up, so a
        // partial unit's worth still costs a whole unit.
        long need = (wanted + POINTS_PER_UNIT[k] - 1) / POINTS_PER_UNIT[k];
        // Immortal gives 10 points per unit. For wanted 25, need is 3: with have 2 it spends 2
        // units for 20 points, and with have 5 it spends 3 units, but points are capped at 25, so
        // the extra 5 are lost.
        long units = Math.min(have, need);
        return new long[] {Math.min(wanted, units * POINTS_PER_UNIT[k]), units};
    }

    /** Whether the points have reached {@link #RISE_AT} per mille of the kind's capacity. */
    public static boolean rises(long targetHeight, int kind) {
        // Cross-multiplied to avoid integer division. Spiritual, with capacity 10,000, rises at
        // 2,000 points, because 2,000 × 1000 >= 10,000 × 200.
        return targetHeight * 1000L >= POINTS[kind(kind)] * RISE_AT;
    }

    /** Whether the offset lies strictly within a sphere of this radius. */
    public static boolean inside(double dx, double dy, double dz, int radius) {
        // Squared lengths are compared, so no square root is needed. A point exactly on the
        // surface counts as outside.
        return dx * dx + dy * dy + dz * dz < (double) radius * radius;
    }

    /** Whether this kind answers blows by the attacker's rank. */
    public static boolean graded(int kind) {
        return GRADE_REALMS[kind(kind)] != null;
    }

    /** What one blow does, as {points from the bank, points passed on}. A
     *  graded kind hit by an attacker ranked below its grade takes nothing from
     *  the bank and passes the blow's points on instead. */
    public static long[] blow(int kind, float damage, double attackerXianjie, double ownXianjie) {
        // Only kinds 2 to 5 have a grade realm. For them, an attacker value below the shield's own
        // means the bank pays nothing.
        if (graded(kind) && attackerXianjie < ownXianjie) {
            // Unlike pointsOf there is no one-point floor here, so zero damage passes on 0 points.
            return new long[] {0, (long) Math.ceil(Math.max(0, damage) * POINTS_PER_DAMAGE)};
        }
        return new long[] {pointsOf(damage), 0};
    }

    /** Fill in whole per mille of the kind's capacity, for drawing. */
    public static int share(long points, int kind) {
        long max = POINTS[kind(kind)];
        // Clamped to 0..1000. For mundane (capacity 1,000), 500 points gives 500, 2,000 points
        // still gives 1000, and a negative count gives 0.
        return max <= 0 ? 0 : (int) Math.max(0, Math.min(1000, points * 1000 / max));
    }
}
