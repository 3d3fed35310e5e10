/*
 * Holds the stateless numbers and maths behind the solar panel. The panel uses vertical and
 * horizontal to clamp setpoints, then share and gatheredTenths while gathering. For its per-tick
 * motion it calls slewStep, towardVertical, towardHorizontal and towardOpen. facing turns an
 * altitude and heading into a unit vector, which share uses for both the face and the sun.
 */
package com.teldavo.blacktech.content;

/**
 * The pure rules behind {@code SolarPanelBlockEntity}: clamping headings, the face vector, how
 * much of the sun a face catches, what it gathers per tick, and the slew and opening steps.
 */
public final class SolarRules {
    private SolarRules() {
    }

    /** FE per tick at full light with the face square to the sun. */
    public static final long SOLAR_FE = 10;
    /** Energy buffer in FE. */
    public static final long SOLAR_BUFFER = 10_000;
    /** Most FE handed out per tick. */
    public static final long SOLAR_PUSH = 100;
    /** Gathered amounts are counted in tenths of an FE. */
    public static final long TENTHS = 10;

    /** Ticks for the petals to open fully, and again to close. */
    public static final int OPEN_TICKS = 60;
    /** Degrees per second per axis. */
    public static final int SLEW_PER_SECOND = 20;
    /** Ticks per second. */
    public static final int SECOND_TICKS = 20;
    /** The heading a panel starts with and rests at: facing straight up. */
    public static final int FIRST_VERTICAL = 90;
    public static final int FIRST_HORIZONTAL = 0;
    /** Highest altitude; 90 faces straight up. */
    public static final int MOST_VERTICAL = 90;
    /** A full turn in degrees. */
    public static final int WHOLE_TURN = 360;
    /** Full sky light level. */
    public static final int FULL_LIGHT = 15;
    public static final int PETALS = 10;

    /**
     * A commanded altitude clamped to 0..90. {@code NaN} reads as straight up.
     */
    public static double vertical(double set) {
        if (Double.isNaN(set)) return FIRST_VERTICAL;
        // Examples: -15 gives 0, 120 gives 90, positive infinity gives 90, negative infinity gives
        // 0. Only NaN is special.
        return Math.max(0.0, Math.min(MOST_VERTICAL, set));
    }

    /** Heading folded into a full turn; anything not finite reads as 0. */
    public static double horizontal(double set) {
        if (!Double.isFinite(set)) return FIRST_HORIZONTAL;
        // % keeps the sign of set, so -90 % 360 = -90, which then gets +360 to become 270, while
        // 725 becomes 5.
        double turned = set % WHOLE_TURN;
        return turned < 0 ? turned + WHOLE_TURN : turned;
    }

    /**
     * The face as a unit vector. {@code vertical} is the altitude (90 = straight up);
     * {@code horizontal} the compass heading (0 = toward -z, 90 = toward +x).
     */
    public static double[] facing(double vertical, double horizontal) {
        double v = Math.toRadians(vertical), h = Math.toRadians(horizontal);
        // Check: vertical 90 gives (0,1,0); vertical 0 with heading 90 gives (1,0,0), and with
        // heading 0 gives (0,0,-1).
        return new double[]{Math.cos(v) * Math.sin(h), Math.sin(v), -Math.cos(v) * Math.cos(h)};
    }

    /**
     * The share of full output at these headings: the cosine between face and sun, clamped to
     * 0..1, and 0 while the sun is not above the horizon.
     */
    public static double share(double vertical, double horizontal, double turn) {
        double sunUp = SensorRules.sunVertical(turn);
        // Written as !(sunUp > 0), so a NaN altitude also gives 0.
        if (!(sunUp > 0)) return 0;
        double[] face = facing(vertical, horizontal);
        double[] sun = facing(sunUp, SensorRules.sunHorizontal(turn));
        double dot = face[0] * sun[0] + face[1] * sun[1] + face[2] * sun[2];
        // Example: face straight up (0,1,0) with the sun at altitude 30 gives dot = sin 30 = 0.5,
        // half output. A face turned away from the sun gives a negative dot, clamped to 0.
        return Math.max(0.0, Math.min(1.0, dot));
    }

    /**
     * What a panel gathers in one tick, in tenths of an FE, scaled by light level and share.
     */
    public static long gatheredTenths(long base, int light, double share) {
        if (base <= 0 || light <= 0 || share <= 0) return 0;
        // Light above 15 and share above 1 are capped. Example: base 10, light 12, share 0.8 gives
        // 10 * 10 * 0.8 * 0.8 = 64 tenths.
        double amount = base * TENTHS * ((double) Math.min(light, FULL_LIGHT) / FULL_LIGHT) * Math.min(1.0, share);
        // Checked before the cast, so a huge base returns the largest long instead of wrapping.
        if (amount >= Long.MAX_VALUE) return Long.MAX_VALUE;
        // The epsilon keeps floating-point error from losing a whole tenth.
        return Math.max(0, (long) Math.floor(amount + 1e-9));
    }

    /** Degrees a panel may turn in one tick. */
    public static double slewStep() {
        // 20 / 20 = 1 degree per tick.
        return (double) SLEW_PER_SECOND / SECOND_TICKS;
    }

    /**
     * One step of altitude toward the setpoint, landing on it once within a step.
     */
    public static double towardVertical(double now, double set, double step) {
        // Snapping once within a step stops it overshooting and dithering: now 89.5, set 90, step
        // 1 gives 90.
        if (Math.abs(set - now) <= step) return set;
        return now + Math.signum(set - now) * step;
    }

    /**
     * One step of heading toward the setpoint, the short way around the turn: from 10 to 350 it
     * turns back through 0 rather than the long way.
     */
    public static double towardHorizontal(double now, double set, double step) {
        double gap = horizontal(set) - horizontal(now);
        // Example: now 10 and set 350 give gap 340, which becomes -20, so it steps to 9, 8 and on
        // through 0 to 359 and 350.
        if (gap > WHOLE_TURN / 2.0) gap -= WHOLE_TURN;
        if (gap < -WHOLE_TURN / 2.0) gap += WHOLE_TURN;
        if (Math.abs(gap) <= step) return horizontal(set);
        return horizontal(now + Math.signum(gap) * step);
    }

    /**
     * One tick of opening or closing, kept within 0..{@link #OPEN_TICKS}.
     */
    public static int towardOpen(int progress, boolean open) {
        return Math.max(0, Math.min(OPEN_TICKS, progress + (open ? 1 : -1)));
    }

    /** Whether the petals are fully open. */
    public static boolean open(int progress) {
        return progress >= OPEN_TICKS;
    }

    /**
     * How far petal stage {@code stage} (0..2) has risen, 0..1; each stage takes a third of the
     * opening.
     */
    public static double stage(double progress, int stage) {
        double third = OPEN_TICKS / 3.0;
        // With 60 ticks each third is 20. Progress 30 gives stage 0 as 1, stage 1 as 0.5 and stage
        // 2 as 0.
        return Math.max(0.0, Math.min(1.0, (progress - stage * third) / third));
    }
}
