/*
 * Holds the world-free rules behind the wired screens: which readings each screen kind may show
 * and in which unit, whether a linked block is within reach, LED conditions and bar colours,
 * per-second power payment, the history graph, and the layout of the inventory, store and text
 * faces. Callers pass in plain numbers and strings and get back codes, strings or fresh arrays and
 * lists. Most incoming codes are normalised first (condition, comparison mode, status, marks), so
 * an out-of-range value falls back to a default instead of failing. The only shared state the
 * methods read is the volatile reachSettings array, which reach(int) reads once per call.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a wired screen offers, shows, and does: its kinds, readings, units, conditions,
 * colours, power rules and face layout.  Everything here is a decision without a world.
 */
public final class ScreenRules {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ScreenRules() {}

    // ===== the kinds ============================================================

    public static final String LED = "led_screen",
            PERCENT = "percent_screen", BAR = "bar_screen", NUMBER = "number_screen",
            INVENTORY = "inventory_screen";

    /** The history face: draws the screen's remembered readings as a bar graph. */
    public static final String GRAPH = "graph_screen";

    /** The text face: typed lines, optionally carrying one live reading through a "#" mark. */
    public static final String TEXT = "text_screen";

    /** The whole family of screen kinds. */
    public static final List<String> KINDS =
            List.of(LED, PERCENT, BAR, NUMBER, INVENTORY, GRAPH, TEXT);

    /**
     * Appended to a kind by fullName before the grade is applied to the name.
     */
    public static final String BLOCK_SUFFIX = "_block";

    /**
     * Result codes of wrenched.
     */
    public static final int WRENCH_NOTHING = 0, WRENCH_FACE = 1, WRENCH_QUARTER = 2;

    /**
     * Matches the reach value that reachOf, farther and within treat as no limit.
     */
    public static final int ANYWHERE = -1;
    /**
     * Matches the stored setting that reachOf turns into -1, as it does with any setting of 0 or
     * less.
     */
    public static final int SETTING_ANYWHERE = 0;

    /**
     * Passes the bare kind to OxygenRules.blockName, whereas fullName adds BLOCK_SUFFIX first.
     */
    public static String blockName(String kind, int voxelFactor) {
        return OxygenRules.blockName(kind, voxelFactor);
    }

    /** The screen block's name: the kind with {@link #BLOCK_SUFFIX}, per grade. */
    public static String fullName(String kind, int voxelFactor) {
        return OxygenRules.blockName(kind + BLOCK_SUFFIX, voxelFactor);
    }

    /**
     * What a wrench hit does: a full-cube screen struck on a valid face other than the one
     * it faces gives {@link #WRENCH_FACE}; otherwise a screen facing up or down gives
     * {@link #WRENCH_QUARTER}, and any other gives {@link #WRENCH_NOTHING}.
     */
    public static int wrenched(boolean full, int turned, int onFace) {
        // Faces 0 and 1 are the two flat facings, down and up in the usual six-face order.
        boolean flat = turned == 0 || turned == 1;
        // A face hit counts only on a real face index 0..5 that differs from the screen's own
        // facing. For example, a full cube turned to 2 and hit on 3 gives WRENCH_FACE, but hit on
        // 2 it falls through, and because 2 is not flat it gives WRENCH_NOTHING.
        if (full && onFace != turned && onFace >= 0 && onFace < 6) {
            return WRENCH_FACE;
        }
        return flat ? WRENCH_QUARTER : WRENCH_NOTHING;
    }

    // ===== linking ===============================================================

    /** Every screen but the text screen must be linked to something to read. */
    public static boolean needsLink(String kind) {
        // Every other kind string, including unknown ones, counts as needing a link.
        return !TEXT.equals(kind);
    }

    /**
     * The reach settings per grade as shipped: the grade's screen reach, with an
     * unlimited reach (-1) stored as setting 0.
     */
    public static final int[] DEFAULT_REACH = shippedReach();

    /** The reach settings the server reads; a setting of 0 or less means no limit. */
    public static volatile int[] reachSettings = DEFAULT_REACH.clone();

    /**
     * Runs once at class load with one entry per grade from MachineGrades.count(). It turns
     * OxygenRules' -1 into setting 0, so the ladder holds only settings, and reachOf turns them
     * back into reaches later.
     */
    private static int[] shippedReach() {
        int[] out = new int[MachineGrades.count()];
        for (int i = 0; i < out.length; i++) {
            int reach = OxygenRules.screenReach(i);
            out[i] = reach == -1 ? 0 : reach;
        }
        return out;
    }

    /** A setting as a reach: -1 = no limit, otherwise blocks. */
    public static int reachOf(int setting) {
        // Zero and every negative setting mean unlimited: 0 gives -1, -5 gives -1, 12 gives 12.
        return setting <= 0 ? -1 : setting;
    }

    /** The effective reach for a grade: -1 = no limit, otherwise blocks. */
    public static int reach(int fw) {
        // Reads the volatile field once and passes that array down, so one call works on a single
        // ladder even if the field is replaced at the same moment.
        return reach(reachSettings, fw);
    }

    /** The reach for a grade from the given settings; a missing or empty ladder reads the
     *  first shipped setting. */
    public static int reach(int[] settings, int fw) {
        // The null or empty fallback indexes DEFAULT_REACH[0], so at least one grade must exist.
        // Otherwise the grade and the ladder length go to MachineGrades.Rules.clamp to choose the
        // index, and the setting found there is converted by reachOf.
        return (settings == null || settings.length == 0) ? reachOf(DEFAULT_REACH[0])
                : reachOf(settings[MachineGrades.Rules.clamp(fw, settings.length)]);
    }

    /** The farther of two reaches; -1 (no limit) on either side wins. */
    public static int farther(int a, int b) {
        // The -1 check comes first because a plain max would pick the finite side. For example,
        // farther(5, -1) is -1, not 5.
        return (a == -1 || b == -1) ? -1 : Math.max(a, b);
    }

    /** Straight-line distance for the given offsets. */
    public static double distance(long dx, long dy, long dz) {
        // Each offset is widened to double before squaring, so large offsets cannot overflow as a
        // long product would.
        return Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
    }

    /** Whole blocks for that distance, rounded up. */
    public static long blocksAway(long dx, long dy, long dz) {
        // Offsets (1, 1, 0) give about 1.414, which rounds up to 2 blocks.
        return (long) Math.ceil(distance(dx, dy, dz));
    }

    /**
     * Is a block within a screen's reach?  Never in another dimension; always with
     * reach -1; otherwise within the straight-line distance.
     */
    public static boolean within(int reach, boolean sameDimension, long dx, long dy, long dz) {
        // A different dimension fails before the reach is even looked at, so an unlimited reach
        // still cannot cross dimensions.
        if (!sameDimension) {
            return false;
        }
        if (reach == -1) {
            return true;
        }
        // Any negative reach other than -1 never reaches. The distance is compared unrounded, so
        // offsets (3, 4, 0) are within reach 5, while (3, 4, 1), at about 5.10, are not.
        return reach >= 0 && distance(dx, dy, dz) <= reach;
    }

    // ===== the readings ==========================================================

    public static final String OXYGEN = "oxygen", CO2 = "co2", SEALED = "sealed",
            PRESSURIZED = "pressurized", VOLUME = "volume",
            ENERGY = "energy", FLUID = "fluid", ITEMS = "items", SLOTS = "slots",
            SIGNAL = "signal", POWERED = "powered",
            SE = "se", ISE = "ise", PROGRESS = "progress",
            WORKING = "working",
            EVERYTHING = "all";
    public static final String ATOMS = "atoms", SPACE = "space", QI_GROUND = "qi_ground",
            CREATURES = "creatures", MONSTERS = "monsters", ANIMALS = "animals",
            BEASTS = "beasts",
            TRIPPED = "tripped", TRIPS = "trips",
            TRACK_DISTANCE = "track_distance", TRACK_HEALTH = "track_health",
            TRACK_SEEN = "track_seen",
            SOUNDS = "sounds", SOUND_DISTANCE = "sound_distance", SOUND_BEARING = "sound_bearing",
            WATER_DEPTH = "water_depth",
            SWIMMERS = "swimmers",
            SUN_VERTICAL = "sun_vertical", SUN_HORIZONTAL = "sun_horizontal",
            SUNLIGHT = "sunlight", DAYTIME = "daytime", SOLAR_POWER = "solar_power",
            LEAK = "leak";

    /** Every fixed reading a screen may report. */
    public static final List<String> READINGS = List.of(OXYGEN, CO2, SEALED, PRESSURIZED, VOLUME,
            QI_GROUND, CREATURES, MONSTERS, ANIMALS, BEASTS, TRIPPED, TRIPS, TRACK_DISTANCE,
            TRACK_HEALTH, TRACK_SEEN, SOUNDS, SOUND_DISTANCE, SOUND_BEARING, WATER_DEPTH, SWIMMERS,
            SUN_VERTICAL, SUN_HORIZONTAL, SUNLIGHT, DAYTIME, SOLAR_POWER, LEAK, EVERYTHING, SE, ISE,
            PROGRESS, ATOMS, SPACE, ENERGY, FLUID, ITEMS, SLOTS, WORKING, SIGNAL, POWERED);

    /** Readings that count things. */
    public static boolean counts(String reading) {
        // shows uses this, along with yes/no, volume and the unbounded readings, to keep count
        // readings off percent and bar faces.
        return CREATURES.equals(reading) || MONSTERS.equals(reading)
                || ANIMALS.equals(reading) || BEASTS.equals(reading)
                || TRIPS.equals(reading) || SOUNDS.equals(reading)
                || SWIMMERS.equals(reading);
    }

    /** Readings with no upper limit, which a percent or bar face cannot show. */
    public static boolean unbounded(String reading) {
        // shows uses this to refuse these readings on percent and bar faces, because they have no
        // capacity to divide by.
        return TRACK_DISTANCE.equals(reading) || SOUND_DISTANCE.equals(reading)
                || SOUND_BEARING.equals(reading) || WATER_DEPTH.equals(reading)
                || LEAK.equals(reading) || SUN_VERTICAL.equals(reading)
                || SUN_HORIZONTAL.equals(reading);
    }

    /** The readings that describe the room itself. */
    public static final List<String> ROOM_READINGS =
            List.of(OXYGEN, CO2, SEALED, PRESSURIZED, VOLUME);

    /** The redstone readings. */
    public static final List<String> REDSTONE_READINGS = List.of(SIGNAL, POWERED);

    /**
     * Prefix that makes a gas id into a reading string; isGas requires at least one character
     * after it.
     */
    public static final String GAS_MARK = "gas:";

    public static final String GAS_ABSENT = "absent";

    /** The unit every reading reports in. */
    public static final String UNIT_PERCENT = "percent", UNIT_BLOCKS = "blocks",
            UNIT_FE = "fe", UNIT_MB = "mb", UNIT_ITEMS = "items", UNIT_SLOTS = "slots",
            UNIT_SIGNAL = "signal", UNIT_SE = "se", UNIT_ISE = "ise", UNIT_TICKS = "ticks",
            UNIT_QI = "qi", UNIT_ATOMS = "atoms", UNIT_BYTES = "bytes",
            UNIT_SHARE = "share", UNIT_CREATURES = "creatures", UNIT_TIMES = "times",
            UNIT_HEALTH = "health", UNIT_SOUNDS = "sounds", UNIT_DEGREES = "degrees",
            UNIT_NONE = "none";

    /**
     * A null id gives the bare mark, which isGas rejects, so the result is not a known reading.
     */
    public static String gasReading(String gasId) {
        return GAS_MARK + (gasId == null ? "" : gasId);
    }

    public static boolean isGas(String reading) {
        // A bare "gas:" is not a gas reading; "gas:x" is.
        return reading != null && reading.startsWith(GAS_MARK)
                && reading.length() > GAS_MARK.length();
    }

    /** The gas id a reading wears (empty if it is not a gas reading). */
    public static String gasOf(String reading) {
        return isGas(reading) ? reading.substring(GAS_MARK.length()) : "";
    }

    /** One reading per gas, in the order {@link OxygenRules#byName} gives. */
    public static List<String> gasReadings(java.util.Collection<String> gases) {
        // Ordering is left to OxygenRules.byName; each id is then prefixed, and Stream.toList
        // returns an unmodifiable list.
        return OxygenRules.byName(gases).stream().map(ScreenRules::gasReading).toList();
    }

    /**
     * The flag readings: shows keeps them off percent and bar faces, and unit gives them no unit
     * through its default branch.
     */
    public static boolean yesNo(String reading) {
        return SEALED.equals(reading) || PRESSURIZED.equals(reading)
                || POWERED.equals(reading) || WORKING.equals(reading)
                || TRIPPED.equals(reading) || TRACK_SEEN.equals(reading)
                || DAYTIME.equals(reading);
    }

    /** Any reading this mod defines: a fixed reading or a gas reading. */
    public static boolean known(String reading) {
        // Only tests membership; a particular face may still refuse a known reading in shows.
        return reading != null && (READINGS.contains(reading) || isGas(reading));
    }

    /** The closed unit list. */
    public static final List<String> UNITS = List.of(UNIT_PERCENT, UNIT_BLOCKS, UNIT_FE,
            UNIT_MB, UNIT_ITEMS, UNIT_SLOTS, UNIT_SIGNAL, UNIT_SE, UNIT_ISE, UNIT_TICKS,
            UNIT_QI, UNIT_ATOMS, UNIT_BYTES, UNIT_SHARE, UNIT_CREATURES, UNIT_TIMES,
            UNIT_HEALTH, UNIT_SOUNDS, UNIT_DEGREES, UNIT_NONE);

    /** The unit a reading reports in; a gas reads share, anything else unknown reads none. */
    public static String unit(String reading) {
        if (reading == null) {
            return UNIT_NONE;
        }
        // Gas readings are checked before the switch because their strings vary per gas and cannot
        // be case labels.
        if (isGas(reading)) {
            return UNIT_SHARE;
        }
        return switch (reading) {
            case OXYGEN, CO2 -> UNIT_PERCENT;
            case VOLUME, TRACK_DISTANCE, SOUND_DISTANCE, WATER_DEPTH, LEAK -> UNIT_BLOCKS;
            case ENERGY, SOLAR_POWER -> UNIT_FE;
            case FLUID -> UNIT_MB;
            case ITEMS -> UNIT_ITEMS;
            case SLOTS -> UNIT_SLOTS;
            case SIGNAL -> UNIT_SIGNAL;
            case SE -> UNIT_SE;
            case ISE -> UNIT_ISE;
            case PROGRESS -> UNIT_TICKS;
            case QI_GROUND -> UNIT_QI;
            case ATOMS, SPACE -> UNIT_BYTES;
            case CREATURES, MONSTERS, ANIMALS, BEASTS, SWIMMERS -> UNIT_CREATURES;
            case TRIPS -> UNIT_TIMES;
            case TRACK_HEALTH -> UNIT_HEALTH;
            case SOUNDS -> UNIT_SOUNDS;
            case SOUND_BEARING, SUN_VERTICAL, SUN_HORIZONTAL -> UNIT_DEGREES;
            // SUNLIGHT, EVERYTHING and every flag reading land here too, along with unknown
            // strings.
            default -> UNIT_NONE;     // flags carry no unit
        };
    }

    /**
     * Decides in this order: unknown readings are refused; gas readings depend only on the face;
     * the match-all reading goes to split faces; the inventory face takes only items and slots;
     * percent and bar faces take only bounded values. LED, number, graph, text and unknown kinds
     * accept any known reading. For example, shows(BAR, VOLUME) is false, shows(NUMBER, VOLUME) is
     * true, and shows(INVENTORY, "gas:x") is false.
     */
    public static boolean shows(String kind, String reading) {
        if (!known(reading)) {
            return false;
        }
        if (isGas(reading)) {
            return showsGas(kind);
        }
        // The match-all reading belongs to the split faces only.
        if (EVERYTHING.equals(reading)) {
            return splits(kind);
        }
        // Checked before the percent/bar rule, since this face refuses everything except its two
        // readings whatever their bounds.
        if (INVENTORY.equals(kind)) {
            return ITEMS.equals(reading) || SLOTS.equals(reading);
        }
        if (PERCENT.equals(kind) || BAR.equals(kind)) {
            // A percent or bar face needs a bounded value: no yes/no, volume, counts
            // or unbounded readings.
            return !yesNo(reading) && !VOLUME.equals(reading) && !counts(reading)
                    && !unbounded(reading);
        }
        return true;
    }

    /** The faces that may show a gas reading: number, bar, percent and text. */
    public static boolean showsGas(String kind) {
        return NUMBER.equals(kind) || BAR.equals(kind) || PERCENT.equals(kind)
                || TEXT.equals(kind);
    }

    /** The faces that may show the match-all reading. */
    public static boolean splits(String kind) {
        return BAR.equals(kind) || PERCENT.equals(kind) || NUMBER.equals(kind);
    }

    /** The offered readings this kind of screen can show. */
    public static List<String> offeredFor(String kind, List<String> offered) {
        // A null offer gives an empty list instead of failing. Otherwise the offer's order is kept
        // and the result is unmodifiable.
        if (offered == null) {
            return List.of();
        }
        return offered.stream().filter(reading -> shows(kind, reading)).toList();
    }

    /**
     * The reading after the current one in the offer, wrapping at the end; an unknown
     * current reading goes to the first, and an empty offer keeps the current one.
     */
    public static String nextReading(List<String> offered, String current) {
        // With an empty offer the current reading comes back unchanged, even when it is null.
        if (offered == null || offered.isEmpty()) {
            return current;
        }
        int at = offered.indexOf(current);
        // indexOf gives -1 for an unknown or null reading, which maps to index 0; a found reading
        // steps on by one, and the modulo wraps the last back to the first. With [a, b, c]: c
        // gives a, b gives c, z gives a.
        return offered.get((at < 0 ? 0 : at + 1) % offered.size());
    }

    /**
     * The reading a screen holds once its offer is known: the selection while the offer
     * carries it, a gas selection while the offer carries oxygen, otherwise the offer's
     * first reading.  An empty offer keeps the selection.
     */
    public static String chosen(List<String> offered, String selection) {
        if (offered == null || offered.isEmpty()) {
            return selection;
        }
        // An exact match always wins, including a gas reading the offer lists itself.
        if (offered.contains(selection)) {
            return selection;
        }
        // A missing gas selection survives only when oxygen is offered; anything else falls back
        // to the first entry. With [oxygen, co2], "gas:x" is kept but "volume" becomes oxygen.
        return isGas(selection) && offered.contains(OXYGEN) ? selection : offered.get(0);
    }

    // ===== machine bars and percentages ==========================================

    /** Which reading each of a machine's two bars shows ("" = none). */
    public static final Map<String, List<String>> MACHINE_BARS = Map.ofEntries(
            Map.entry("unwinder", List.of(SE, "")),
            Map.entry("condenser", List.of("", SE)),
            Map.entry("spirit_vein_engine", List.of(SE, "")),
            Map.entry("void_gatherer", List.of(SE, "")),
            Map.entry("celestial_focus", List.of(ISE, "")),
            Map.entry("heavenly_condenser", List.of(ISE, "")),
            Map.entry("heavenly_teleporter", List.of(ISE, "")),
            Map.entry("star_forge", List.of(ISE, "")),
            Map.entry("spirit_grinder", List.of("", PROGRESS)),
            Map.entry("electric_spirit_furnace", List.of("", PROGRESS)),
            Map.entry("coal_generator", List.of(PROGRESS, "")),
            Map.entry("deatomizer", List.of("", PROGRESS)),
            Map.entry("reatomizer", List.of("", PROGRESS)),
            Map.entry("overseer", List.of("", SE)));

    /**
     * percent returns this when there is no positive capacity; holds then falls back to comparing
     * the raw value.
     */
    public static final int NO_PERCENT = -1;
    /**
     * The top percentage, also the ceiling for mark and the full-width case in barFill.
     */
    public static final int FULL = 100;

    /**
     * Condition codes, which double as indexes into CONDITION_WORDS; nextCondition cycles them by
     * adding one, so their order matters.
     */
    public static final int YES = 0, ABOVE = 1, BELOW = 2, EQUAL = 3;

    /** The bar index a machine shows a reading on, or -1. */
    public static int machineBar(String machine, String reading) {
        // Unknown or null machines have no bar list. An empty reading is refused before indexOf so
        // that it never matches the "" entries marking an absent bar.
        List<String> bars = machine == null ? null : MACHINE_BARS.get(machine);
        if (bars != null && reading != null && !reading.isEmpty()) {
            // Gives 0 or 1, or -1 when the machine has bars but neither shows this reading.
            return bars.indexOf(reading);
        }
        return -1;
    }

    /**
     * The percentage of a capacity: {@link #NO_PERCENT} without a capacity, 0 when empty,
     * {@link #FULL} when full, and 1..99 in between.
     */
    public static int percent(long value, long capacity) {
        // Empty and full are decided exactly before any division. The value in between is clamped
        // to 1..99, so a tiny fill never reads 0 and a nearly full one never reads 100.
        if (capacity <= 0L) {
            return NO_PERCENT;
        }
        if (value <= 0L) {
            return 0;
        }
        if (value >= capacity) {
            return FULL;
        }
        // For example, 1 of 1000 gives 0 from share, raised to 1; 999 of 1000 gives 99; 5 of 0
        // returned NO_PERCENT above.
        return (int) Math.max(1L, Math.min(99L, share(value, 100L, capacity)));
    }

    /** value * parts / whole, without overflowing. */
    static long share(long value, long parts, long whole) {
        // A non-positive whole gives 0 instead of dividing by zero.
        if (whole <= 0L) {
            return 0L;
        }
        // The product stays in long when value times parts cannot pass Long.MAX_VALUE; parts is
        // floored at 1 only to keep that division defined. Otherwise BigInteger computes the exact
        // product and floor quotient. Callers here pass a value below the whole, so the quotient
        // is below parts and fits in a long.
        if (value <= Long.MAX_VALUE / Math.max(1L, parts)) {
            return value * parts / whole;
        }
        return BigInteger.valueOf(value).multiply(BigInteger.valueOf(parts))
                .divide(BigInteger.valueOf(whole)).longValue();
    }

    // ===== the LED conditions ====================================================

    public static final List<String> CONDITION_WORDS = List.of("yes", "above", "below", "equal");

    /**
     * Compare the raw figure or the percentage of capacity; the codes also index BY_WORDS.
     */
    public static final int BY_FIGURE = 0, BY_PERCENT = 1;
    /**
     * Words for the BY_ codes, in code order.
     */
    public static final List<String> BY_WORDS = List.of("figure", "percent");

    /**
     * LED codes, which index LED_WORDS in the same order.
     */
    public static final int LED_BLUE = 0, LED_GREEN = 1, LED_RED = 2;

    public static int condition(int condition) {
        // Any code outside 0..3 reads as YES.
        return condition >= YES && condition <= EQUAL ? condition : YES;
    }

    public static int nextCondition(int condition) {
        // Normalises first, so an odd code such as 7 counts as YES and steps to ABOVE; EQUAL wraps
        // back to YES.
        return (condition(condition) + 1) % CONDITION_WORDS.size();
    }

    public static int by(int by) {
        // Every code other than BY_PERCENT counts as by figure.
        return by == BY_PERCENT ? BY_PERCENT : BY_FIGURE;
    }

    public static int nextBy(int by) {
        return by(by) == BY_FIGURE ? BY_PERCENT : BY_FIGURE;
    }

    /**
     * Does a value meet the condition?  "Yes" holds for any positive value; otherwise the
     * value (or its percentage, when compared by percent and a capacity is known) is
     * compared with the figure.
     */
    public static boolean holds(int condition, int by, long figure, long value, long capacity) {
        // YES ignores the mode, figure and capacity. For the other conditions, comparing by
        // percent uses the percentage only when a capacity exists. For example, ABOVE by percent
        // with figure 50 and value 600 of 1000 gives 60 > 50, so it holds; with capacity 0 it
        // compares 600 > 50.
        int c = condition(condition);
        if (c == YES) {
            return value > 0L;
        }
        long compared = value;
        if (by(by) == BY_PERCENT) {
            int p = percent(value, capacity);
            if (p != NO_PERCENT) {
                compared = p;
            }
        }
        return switch (c) {
            case ABOVE -> compared > figure;
            case BELOW -> compared < figure;
            // Only EQUAL can reach this branch, because YES returned earlier.
            default -> compared == figure;
        };
    }

    public static final List<String> LED_WORDS = List.of("blue", "green", "red");

    /**
     * Colour ints returned by ledColour and barGlow.
     */
    public static final int GREEN_GLOW = -12788626;
    public static final int RED_GLOW = -1685956;
    public static final int BLUE_GLOW = -12808976;
    public static final int AMBER_GLOW = -1002456;

    /**
     * Starting low and high percentage marks for a bar face; stepMark moves a mark by MARK_STEP.
     */
    public static final int DEFAULT_LOW_MARK = 20;
    public static final int DEFAULT_HIGH_MARK = 80;
    public static final int MARK_STEP = 10;

    /**
     * Codes returned by barColour and turned into glows by barGlow.
     */
    public static final int BAR_RED = 0, BAR_AMBER = 1, BAR_GREEN = 2;

    /**
     * Eighteen decimal digits are at most 999,999,999,999,999,999, which always fits in a long, so
     * typedFigure's accumulation cannot overflow.
     */
    private static final int MOST_DIGITS = 18;

    // ===== statuses ==============================================================

    public static final int READING = 0, UNLINKED = 1, GONE = 2, FAR = 3, NO_ROOM = 4,
            NOTHING = 5, OFFLINE = 6, OPEN_AIR = 7, OFF = 8, NO_LEAK = 9;

    /** The LED colour: blue while not reading, green when the condition holds, else red. */
    public static int led(boolean reading, boolean holds) {
        // Blue means not reading at all, whatever the condition says.
        if (!reading) {
            return LED_BLUE;
        }
        return holds ? LED_GREEN : LED_RED;
    }

    /** Full redstone signal on green, none otherwise. */
    public static int ledSignal(int led) {
        // Only green emits a signal, at 15, the strongest redstone level; every other code gives
        // 0.
        return led == LED_GREEN ? 15 : 0;
    }

    public static int ledColour(int led) {
        // Any code other than green or red, including out-of-range ones, draws blue.
        return switch (led) {
            case LED_GREEN -> GREEN_GLOW;
            case LED_RED -> RED_GLOW;
            default -> BLUE_GLOW;
        };
    }

    /** A bar mark clamped to 0..100. */
    public static int mark(int mark) {
        return Math.max(0, Math.min(FULL, mark));
    }

    /** The high mark, never below the low mark. */
    public static int highMark(int low, int high) {
        // Both marks are clamped first. Low 70 with high 40 gives 70, so the amber band closes and
        // anything from 70 up is green.
        return Math.max(mark(low), mark(high));
    }

    public static int stepMark(int mark, boolean up) {
        // Steps by MARK_STEP and clamps, so 95 stepped up gives 100 and 5 stepped down gives 0.
        return mark(mark + (up ? MARK_STEP : -MARK_STEP));
    }

    /** Green at or above the high mark, red below the low mark, amber between. */
    public static int barColour(int percent, int low, int high) {
        // The low mark is clamped and the high mark raised to at least the low one, so marks
        // passed in either order still give a usable band. With 20/80, 80 is green, 19 is red and
        // 20..79 is amber. When low equals high nothing is amber, and NO_PERCENT (-1) is below
        // every mark, so it reads red.
        int lo = mark(low);
        int hi = highMark(lo, high);
        if (percent >= hi) {
            return BAR_GREEN;
        }
        if (percent < lo) {
            return BAR_RED;
        }
        return BAR_AMBER;
    }

    public static int barGlow(int colour) {
        // Unknown codes glow amber.
        return switch (colour) {
            case BAR_RED -> RED_GLOW;
            case BAR_GREEN -> GREEN_GLOW;
            default -> AMBER_GLOW;
        };
    }

    /** How much of a bar's width to fill; any positive percentage fills at least one unit. */
    public static int barFill(int percent, int width) {
        // A non-positive width or percentage, including NO_PERCENT, fills nothing, and 100 or more
        // fills exactly the width. Otherwise the fill rounds down but never below 1: width 84 at
        // 1% divides to 0 and is raised to 1, and at 50% it gives 42.
        if (width > 0 && percent > 0) {
            if (percent >= FULL) {
                return width;
            }
            return Math.max(1, width * percent / 100);
        }
        return 0;
    }

    /** A figure with grouping separators. */
    public static String figure(long value) {
        // Locale.ROOT fixes the grouping character to a comma whatever the player's locale, so
        // 1234567 becomes "1,234,567", which typedFigure reads back.
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * The figure a player typed: separators (, space _ % ') are skipped, and reading stops
     * at the first other character or after {@link #MOST_DIGITS} digits.
     */
    public static long typedFigure(String typed) {
        // Null gives 0, like an empty string.
        if (typed == null) {
            return 0L;
        }
        long value = 0L;
        int digits = 0;
        for (int i = 0; i < typed.length(); i++) {
            char c = typed.charAt(i);
            // Separators are skipped wherever they appear, so "1,000" and "1 000 %" both give
            // 1000.
            if (c != ',' && c != ' ' && c != '_' && c != '%' && c != '\'') {
                // The first character that is neither a separator nor a digit ends the read, so a
                // leading minus gives 0 and "1,5k0" gives 15. After 18 digits the rest is ignored.
                if (c < '0' || c > '9' || digits >= MOST_DIGITS) {
                    return value;
                }
                value = value * 10L + (c - '0');
                digits++;
            }
        }
        return value;
    }

    /**
     * Indexed by the status codes, which status uses to judge which codes exist.
     */
    public static final List<String> STATUS_WORDS = List.of("reading", "unlinked", "gone", "far",
            "no_room", "nothing", "offline", "open_air", "off", "no_leak");

    /** The leak place meaning "no leak". */
    public static final long NO_LEAK_PLACE = Long.MIN_VALUE;

    /**
     * Ticks in one second; unpaidAfter adds this many for each unpaid second.
     */
    public static final int SECOND_TICKS = 20;
    public static final int POWER_SECONDS = 10;

    // ===== the leak ==============================================================

    public static String leakWord(long leak) {
        // Written as a plain decimal so that leakOf can read it back with Long.parseLong.
        return Long.toString(leak);
    }

    /** The leak place a word holds, or {@link #NO_LEAK_PLACE} if it holds none. */
    public static long leakOf(String word) {
        // Null, empty and non-numeric words all give NO_LEAK_PLACE.
        if (word != null && !word.isEmpty()) {
            try {
                return Long.parseLong(word);
            } catch (NumberFormatException notOne) {
                return NO_LEAK_PLACE;
            }
        }
        return NO_LEAK_PLACE;
    }

    /**
     * Unpacking the place is left entirely to GaugeRules; these three only forward to it.
     */
    public static int leakX(long leak) {
        return GaugeRules.x(leak);
    }

    public static int leakY(long leak) {
        return GaugeRules.y(leak);
    }

    public static int leakZ(long leak) {
        return GaugeRules.z(leak);
    }

    /** Rounded distance from a point to the centre of the leak block. */
    public static long leakDistance(double fromX, double fromY, double fromZ, long leak) {
        // Adding 0.5 aims at the block's centre. A leak at (0, 0, 0) seen from (0.5, 0.5, 3.5)
        // gives dx 0, dy 0, dz -3, so the distance is 3.
        double dx = GaugeRules.x(leak) + 0.5 - fromX;
        double dy = GaugeRules.y(leak) + 0.5 - fromY;
        double dz = GaugeRules.z(leak) + 0.5 - fromZ;
        return Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    // ===== power =================================================================

    public static volatile boolean powerNeeded = true;

    /**
     * lit keeps a screen on through this many unpaid ticks.
     */
    public static final int ONLINE_MEMORY_TICKS = 40;
    /**
     * Ceiling that unpaidAfter saturates at instead of wrapping.
     */
    public static final int NEVER_PAID = Integer.MAX_VALUE;
    /**
     * Most entries pushed keeps.
     */
    public static final int HISTORY = 60;
    /**
     * Stacks per block of wall that heldShown counts, capped overall by MOST_HELD.
     */
    public static final int MOST_STACKS = 8;
    public static final int STACK_COLUMNS = 4;
    public static final int MOST_HELD = 100;
    /**
     * Largest side of a rectangle that join builds.
     */
    public static final int MOST_JOINED = 10;
    public static final int MOST_WALL = 400;
    /**
     * Units per block and per frame edge, used by faceUnits.
     */
    public static final int BLOCK_UNITS = 96;
    public static final int FRAME_UNITS = 6;

    /**
     * Store names listed in STORES and mapped to fills and units by storeFill and storeUnit.
     */
    public static final String STORE_ENERGY = "energy", STORE_SE = "se", STORE_ISE = "ise",
            STORE_PROGRESS = "progress", STORE_QI = "qi", STORE_FLUID = "fluid",
            STORE_SLOT = "slot", STORE_ITEMS = "items";

    public static boolean powered(boolean needed, long stored, long secondDraw) {
        // A negative draw counts as zero. When power is not needed the store does not matter.
        return !needed || stored >= Math.max(0L, secondDraw);
    }

    /** What is left after paying one second's draw, if power is needed and it can be paid. */
    public static long afterSecond(boolean needed, long stored, long secondDraw) {
        // A negative store is read as 0. The check uses the raw draw but subtracts the floored
        // one, so a negative draw passes and takes nothing. Stored 100 with draw 30 leaves 70;
        // stored 20 with draw 30 stays 20.
        long held = Math.max(0L, stored);
        if (needed && held >= secondDraw) {
            return held - Math.max(0L, secondDraw);
        }
        return held;
    }

    /** Ticks gone unpaid after one more second, capped at {@link #NEVER_PAID}. */
    public static int unpaidAfter(boolean paid, int unpaidTicks) {
        // Any payment resets the count. Otherwise one second of ticks is added in long, starting
        // from 0 for a negative count, and the total is capped, so it saturates rather than going
        // negative.
        if (paid) {
            return 0;
        }
        long more = Math.max(0, unpaidTicks) + (long) SECOND_TICKS;
        return (int) Math.min(NEVER_PAID, more);
    }

    /** A screen stays lit for {@link #ONLINE_MEMORY_TICKS} after its last payment. */
    public static boolean lit(boolean needed, boolean paid, int unpaidTicks) {
        // With power needed and unpaid, a screen stays lit at 20 and 40 unpaid ticks but goes dark
        // at 60, which is the third unpaid second as unpaidAfter counts them.
        return !needed || paid || Math.max(0, unpaidTicks) <= ONLINE_MEMORY_TICKS;
    }

    public static long afterShortSecond(boolean needed, boolean lit, long stored) {
        // With power needed and the screen lit, the store goes to 0; otherwise it is kept, floored
        // at 0.
        return needed && lit ? 0L : Math.max(0L, stored);
    }

    /** Energy taken from an offer: no more than the room left. */
    public static long feTaken(long stored, long capacity, long offered) {
        // The room left is capacity minus store, each floored at 0, and the amount taken is the
        // smaller of offer and room, never negative. Stored 900 of 1000 with 250 offered takes
        // 100; a store above capacity takes 0.
        return Math.max(0L, Math.min(Math.max(0L, offered),
                Math.max(0L, capacity) - Math.max(0L, stored)));
    }

    /**
     * Fuel units taken from an offer: as many as fit, or one when none fit but the store
     * cannot pay a second's draw.
     */
    public static long unitsTaken(long stored, long capacity, long secondDraw, long worth, long offered) {
        // Only whole units are taken, and fit rounds down. The one-unit exception lets a store
        // short of a second's draw take a unit even when it overfills. For example, capacity 1000,
        // stored 950, worth 100 and draw 960 give fit 0, but 950 < 960, so one unit is taken and
        // the store can pass capacity.
        if (offered > 0L && worth > 0L) {
            long held = Math.max(0L, stored);
            long fit = Math.max(0L, capacity - held) / worth;
            if (fit <= 0L && held < secondDraw) {
                fit = 1L;
            }
            return Math.min(offered, fit);
        }
        return 0L;
    }

    /** The store after adding units of the given worth, saturating at Long.MAX_VALUE. */
    public static long withUnits(long stored, long units, long worth) {
        // product saturates at Long.MAX_VALUE. Adding two non-negative values goes negative only
        // on overflow, and that case saturates as well.
        long sum = Math.max(0L, stored) + product(Math.max(0L, units), Math.max(0L, worth));
        return sum < 0L ? Long.MAX_VALUE : sum;
    }

    private static long product(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

    /** A known status, or {@link #UNLINKED}. */
    public static int status(int status) {
        // Codes outside STATUS_WORDS read as UNLINKED, so offline and switchedOff are false for
        // them.
        return status >= 0 && status < STATUS_WORDS.size() ? status : UNLINKED;
    }

    public static boolean offline(int status) {
        return status(status) == OFFLINE;
    }

    public static boolean switchedOff(int status) {
        return status(status) == OFF;
    }

    // ===== the history graph =====================================================

    /** The history with a value appended, keeping at most {@link #HISTORY} entries. */
    public static long[] pushed(long[] history, long value) {
        // Builds a new array and never changes the input. It keeps the newest HISTORY - 1 old
        // entries and appends the value floored at 0. Sixty entries in gives sixty out with the
        // oldest dropped; three in gives four; null starts over with one.
        long[] old = history == null ? new long[0] : history;
        int keep = Math.min(old.length, HISTORY - 1);
        long[] out = new long[keep + 1];
        System.arraycopy(old, old.length - keep, out, 0, keep);
        out[keep] = Math.max(0L, value);
        return out;
    }

    /** The graph's top: the capacity when known, otherwise the highest value (at least 1). */
    public static long graphTop(long[] history, long capacity) {
        // A known capacity wins even when history exceeds it, and graphHeight then shows those
        // entries at full height. Without a capacity the top is the history's maximum, kept at 1
        // or more so it can be divided by.
        if (capacity > 0L) {
            return capacity;
        }
        long top = 0L;
        if (history != null) {
            for (long v : history) {
                top = Math.max(top, v);
            }
        }
        return Math.max(1L, top);
    }

    public static int graphHeight(long value, long top, int height) {
        // Non-positive inputs draw nothing. Value 30 with top 120 and height 80 gives 30 * 80 /
        // 120 = 20 through share.
        if (height > 0 && value > 0L && top > 0L) {
            if (value >= top) {
                return height;
            }
            return (int) Math.max(0L, Math.min(height, share(value, height, top)));
        }
        return 0;
    }

    // ===== the inventory face and joined walls ===================================

    public static int heldShown(int width, int height) {
        // Computed in long and capped: a 3 by 4 wall gives 96, and a 4 by 4 wall gives 128, which
        // is capped to 100. Sizes below 1 count as 1.
        long cells = (long) MOST_STACKS * Math.max(1, width) * Math.max(1, height);
        return (int) Math.min(MOST_HELD, cells);
    }

    /**
     * Four columns times two rows per block gives the eight cells per block that heldShown counts.
     */
    public static int stackColumns(int width) {
        return STACK_COLUMNS * Math.max(1, width);
    }

    public static int stackRows(int height) {
        return 2 * Math.max(1, height);
    }

    /**
     * Grid position on a wall, as used by join.
     */
    public record Cell(int u, int v) {}

    /**
     * Covers u to u + width - 1 and v to v + height - 1; holds treats both upper ends as
     * exclusive.
     */
    public record Rect(int u, int v, int width, int height) {
        public int area() {
            return width * height;
        }

        public boolean holds(int cu, int cv) {
            return cu >= u && cu < u + width && cv >= v && cv < v + height;
        }
    }

    /**
     * Covers the cells with rectangles of at most {@link #MOST_JOINED} by
     * {@link #MOST_JOINED}, greedily taking the largest remaining rectangle each time.
     */
    public static List<Rect> join(Collection<Cell> cells) {
        // Null or empty input gives an empty list.
        if (cells != null && !cells.isEmpty()) {
            // Cells are shifted by the bounding box's minimum, so the grid starts at 0 and spans
            // the whole box, filled only where cells exist.
            int minU = Integer.MAX_VALUE;
            int minV = Integer.MAX_VALUE;
            int maxU = Integer.MIN_VALUE;
            int maxV = Integer.MIN_VALUE;
            for (Cell c : cells) {
                minU = Math.min(minU, c.u());
                minV = Math.min(minV, c.v());
                maxU = Math.max(maxU, c.u());
                maxV = Math.max(maxV, c.v());
            }
            int w = maxU - minU + 1;
            int h = maxV - minV + 1;
            boolean[][] grid = new boolean[h][w];
            // Counts distinct cells only; duplicate cells in the collection are marked once.
            int left = 0;
            for (Cell c : cells) {
                if (!grid[c.v() - minV][c.u() - minU]) {
                    grid[c.v() - minV][c.u() - minU] = true;
                    left++;
                }
            }
            List<Rect> out = new ArrayList<>();
            int[][] run = new int[h][w];
            // Each pass rebuilds the runs from the current grid, picks one rectangle and clears
            // it. While any cell is left, some filled cell has a run of at least 1, so each pass
            // removes at least one cell and the loop ends with every cell covered exactly once.
            while (left > 0) {
                // run[v][u]: filled cells from (u, v) to the right, capped.
                for (int v = 0; v < h; v++) {
                    for (int u = w - 1; u >= 0; u--) {
                        // Filled right to left so that each entry can extend the one to its right.
                        run[v][u] = grid[v][u]
                                ? Math.min(MOST_JOINED, 1 + (u + 1 < w ? run[v][u + 1] : 0)) : 0;
                    }
                }
                int bestU = -1;
                int bestV = -1;
                int bestW = 0;
                int bestH = 0;
                for (int v = 0; v < h; v++) {
                    for (int u = 0; u < w; u++) {
                        if (grid[v][u]) {
                            int widest = MOST_JOINED;
                            // Grows downward from each filled top-left cell; the width is the
                            // narrowest run so far, which keeps every rectangle fully filled. For
                            // a 3 by 2 block, height 1 gives area 3 and height 2 gives area 6, so
                            // the block becomes one rectangle.
                            for (int tall = 1; tall <= MOST_JOINED && v + tall - 1 < h; tall++) {
                                widest = Math.min(widest, run[v + tall - 1][u]);
                                if (widest <= 0) {
                                    break;
                                }
                                // A strict comparison keeps the first best rectangle found,
                                // scanning rows then columns, when areas tie.
                                if (widest * tall > bestW * bestH) {
                                    bestU = u;
                                    bestV = v;
                                    bestW = widest;
                                    bestH = tall;
                                }
                            }
                        }
                    }
                }
                for (int dv = 0; dv < bestH; dv++) {
                    for (int du = 0; du < bestW; du++) {
                        grid[bestV + dv][bestU + du] = false;
                    }
                }
                left -= bestW * bestH;
                // Shifted back into the caller's coordinates.
                out.add(new Rect(bestU + minU, bestV + minV, bestW, bestH));
            }
            // Returned as an unmodifiable copy.
            return List.copyOf(out);
        }
        return List.of();
    }

    /** The rectangle holding a cell, or null. */
    public static Rect rectOf(List<Rect> rects, int u, int v) {
        // Returns the first match in list order; rectangles from join do not overlap, so at most
        // one of them holds a cell.
        if (rects == null) {
            return null;
        }
        for (Rect r : rects) {
            if (r.holds(u, v)) {
                return r;
            }
        }
        return null;
    }

    /** The face size in units for a span of blocks, less the frame on both sides. */
    public static int faceUnits(int blocks) {
        // One block gives 96 - 12 = 84 units and three blocks give 276; spans below 1 count as 1.
        return Math.max(1, blocks) * BLOCK_UNITS - 2 * FRAME_UNITS;
    }

    // ===== the store face ========================================================

    public static final List<String> STORES = List.of(STORE_SE, STORE_ISE, STORE_PROGRESS,
            STORE_ENERGY, STORE_QI, STORE_FLUID, STORE_SLOT, STORE_ITEMS);

    /**
     * Limits on the store face; slotBySlot, perPage and page use MOST_SLOT_STORES, MOST_BARS,
     * BAR_ROW and PAGE_TICKS.
     */
    public static final int MOST_STORES = 20;
    public static final int MOST_SLOT_STORES = 10;
    public static final int MOST_BARS = 10;
    public static final int BAR_ROW = 20;
    public static final int TITLE_ROW = 20;
    public static final int PAGE_TICKS = 100;

    /**
     * Colour ints returned by storeFill.
     */
    public static final int ENERGY_FILL = -2072532;
    public static final int SE_FILL = -12793696;
    public static final int ISE_FILL = -2576320;
    public static final int PROGRESS_FILL = -6641484;
    public static final int QI_FILL = -7550721;
    public static final int FLUID_FILL = -12618012;
    public static final int ITEM_FILL = -3623796;

    /**
     * Text face limits, used by line, typedLines, filled and nextDye.
     */
    public static final int LABEL_MOST = 20;
    public static final int LINES = 4;
    public static final String READING_MARK = "#";
    public static final int DYES = 16;

    /**
     * Button codes checked by hasButton.
     */
    public static final int BUTTON_READING = 0, BUTTON_CONDITION = 1, BUTTON_BY = 2,
            BUTTON_LOW_DOWN = 3, BUTTON_LOW_UP = 4, BUTTON_HIGH_DOWN = 5, BUTTON_HIGH_UP = 6,
            BUTTON_COLOUR = 7, BUTTON_SWITCH = 8, BUTTON_SECRET = 9;
    public static final int BUTTONS = 10;

    public static boolean slotBySlot(int slots) {
        // True for 1 to 10 slots, and false for none.
        return slots > 0 && slots <= MOST_SLOT_STORES;
    }

    /** How many bars fit below the title, between 1 and {@link #MOST_BARS}. */
    public static int perPage(int faceHeight, int titleHeight) {
        // A face of 180 with a title of 20 fits 160 / 20 = 8 bars. A face too short still gets 1,
        // and a tall face gets at most 10.
        int fit = Math.max(0, faceHeight - Math.max(0, titleHeight)) / BAR_ROW;
        return Math.max(1, Math.min(MOST_BARS, fit));
    }

    public static int pages(int stores, int perPage) {
        // Ceiling division, with one empty page when there are no stores; 17 stores at 8 per page
        // give 3 pages.
        if (stores <= 0) {
            return 1;
        }
        int per = Math.max(1, perPage);
        return (stores + per - 1) / per;
    }

    /** The page shown at a game time, turning every {@link #PAGE_TICKS}. */
    public static int page(long gameTime, int pages) {
        if (pages <= 1) {
            return 0;
        }
        // Turns one page per 100 ticks and wraps: with 3 pages, ticks 0 to 99 show page 0, 100 to
        // 199 page 1, and 300 page 0 again. floorMod keeps the result in range for negative times.
        return (int) Math.floorMod(gameTime / PAGE_TICKS, (long) pages);
    }

    public static int firstOn(int page, int perPage) {
        // Negative pages and per-page counts are floored, so the index is never negative.
        return Math.max(0, page) * Math.max(1, perPage);
    }

    public static int shownOn(int stores, int perPage, int page) {
        int per = Math.max(1, perPage);
        // With 17 stores at 8 per page, page 2 starts at 16 and shows 1; a page past the end shows
        // 0.
        return Math.max(0, Math.min(per, stores - firstOn(page, per)));
    }

    public static int rowHeight(int faceHeight, int titleHeight, int shown) {
        // Splits the space under the title evenly over the rows shown, never below 1.
        return Math.max(1, (faceHeight - Math.max(0, titleHeight)) / Math.max(1, shown));
    }

    public static int storeFill(String store) {
        // Null, slot, items and unknown stores all share ITEM_FILL.
        if (store == null) {
            return ITEM_FILL;
        }
        return switch (store) {
            case STORE_ENERGY -> ENERGY_FILL;
            case STORE_SE -> SE_FILL;
            case STORE_ISE -> ISE_FILL;
            case STORE_PROGRESS -> PROGRESS_FILL;
            case STORE_QI -> QI_FILL;
            case STORE_FLUID -> FLUID_FILL;
            default -> ITEM_FILL;
        };
    }

    public static String storeUnit(String store) {
        // Both slot and items stores count in items; null and unknown stores have no unit.
        if (store == null) {
            return UNIT_NONE;
        }
        return switch (store) {
            case STORE_ENERGY -> UNIT_FE;
            case STORE_SE -> UNIT_SE;
            case STORE_ISE -> UNIT_ISE;
            case STORE_PROGRESS -> UNIT_TICKS;
            case STORE_QI -> UNIT_QI;
            case STORE_FLUID -> UNIT_MB;
            case STORE_SLOT, STORE_ITEMS -> UNIT_ITEMS;
            default -> UNIT_NONE;
        };
    }

    public static boolean windowHolds(boolean powered, boolean on, boolean linked, boolean loaded,
            boolean sameBlock, boolean within, int slots, boolean near) {
        // Every condition must hold, and a single false one closes the window.
        return powered && on && linked && loaded && sameBlock && within && slots > 0 && near;
    }

    // ===== the text face =========================================================

    /** A typed line on one row, cut to {@link #LABEL_MOST} characters. */
    public static String line(String typed) {
        if (typed == null) {
            return "";
        }
        // Line breaks become spaces, so a typed line stays on one row before it is cut to 20
        // characters.
        String clean = typed.replace('\n', ' ').replace('\r', ' ');
        return clean.length() <= LABEL_MOST ? clean : clean.substring(0, LABEL_MOST);
    }

    /** A line with every {@link #READING_MARK} replaced by the reading ("-" without one). */
    public static String filled(String line, String reading) {
        if (line == null) {
            return "";
        }
        // Every mark is replaced: "# of #" with "5" becomes "5 of 5"; a missing reading shows "-".
        return line.contains(READING_MARK)
                ? line.replace(READING_MARK, reading == null ? "-" : reading) : line;
    }

    public static int nextDye(int dye) {
        // floorMod maps any int into 0..15 before stepping, so -1 counts as 15 and steps to 0, and
        // 15 wraps to 0.
        return (Math.floorMod(dye, DYES) + 1) % DYES;
    }

    /** Does this kind of screen have the given button? */
    public static boolean hasButton(String kind, int button) {
        return switch (button) {
            // needsLink is false only for the text kind, which the second clause adds back, so
            // every kind string, even an unknown one, has a reading button.
            case BUTTON_READING -> needsLink(kind) || TEXT.equals(kind);
            // Only the LED face compares against a condition and mode.
            case BUTTON_CONDITION, BUTTON_BY -> LED.equals(kind);
            // Only the bar face has marks to move.
            case BUTTON_LOW_DOWN, BUTTON_LOW_UP, BUTTON_HIGH_DOWN, BUTTON_HIGH_UP -> BAR.equals(kind);
            case BUTTON_COLOUR -> TEXT.equals(kind);
            case BUTTON_SWITCH -> KINDS.contains(kind);
            case BUTTON_SECRET -> KINDS.contains(kind);
            default -> false;
        };
    }

    public static boolean drawsGlass(boolean secret, boolean worn) {
        // Glass is drawn only when the screen is neither secret nor worn.
        return !secret && !worn;
    }

    public static boolean drawsBlock(boolean secret) {
        return !secret;
    }

    public static boolean hasFigure(String kind) {
        // Only the LED face has a typed figure, which holds compares against.
        return LED.equals(kind);
    }

    public static int typedLines(String kind) {
        // The text face takes LINES typed lines; every other kind takes one.
        return TEXT.equals(kind) ? LINES : 1;
    }
}
