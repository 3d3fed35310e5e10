/*
 * Declares the client's traffic settings, all in a single "traffic" section, and reads them with
 * fallbacks for when the file is not yet loaded. Number settings are read through get, which takes
 * the value and its default from the caller. busy decides whether a world has traffic, using the
 * configured list or, when that list is empty, a set the caller supplies.
 */
package com.teldavo.blacktech.config;

import java.util.List;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The traffic of the space this mod's ships cross - whether it is seen, in which
 * worlds, how many ships are about you at once, how fast, on what headings, from
 * how far off and how near their way passes.
 */
public final class TrafficConfig {

    /** The config file's name. */
    public static final String FILE = "teldavo_black_tech-traffic.toml";

    /**
     * Shared by the static blocks and defines below, which run in source order, so every key lands
     * under "traffic".
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    static {
        // Opens "traffic". All ten defines that follow are filed under it until the pop.
        BUILDER.comment(
                "",
                "  THE BUSY VOID",
                "",
                "  Black Tech's ships crossing the void's space around you, silent and many, on twenty-seven headings:",
                "  along x, y or z, or leaned a little off the axis toward the other two. Yours alone to see.",
                ""
        ).push("traffic");
    }

    /** Whether the ships are seen at all. */
    public static final ForgeConfigSpec.BooleanValue SHOWN = BUILDER
            .comment("Whether Black Tech's ships are seen crossing the void at all.")
            .define("shown", true);
    /** The worlds the ships cross. */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WORLDS = BUILDER
            .comment("The worlds whose space the ships cross, by their ids. Left empty, the void's own worlds this",
                    "mod's files name (traffic_worlds.json among its assets).")
            .defineList("worlds", List.of(),
                    o -> o instanceof String s && s.contains(":"));
    /** How many ships are about you at once. */
    public static final ForgeConfigSpec.IntValue SHIPS_NEAR = BUILDER
            .comment("How many ships are about you at once.")
            .defineInRange("shipsNear", 20, 0, 100);
    /** How many blocks a ship goes in a second. */
    public static final ForgeConfigSpec.IntValue PACE = BUILDER
            .comment("A ship's pace, in blocks a second.")
            .defineInRange("pace", 20, 10, 100);
    /** How far a ship's pace may stray from that pace, in hundredths of it. */
    public static final ForgeConfigSpec.IntValue SPREAD = BUILDER
            .comment("How far a ship's pace may stray from that pace either way, in hundredths of it.")
            .defineInRange("paceSpread", 50, 0, 90);
    /** How far a ship's way is off an axis. */
    public static final ForgeConfigSpec.IntValue TILT = BUILDER
            .comment("How far a leaning heading leans off its axis, in degrees; 0 keeps every ship on x, y or z.")
            .defineInRange("tilt", 10, 0, 40);
    /** How far out a ship comes in from. */
    public static final ForgeConfigSpec.IntValue REACH = BUILDER
            .comment("How far out a ship comes in from, and goes on out to, in blocks.")
            .defineInRange("reach", 300, 100, 1000);
    /** How close to you a ship's way passes. */
    public static final ForgeConfigSpec.IntValue PASS_NEAR = BUILDER
            .comment("How near you a ship's way passes, at most, in blocks.")
            .defineInRange("passNear", 100, 0, 500);
    /** The longest one ship is kept. */
    public static final ForgeConfigSpec.IntValue LIFE = BUILDER
            .comment("The longest one ship is kept, in seconds.")
            .defineInRange("lifeSeconds", 60, 10, 600);
    /** The ticks between two ships setting out: 20 the second. */
    public static final ForgeConfigSpec.IntValue SPAWN_TICKS = BUILDER
            .comment("The ticks between two ships setting out (twenty to a second).")
            .defineInRange("spawnTicks", 20, 10, 200);

    static {
        // Returns to the top level before the spec is built.
        BUILDER.pop();
    }

    /**
     * Built after every define and the pop, so the spec holds all the traffic keys.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    private TrafficConfig() {
    }

    /** A figure off the config, its shipped default until the config is loaded. */
    public static int get(ForgeConfigSpec.IntValue value, int shipped) {
        // There is no per-setting reader, so the caller's shipped value must match the define's
        // default. For example, get(PACE, 20) returns 20 before loading and the configured pace
        // after.
        try {
            return value.get();
        } catch (IllegalStateException notYet) {
            return shipped;
        }
    }

    public static boolean shown() {
        try {
            return SHOWN.get();
        } catch (IllegalStateException notYet) {
            // Defaults to true so ships show before loading, matching the define.
            return true;
        }
    }

    /**
     * Whether that world's space is crossed by the ships - on what the config
     * names, or, when it names none, on what this mod's files name for the void.
     */
    public static boolean busy(String world, Set<String> ownList) {
        List<? extends String> named;
        try {
            named = WORLDS.get();
        } catch (IllegalStateException notYet) {
            // Before loading the list counts as empty, so the decision falls to ownList.
            named = List.of();
        }
        // A non-empty config list replaces ownList entirely rather than adding to it. With an
        // empty config and ownList {"a:b"}, busy("a:b") is true; with the config ["c:d"], it is
        // false. Matching is exact, and ownList must be non-null.
        return named.isEmpty() ? ownList.contains(world) : named.contains(world);
    }
}
