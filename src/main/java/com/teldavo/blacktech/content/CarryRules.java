/*
 * Decides when a machine may be lifted and what it keeps while carried. Per-machine tables in
 * SAVED and the shared BASE map each saved key to a kind: STORE, SLOT, SETTING or WORK. UNITS
 * names the unit of each stored amount. carry compares a machine's values with a fresh machine's
 * using same; if they differ, it returns a deep copy plus the front under CarriedFront. place
 * later starts from the fresh values, lays the carried ones over them, and turns Sides from the
 * old front to the new one through MachineSides.turned. All tables are built once at class load
 * and are read-only afterwards.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The rules of carrying a machine, what it keeps on the way, with none of
 * the Minecraft types around them.
 */
public final class CarryRules {
    private CarryRules() {
    }

    // ---- what lifts a machine ---------------------------------------------

    /** A machine never lifted. */
    public static final long NEVER = Long.MIN_VALUE;

    public static final float HARVEST_PACE = 30.0F;

    /** Sneaking outside creative, with an empty hand or a pickaxe. */
    public static boolean lifts(boolean emptyShift, boolean emptyHand,
                                boolean lifter, boolean creative) {
        // Creative always refuses. With emptyShift set, either an empty hand or a lifter is
        // enough.
        return emptyShift && !creative && (emptyHand || lifter);
    }

    /** Sneaking outside creative, with an empty hand. */
    public static boolean liftsByHand(boolean sneaking, boolean emptyHand, boolean creative) {
        // Unlike lifts, a lifter does not count here; only an empty hand does.
        return sneaking && emptyHand && !creative;
    }

    /** Whether the machine was lifted at this very time. */
    public static boolean liftedNow(long liftedAt, long at) {
        // The NEVER check keeps a never-lifted machine false even when at is itself
        // Long.MIN_VALUE.
        return liftedAt != NEVER && liftedAt == at;
    }

    // ---- what a machine keeps ----------------------------------------------

    /** The keys every machine saves, with their kinds. */
    public static final Map<String, Integer> BASE = ordered(
            "RedstoneMode", 2,
            "RedstoneHeld", 2,
            "Sides", 2,
            "Overclock", 2,
            "Fried", 3);

    /** What each machine saves of its own, key to kind. */
    public static final Map<String, Map<String, Integer>> SAVED;

    static {
        // A LinkedHashMap keeps this insertion order for SAVED.values(), which kind relies on when
        // two tables give one key different kinds.
        Map<String, Map<String, Integer>> saved = new LinkedHashMap<>();
        saved.put("unwinder", ordered("SpiritualEnergy", 0, "ForgeEnergy", 0, "Stones", 1));
        saved.put("condenser",
                ordered("SpiritualEnergy", 0, "ForgeEnergy", 0, "Tray", 1, "Stone", 2));
        saved.put("sun_gatherer", ordered("ForgeEnergy", 0, "GatheredTenths", 3));
        saved.put("spirit_grinder",
                ordered("ForgeEnergy", 0, "Progress", 3, "Input", 1, "Output", 1));
        saved.put("spirit_stone_generator",
                ordered("ForgeEnergy", 0, "FuelLeft", 0, "FuelTotal", 3,
                        "Fuel", 1));
        // OwnRedstoneMode is a different key from the base RedstoneMode, so saves returns both.
        saved.put("qi_battery", ordered("Energy", 0, "OwnRedstoneMode", 3));
        saved.put("energy_relay", ordered("Pots", 0));
        saved.put("electric_spirit_furnace",
                ordered("ForgeEnergy", 0, "Progress", 3, "Input", 1,
                        "Output", 1));
        saved.put("energy_cube", ordered("Energy", 0));
        saved.put("qi_boiler",
                ordered("ForgeEnergy", 0, "Water", 0, "Steam", 0,
                        "FuelLeft", 0, "FuelTotal", 3, "Fuel", 1));
        saved.put("heavenly_condenser",
                ordered("ImmortalEnergy", 0, "Element", 3, "Catalyst", 1,
                        "Stone", 2, "QiHeld", 3, "Tray", 1));
        saved.put("heavenly_teleporter",
                ordered("ImmortalEnergy", 0, "ForgeEnergy", 0, "Twin", 3,
                        "TwinPlace", 3));
        saved.put("star_forge",
                ordered("ImmortalEnergy", 0, "ForgeEnergy", 0, "Progress", 3,
                        "Input", 1, "Output", 1));
        saved.put("celestial_focus", ordered("ImmortalEnergy", 0, "ForgeEnergy", 0));
        saved.put("qi_relay",
                ordered("ForgeEnergy", 0, "Twin", 3, "TwinPlace", 3, "Sends", 3,
                        "FarEnd", 3));
        saved.put("spirit_vein_engine",
                ordered("SpiritualEnergy", 0, "Tier", 2, "Stones", 1,
                        "StoneEnergy", 3));
        // Owner is a setting (2) here but work (3) in talisman_press; kind("Owner") returns 2
        // because this table is reached first.
        saved.put("battlesuit_bay",
                ordered("SpiritualEnergy", 0, "Mannequin", 1, "Stones", 1,
                        "Owner", 2));
        saved.put("void_gatherer",
                ordered("SpiritualEnergy", 0, "Bound", 3, "Stones", 1,
                        "Output", 1));
        saved.put("coal_generator",
                ordered("Fume", 0, "FumeLeft", 0, "FumeTotal", 3,
                        "FumeBanked", 3, "FumeWhole", 3,
                        "Fuel", 1, "FumeFuel", 0));
        saved.put("fume_refinery",
                ordered("ForgeEnergy", 0, "Fume", 0, "Work", 3,
                        "CoalTar", 0, "FumeFuel", 0, "SulfurDioxide", 0,
                        "CarbonDioxide", 0, "NitrousOxide", 0,
                        "CarbonylSulfide", 0));
        saved.put("fume_generator", ordered("ForgeEnergy", 0, "Fume", 0));
        saved.put("coal_press",
                ordered("SpiritualEnergy", 0, "Progress", 3, "Grid", 1,
                        "Output", 1, "Unpack", 1, "HandBack", 1));
        saved.put("lava_heat_engine",
                ordered("ForgeEnergy", 0, "Lava", 0, "Input", 1,
                        "Output", 1));
        saved.put("wind_spirit_mill", ordered("ForgeEnergy", 0, "WindTenths", 3));
        saved.put("thunder_rod", ordered("ForgeEnergy", 0));
        saved.put("spirit_reactor",
                ordered("SpiritualEnergy", 0, "ForgeEnergy", 0, "Water", 0,
                        "Ruined", 0, "RuinedFluid", 3, "HeatCarried", 3,
                        "Stones", 1));
        saved.put("coolant_pump", ordered("ForgeEnergy", 0, "Coolant", 0, "CoolantFluid", 3));
        saved.put("talisman_press",
                ordered("SpiritualEnergy", 0, "Paper", 0, "Ink", 0,
                        "Progress", 3, "Owner", 3, "OwnerName", 3,
                        "OwnerSea", 3, "OwnerRealm", 3,
                        "Master", 1, "Output", 1));
        saved.put("meridian_repair_bay",
                ordered("SpiritualEnergy", 0, "Seconds", 3, "Mending", 3,
                        "PillTaken", 3, "Pills", 1));
        saved.put("oxygen_tank",
                ordered("Oxygen", 0, "Hydrogen", 0, "RawAir", 0, "Nitrogen", 0,
                        "Argon", 0, "CarbonDioxide", 0, "Takes", 2));
        saved.put("water_splitter",
                ordered("ForgeEnergy", 0, "Water", 0, "Oxygen", 0,
                        "Hydrogen", 0, "Input", 1, "Output", 1));
        saved.put("hydrogen_engine", ordered("ForgeEnergy", 0, "Hydrogen", 0));
        saved.put("oxygen_vent", ordered("Oxygen", 0));
        // Most keys here are settings (kind 2); Power is the only stored amount.
        saved.put("oxygen_detector",
                ordered("Mode", 2, "Gas", 2, "Shows", 2, "Colour", 2,
                        "Alarm", 2, "Power", 0, "Join", 3));
        saved.put("oxygen_gatherer", ordered("RawAir", 0));
        saved.put("oxygen_refiner",
                ordered("ForgeEnergy", 0, "RawAir", 0, "Oxygen", 0, "Nitrogen", 0, "Argon", 0,
                        "CarbonDioxide", 0, "Work", 3));
        saved.put("deatomizer",
                ordered("ForgeEnergy", 0, "Progress", 3, "Atoms", 0,
                        "Input", 1, "Output", 1));
        saved.put("reatomizer",
                ordered("ForgeEnergy", 0, "Oxygen", 0, "Progress", 3,
                        "Input", 1));
        saved.put("oxygen_liquefier",
                ordered("ForgeEnergy", 0, "Oxygen", 0, "LiquidOxygen", 0,
                        "Work", 3, "SpiritualEnergy", 0, "Condensing", 0,
                        "CondenseWork", 3, "Condensed", 0));
        saved.put("room_heater", ordered("ForgeEnergy", 0));
        saved.put("room_cooler", ordered("ForgeEnergy", 0));
        saved.put("radiator", ordered("ForgeEnergy", 0));
        saved.put("heat_exchanger", ordered("ForgeEnergy", 0));
        saved.put("gas_pump", ordered("ForgeEnergy", 0, "Setting", 2));
        saved.put("lithography_machine",
                ordered("ForgeEnergy", 0, "Progress", 3, "Input", 1,
                        "Output", 1));
        saved.put("cryogenic_liquefier",
                ordered("ForgeEnergy", 0, "Pair", 2, "PhaseIn", 0,
                        "PhaseOut", 0, "Work", 3));
        saved.put("vaporizer",
                ordered("ForgeEnergy", 0, "Pair", 2, "PhaseIn", 0,
                        "PhaseOut", 0, "Work", 3));
        saved.put("crucible",
                ordered("ForgeEnergy", 0, "Melt", 2, "Open", 0,
                        "Molten", 0, "Input", 1));
        saved.put("rare_gas_column",
                ordered("ForgeEnergy", 0, "RawAir", 0, "Work", 3,
                        "Neon", 0, "Krypton", 0, "Xenon", 0, "RestAir", 0));
        saved.put("gas_mixer",
                ordered("ForgeEnergy", 0, "RawAir", 0, "Oxygen", 0, "Nitrogen", 0,
                        "Argon", 0, "CarbonDioxide", 0, "Work", 3));
        saved.put("water_purifier",
                ordered("ForgeEnergy", 0, "Water", 0, "WaterVapour", 0,
                        "Melting", 3, "Input", 1));
        saved.put("spirit_stabilizer", ordered("ForgeEnergy", 0, "RawEnergy", 0));
        saved.put("spiritual_energy_cube",
                ordered("SpiritualEnergy", 0, "RawEnergy", 0, "Strain", 3));
        saved.put("atomic_matter_storage",
                ordered("Matter", 0, "SpiritualEnergy", 0));
        saved.put("matter_decompiler",
                ordered("SpiritualEnergy", 0, "Progress", 3, "Input", 1));
        saved.put("matter_compiler",
                ordered("SpiritualEnergy", 0, "Progress", 3, "Paid", 3,
                        "Batch", 3, "Order", 3, "OrderLeft", 3,
                        "OrderedBy", 3, "OrderedByName", 3,
                        "Printed", 3, "Output", 1));
        saved.put("digital_storage", ordered("Things", 0, "Filter", 1));
        saved.put("current_transformer",
                ordered("Taken", 0, "Made", 0, "ForgeEnergy", 0));
        // An empty table, so this machine saves only the BASE keys.
        saved.put("matter_energy_port", ordered());
        saved.put("spirit_ore_extractor",
                ordered("SpiritualEnergy", 0, "Progress", 3, "Input", 1,
                        "Output", 1));
        saved.put("holo_projector",
                ordered("ForgeEnergy", 0, "SpiritualEnergy", 0, "Baseline", 3,
                        "Box", 2, "Colours", 2, "Zoom", 2, "Spin", 2,
                        "TrueLook", 2, "Band", 2, "Show", 2, "Level", 2, "Sky", 2, "Projected", 2,
                        "Core", 2, "Helper", 1));
        saved.put("overseer", ordered("OverseerCore", 2, "Chosen", 2));
        saved.put("conveyor_crane",
                ordered("ForgeEnergy", 0, "Hand", 1, "Filter", 1, "Swing", 3, "Reach", 2,
                        "Mode", 2));
        saved.put("item_teleporter",
                ordered("ForgeEnergy", 0, "Buffer", 1, "Owner", 2,
                        "Channel", 2, "Tuner", 2));
        saved.put("se_generator",
                ordered("SpiritualEnergy", 0, "Burning", 3,
                        "BurningWhole", 3, "Fuel", 1));
        saved.put("fe_generator",
                ordered("ForgeEnergy", 0, "Fire", 3, "FireWhole", 3,
                        "Fuel", 1));
        saved.put("ise_unwinder",
                ordered("ImmortalEnergy", 0, "SpiritualEnergy", 0, "StoneLeft", 3,
                        "Stones", 1));
        saved.put("joule_cell", ordered("Joules", 0));
        saved.put("line_machine",
                ordered("ForgeEnergy", 0, "Progress", 3, "Target", 2,
                        "Charge", 3, "Input", 1, "Output", 1));
        saved.put("works_controller",
                ordered("ForgeEnergy", 0, "Progress", 3, "Target", 2,
                        "Charge", 3, "Input", 1, "Output", 1));
        saved.put("cultivation_chamber",
                ordered("ForgeEnergy", 0,
                        "BurnLeft", 3, "BurnTotal", 3, "Stones", 1));
        // The wrap makes the outer map read-only; each inner table is already read-only from
        // ordered.
        SAVED = Collections.unmodifiableMap(saved);
    }

    /** Every key a machine saves: its own, then the base. */
    public static Map<String, Integer> saves(String machine) {
        // A new mutable map is built on every call, so callers may change it without touching the
        // tables.
        Map<String, Integer> kept = new LinkedHashMap<>();
        Map<String, Integer> own = SAVED.get(machine);
        if (own != null) {
            // An unknown machine adds nothing here and ends up with just the five base keys.
            kept.putAll(own);
        }
        // Base keys go in last. saves("energy_cube") yields Energy, then RedstoneMode,
        // RedstoneHeld, Sides, Overclock and Fried. If a table named a base key, the base kind
        // would replace it while the key kept its earlier position.
        kept.putAll(BASE);
        return kept;
    }

    /** The kind the tables give a key, or -1 for a key no table names. */
    public static int kind(String key) {
        // BASE is asked first, so a base key always reports its base kind.
        if (BASE.containsKey(key)) {
            return BASE.get(key);
        }
        // Tables are searched in insertion order and the first match wins. kind("Owner") is 2 from
        // battlesuit_bay even though talisman_press gives 3.
        for (Map<String, Integer> own : SAVED.values()) {
            if (own.containsKey(key)) {
                return own.get(key);
            }
        }
        // A key such as CarriedFront, which no table names, gets -1.
        return -1;
    }

    /** The unit of each stored amount. */
    public static final Map<String, String> UNITS = Map.ofEntries(
            Map.entry("SpiritualEnergy", "spiritual_energy"),
            Map.entry("ForgeEnergy", "forge_energy"),
            Map.entry("Energy", "forge_energy"),
            Map.entry("Pots", "forge_energy"),
            Map.entry("FuelLeft", "fuel"),
            Map.entry("Water", "water"),
            Map.entry("Steam", "steam"),
            Map.entry("ImmortalEnergy", "immortal_spiritual_energy"),
            Map.entry("Fume", "coal_fume"),
            Map.entry("FumeLeft", "coal_fire"),
            Map.entry("Lava", "lava"),
            Map.entry("Ruined", "ruined_coolant"),
            Map.entry("Coolant", "coolant"),
            Map.entry("Paper", "talisman_paper"),
            Map.entry("Ink", "talisman_ink"),
            Map.entry("Oxygen", "oxygen"),
            Map.entry("Hydrogen", "hydrogen"),
            Map.entry("RawAir", "raw_air"),
            Map.entry("Nitrogen", "nitrogen"),
            Map.entry("Argon", "argon"),
            Map.entry("CarbonDioxide", "carbon_dioxide"),
            Map.entry("Atoms", "atoms"),
            Map.entry("Matter", "atoms"),
            Map.entry("LiquidOxygen", "liquid_oxygen"),
            Map.entry("Condensing", "condensing"),
            Map.entry("Condensed", "condensed_oxygen"),
            Map.entry("WaterVapour", "water_vapour"),
            Map.entry("PhaseIn", "phase_in"),
            Map.entry("PhaseOut", "phase_out"),
            Map.entry("Open", "crucible_open"),
            Map.entry("Molten", "molten"),
            Map.entry("Neon", "neon"),
            Map.entry("Krypton", "krypton"),
            Map.entry("Xenon", "xenon"),
            Map.entry("RestAir", "rest_air"),
            Map.entry("Power", "forge_energy"),
            Map.entry("RawEnergy", "raw_spiritual_energy"),
            Map.entry("Things", "things"),
            Map.entry("Taken", "transformer_taken"),
            Map.entry("Made", "transformer_made"),
            Map.entry("Joules", "joules"),
            Map.entry("CoalTar", "coal_tar"),
            Map.entry("FumeFuel", "fume_fuel"),
            Map.entry("SulfurDioxide", "sulfur_dioxide"),
            Map.entry("NitrousOxide", "nitrous_oxide"),
            Map.entry("CarbonylSulfide", "carbonyl_sulfide"));

    /** The kinds of saved key: a stored amount. */
    public static final int STORE = 0;
    /** An item slot. */
    public static final int SLOT = 1;
    /** A setting. */
    public static final int SETTING = 2;
    /** Work and other state. */
    public static final int WORK = 3;

    /**
     * The key carry adds and place removes; it holds the front the machine faced when lifted.
     */
    public static final String CARRIED_FRONT = "CarriedFront";

    /**
     * Matches the base key Sides, whose byte array place turns to the new front.
     */
    public static final String SIDES = "Sides";

    // ---- carrying and placing ----------------------------------------------

    /** Whether the machine's values differ from those of a fresh machine. */
    public static boolean worthCarrying(Map<String, Object> values, Map<String, Object> fresh) {
        // Equality needs the same keys and deeply equal values, so one changed byte in Sides is
        // enough to make a machine worth carrying.
        return !same(values, fresh);
    }

    /**
     * What a lifted machine carries: a copy of its values and the front it
     * faced, or null when they are no different from a fresh machine's.
     */
    public static Map<String, Object> carry(Map<String, Object> values,
                                            Map<String, Object> fresh, int front) {
        // A machine equal to a fresh one carries nothing, and place then returns a plain copy of
        // the fresh values.
        if (!worthCarrying(values, fresh)) {
            return null;
        }
        Map<String, Object> carry = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Each value is copied, so later changes to the machine's arrays, lists or maps cannot
            // alter what is carried.
            carry.put(entry.getKey(), copy(entry.getValue()));
        }
        // The front is put after the values, so any value already stored under CarriedFront is
        // replaced by it.
        carry.put(CARRIED_FRONT, front);
        return carry;
    }

    /**
     * What a placed machine loads: the fresh block's own read, then the
     * carried values over it, with the sides turned to the new front.
     */
    public static Map<String, Object> place(Map<String, Object> carry,
                                            Map<String, Object> fresh, int front) {
        Map<String, Object> load = new LinkedHashMap<>();
        // Fresh values go in first, so keys missing from the carried map keep their fresh value.
        // They are copied too, so the result shares no arrays with fresh.
        for (Map.Entry<String, Object> entry : fresh.entrySet()) {
            load.put(entry.getKey(), copy(entry.getValue()));
        }
        if (carry == null) {
            return load;
        }
        for (Map.Entry<String, Object> entry : carry.entrySet()) {
            // Carried values overwrite fresh ones key by key.
            load.put(entry.getKey(), copy(entry.getValue()));
        }
        // The marker is removed, so it never reaches the loaded values.
        Object was = load.remove(CARRIED_FRONT);
        // Turning happens only when the marker is an Integer and Sides holds a byte array;
        // otherwise the carried Sides is kept as it is. For example, a machine lifted facing 2 and
        // placed facing 5 loads MachineSides.turned(sides, 2, 5).
        if (was instanceof Integer from && load.get(SIDES) instanceof byte[] sides) {
            load.put(SIDES, MachineSides.turned(sides, from, front));
        }
        return load;
    }

    /** Deep equality over a saved value — bytes, words, ints, and nests. */
    public static boolean same(Object a, Object b) {
        // Arrays are compared by content only when both sides have the same array type. A byte[]
        // against an int[] falls through to Objects.equals, which is false.
        if (a instanceof byte[] x && b instanceof byte[] y) {
            return Arrays.equals(x, y);
        }
        if (a instanceof long[] x && b instanceof long[] y) {
            return Arrays.equals(x, y);
        }
        if (a instanceof int[] x && b instanceof int[] y) {
            return Arrays.equals(x, y);
        }
        // Lists must match in size and then element by element, recursing into nested values.
        if (a instanceof List<?> x && b instanceof List<?> y) {
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Map<?, ?> x && b instanceof Map<?, ?> y) {
            // Maps must have equal key sets and then equal values per key; entry order does not
            // matter.
            if (!x.keySet().equals(y.keySet())) {
                return false;
            }
            for (Object key : x.keySet()) {
                if (!same(x.get(key), y.get(key))) {
                    return false;
                }
            }
            return true;
        }
        // Everything else uses equals, so null equals null, but Integer 1 and Long 1 differ.
        return Objects.equals(a, b);
    }

    /** A defensive copy, deep over the value kinds a save holds. */
    static Object copy(Object value) {
        // Primitive arrays are cloned, and the clone shares nothing with its source.
        if (value instanceof byte[] x) {
            return x.clone();
        }
        if (value instanceof long[] x) {
            return x.clone();
        }
        if (value instanceof int[] x) {
            return x.clone();
        }
        if (value instanceof List<?> x) {
            // Lists become new ArrayLists with each member copied, so the copy is mutable even
            // when the source is not.
            List<Object> out = new ArrayList<>(x.size());
            for (Object member : x) {
                out.add(copy(member));
            }
            return out;
        }
        if (value instanceof Map<?, ?> x) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : x.entrySet()) {
                // Keys are turned into strings with String.valueOf, so a null key becomes "null"
                // and an Integer key 1 becomes "1".
                out.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return out;
        }
        // Other values, such as strings and boxed numbers, are returned as the same object.
        return value;
    }

    private static Map<String, Integer> ordered(Object... pairs) {
        Map<String, Integer> map = new LinkedHashMap<>();
        // Reads alternating key and kind. A trailing odd item is skipped, and a key that is not a
        // String or a kind that is not an Integer throws ClassCastException.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // A repeated key keeps its first position and takes the last kind given.
            map.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
        // Read-only, so every table in SAVED and BASE rejects changes.
        return Collections.unmodifiableMap(map);
    }
}
