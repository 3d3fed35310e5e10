/*
 * Gathers stateless rules for machine hums, records and the full-buffer chime, meant to be called
 * once per tick. A hum follows them in order: working reads a status code, still counts idle
 * ticks, shown and keepsHumming decide whether it plays, and fade ramps its volume. The chime uses
 * chimes and rung as a latch that re-arms only after drawnDown. voiceOf and humFor map a machine
 * name to the sound it plays.
 */
package com.teldavo.blacktech.content;

import java.util.Collection;
import java.util.Map;

/**
 * Pure decisions about machine sounds: which statuses count as working, how long a hum holds,
 * fading, hearing range, the full-buffer chime and which voice a machine uses.
 */
public final class SoundRules {
    private SoundRules() {
    }

    /** Ticks a machine may stay unconfirmed before its hum stops. */
    public static final int HOLD_TICKS = 40;
    /** Blocks within which a hum is heard. */
    public static final double HUM_RANGE = 16.0;
    /** Base hum volume. */
    public static final float HUM_VOLUME = 0.55f;
    /** Volume gained per tick while running. */
    public static final float FADE_IN = 0.1f;
    /** Volume lost per tick while not running. */
    public static final float FADE_OUT = 0.25f;
    /** Most hums played at once. */
    public static final int MAX_HUMS = 12;
    /** Default machine volume, in percent. */
    public static final int MACHINE_VOLUME_AS_SHIPPED = 100;
    /** Lowest machine volume percent; a hum is never muted outright. */
    public static final int LEAST_MACHINE_VOLUME = 1;
    /** Highest machine volume percent. */
    public static final int MOST_MACHINE_VOLUME = 100;

    /** Blocks within which a record is heard. */
    public static final double RECORD_RANGE = 64.0;

    /** Percent of capacity a buffer must drain to before the full chime may ring again. */
    public static final int REARM_PERCENT = 75;

    public static final int TICKS_PER_SECOND = 20;

    /**
     * Volume factor for a machine volume percent, clamped to
     * {@link #LEAST_MACHINE_VOLUME}..{@link #MOST_MACHINE_VOLUME}.
     */
    public static float machineShare(int percent) {
        // Examples: 0 or a negative gives 0.01, 250 gives 1.0, 55 gives 0.55.
        return Math.max(LEAST_MACHINE_VOLUME, Math.min(MOST_MACHINE_VOLUME, percent)) / 100f;
    }

    /** Menu statuses in which a machine is running. */
    public static boolean working(int status) {
        // A fixed membership list: any status not listed counts as idle.
        return status == 1 || status == 2 || status == 3 || status == 4 || status == 8
                || status == 10 || status == 11 || status == 12 || status == 14 || status == 17
                || status == 19 || status == 22 || status == 25 || status == 26
                || status == 35 || status == 36 || status == 38 || status == 39 || status == 40
                || status == 45 || status == 46 || status == 47 || status == 51 || status == 53
                || status == 55 || status == 58 || status == 64 || status == 65 || status == 66
                || status == 67 || status == 68 || status == 69 || status == 72 || status == 73
                || status == 75 || status == 80 || status == 83 || status == 85 || status == 91;
    }

    /** Ticks spent not working so far, capped at {@link #HOLD_TICKS}; working restarts the count. */
    public static int still(int stillTicks, boolean working) {
        // A negative count is treated as 0, and the count stops at HOLD_TICKS so a long idle spell
        // never overflows it.
        return working ? 0 : Math.min(HOLD_TICKS, Math.max(0, stillTicks) + 1);
    }

    /**
     * Whether to hum this tick.
     */
    public static boolean shown(int stillTicks) {
        // A machine that stops keeps humming through 39 idle ticks. The 40th idle tick makes still
        // reach 40 and this returns false.
        return stillTicks < HOLD_TICKS;
    }

    /**
     * Whether a buffer is full.
     */
    public static boolean full(long held, long capacity) {
        // A capacity of zero or less is never full.
        return capacity > 0 && held >= capacity;
    }

    /**
     * Whether the full chime should ring now: full and not already rung.
     */
    public static boolean chimes(boolean rung, long held, long capacity) {
        return !rung && full(held, capacity);
    }

    /**
     * The new rung flag: set once full, cleared only after the buffer has been drawn down.
     */
    public static boolean rung(boolean rung, long held, long capacity) {
        // Example with capacity 1000: at 1000 rung becomes true. It stays true at 900 and 751,
        // clears at 750 (75%), and the next fill chimes again.
        if (full(held, capacity)) return true;
        if (!rung) return false;
        return !drawnDown(held, capacity);
    }

    /** How full an output counts as: the whole limit when blocked, otherwise what is held. */
    public static long outputFilled(long held, long limit, boolean blocked) {
        long whole = Math.max(0, limit);
        // A blocked output counts as holding its whole limit, so full() sees it as full. A
        // negative limit counts as 0.
        if (blocked) return whole;
        return Math.max(0, Math.min(held, whole));
    }

    /** Drained far enough below full that the next full counts again. */
    public static boolean drawnDown(long held, long capacity) {
        if (capacity <= 0) return true;
        // A capacity of zero or less always counts as drawn down. The product is taken in double,
        // so a large capacity times 75 cannot overflow a long.
        return Math.max(0, held) <= capacity * (double) REARM_PERCENT / 100.0;
    }

    /**
     * Whether a squared distance lies within range.
     */
    public static boolean inRange(double distanceSquared, double range) {
        // Comparing squares avoids a square root. A range of zero or less hears nothing.
        return range > 0 && distanceSquared <= range * range;
    }

    /**
     * Whether a running hum keeps running this tick.
     */
    public static boolean keepsHumming(boolean sameMachine, boolean working, double distanceSquared, double range) {
        return sameMachine && working && inRange(distanceSquared, range);
    }

    /**
     * The next fade level: rises by {@link #FADE_IN} while going on, falls by {@link #FADE_OUT}
     * otherwise, kept within 0..1.
     */
    public static float fade(float level, boolean goesOn) {
        // From silence it takes about 10 ticks to reach full volume, and from full 4 ticks to
        // reach 0 (1, 0.75, 0.5, 0.25, 0).
        float next = goesOn ? level + FADE_IN : level - FADE_OUT;
        return Math.max(0f, Math.min(1f, next));
    }

    /** Record volume falling off linearly with distance to silence at the range. */
    public static float recordVolume(double distance, double range) {
        if (!(range > 0) || Double.isNaN(distance)) return 0f;
        // Example: range 64 and distance 16 give 0.75; a distance of 64 or more gives 0, and a
        // negative distance counts as 0.
        return (float) Math.max(0.0, Math.min(1.0, 1.0 - Math.max(0.0, distance) / range));
    }

    /** A record's length in ticks, rounded up. */
    public static int recordTicks(double seconds) {
        if (!(seconds > 0)) return 0;
        // The epsilon keeps float error just above a whole tick from adding one: 2.5 s gives 50
        // ticks, and so does a product of 50.0000000001.
        return (int) Math.ceil(seconds * TICKS_PER_SECOND - 1e-9);
    }

    /**
     * The voice a machine uses: its entry in {@link #VOICES}, or its own name.
     */
    public static String voiceOf(String machine) {
        // Null stays null, and a name not in VOICES maps to itself.
        return machine == null ? null : VOICES.getOrDefault(machine, machine);
    }

    /**
     * Machines that borrow another machine's voice.
     */
    public static final Map<String, String> VOICES = Map.of(
            "energy_cube", "qi_battery",
            "coal_generator", "spirit_stone_generator",
            "lava_heat_engine", "qi_boiler",
            "wind_spirit_mill", "spirit_turbine",
            "thunder_rod", "energy_relay",
            "fume_refinery", "qi_boiler",
            "fume_generator", "spirit_turbine",
            "spirit_reactor", "unwinder",
            "coolant_pump", "qi_boiler",
            "talisman_press", "spirit_grinder");

    /**
     * The hum a machine plays: its own name if it hums, otherwise the longest humming name it
     * starts with followed by an underscore, or {@code null}.
     */
    public static String humFor(String machine, Collection<String> humming) {
        if (machine == null || humming == null) return null;
        // An exact match wins over any prefix.
        if (humming.contains(machine)) return machine;
        String best = null;
        // A prefix must end at an underscore: a name "a_b_c" matches both "a" and "a_b" and the
        // longer "a_b" wins, while "ab" does not match "a". Ties keep the first found, since the
        // length test is strict.
        for (String face : humming) {
            if (face == null || face.isEmpty()) continue;
            if (machine.startsWith(face + "_") && (best == null || face.length() > best.length())) best = face;
        }
        return best;
    }
}
