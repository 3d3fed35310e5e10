/*
 * Declares the drones section with one switch, whether a Walker's railgun bolt breaks blocks, and
 * an accessor that reads it. DEFAULT_BREAKS_BLOCKS serves both as the spec's default and as the
 * answer before the file loads, so a fresh file and an unloaded one agree.
 */
package com.teldavo.blacktech.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The drones' tunables.
 */
public final class DroneConfig {
    public static final String FILE = "teldavo_black_tech-drones.toml";

    /** Whether the railgun breaks blocks as shipped. */
    public static final boolean DEFAULT_BREAKS_BLOCKS =
            false;

    private DroneConfig() {
    }

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue RAILGUN_BREAKS_BLOCKS;

    static {
        // push("drones") puts the switch under drones.railgunBreaksBlocks, and the pop closes the
        // section before build.
        BUILDER.comment("",
                "  THE DRONES",
                "",
                "  Avionic Drones and Walker Drones are printed on a Matter Compiler whose grade's bed holds their frame,",
                "  obey the player who sets them out, and fly or walk home to charge. A Walker's railgun charges with a",
                "  glow and fires a bolt that hurts what it strikes. Where this is true, the bolt also breaks the softer",
                "  blocks round where it strikes - never a chest, a machine or anything harder than obsidian - and only",
                "  where the world lets creatures break blocks at all.",
                "").push("drones");

        RAILGUN_BREAKS_BLOCKS = BUILDER
                .comment("Whether a Walker Drone's railgun bolt breaks the blocks round where it strikes. False keeps the ground whole.")
                .define("railgunBreaksBlocks", DEFAULT_BREAKS_BLOCKS);

        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    /**
     * Whether the Walker Drone's bolt breaks the blocks round where it strikes.
     * False until the file has loaded, which is also the default a fresh
     * install writes down.
     */
    public static boolean railgunBreaksBlocks() {
        // get throws IllegalStateException before the file loads, and the catch turns that into
        // the default.
        try {
            return RAILGUN_BREAKS_BLOCKS.get();
        } catch (IllegalStateException notYet) {
            return DEFAULT_BREAKS_BLOCKS;
        }
    }
}
