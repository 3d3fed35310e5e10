/*
 * Declares the broadband section of its own Forge config spec: module reach by stone level, the
 * Signal Link's reach and count, who may draw, and how far the uplink and the Heavenly Ear Array
 * hear. The static block defines each value in order under one push, pops, then builds SPEC, so
 * every value exists before SPEC does. Each accessor reads a value, clamps it to the same bounds
 * the spec declares, and answers the shipped default when Forge throws IllegalStateException
 * because the file has not loaded yet. Callers may therefore ask at any time.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.BroadbandRules;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The Broadband Module's reach tunables, in blocks, with the Signal Link's and
 * the Meridian Uplink's. Every read clamps and answers the shipped figure
 * before the file has loaded.
 */
public final class BroadbandConfig {
    public static final String FILE = "teldavo_black_tech-broadband.toml";

    private BroadbandConfig() {
    }

    /**
     * Declared above the static block that reads it, since static initializers run in text order.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Assigned once, after the last define and the pop, so it covers all nine values.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue FIRST_REACH;
    public static final ForgeConfigSpec.IntValue REACH_STEP;
    public static final ForgeConfigSpec.IntValue IMMORTAL_JUMP;
    public static final ForgeConfigSpec.IntValue LINK_REACH;
    public static final ForgeConfigSpec.IntValue LINKS;
    public static final ForgeConfigSpec.BooleanValue EVERYONE;
    public static final ForgeConfigSpec.IntValue UPLINK_REACH;
    public static final ForgeConfigSpec.IntValue UPLINK_LOOK_TICKS;
    public static final ForgeConfigSpec.IntValue EAR_REACH;

    static {
        // Everything defined until the pop below lands under the broadband key, as
        // broadband.firstReach and so on.
        BUILDER.comment("",
                "  STORES FOR THE CULTIVATION FURNACES",
                "",
                "  A Chest Adapter set against any store takes four modules. A Broadband Module in it offers the store to",
                "  every Alchemy Furnace, Refining Furnace and storage array of the cultivation mod within its reach, with",
                "  no power. Its reach is the spirit stone it was made round: a Supreme stone of the seventh level or",
                "  higher, or an Immortal one. The Signal Link links one inventory - with its whole group - to one furnace",
                "  or array instead, from further off - in its own world alone; a store with a Broadband Module needs no",
                "  link. A Meridian Uplink hears every broadcasting store near it and offers them all, as one inventory,",
                "  to whatever stands against it: any storage mod's port, bus or interface. A furnace's own automation",
                "  still runs on the cultivation mod's own power, as it always has.",
                "").push("broadband");

        // figures() passes this value and the next two on unclamped, so in this class the bounds
        // given here are the only ones they get.
        FIRST_REACH = BUILDER
                .comment("How far a Broadband Module made round a Supreme spirit stone of the seventh level reaches, in blocks:",
                        "1 to 100, 5 as shipped. Each level above adds the step below.")
                .defineInRange("firstReach", 5, 1, 100);
        REACH_STEP = BUILDER
                .comment("The blocks each level of the stone adds to a module's reach: 0 to 20, 2 as shipped -",
                        "so the Supreme eighth reaches 7 and the ninth 9.")
                .defineInRange("reachStep", 2, 0, 20);
        IMMORTAL_JUMP = BUILDER
                .comment("The blocks added besides at the step from the Supreme stone's ninth level to the Immortal stone's first:",
                        "0 to 100, 10 as shipped - so the Immortal first reaches 19, and the ninth 35.")
                .defineInRange("immortalJump", 10, 0, 100);
        LINK_REACH = BUILDER
                .comment("How far an inventory linked to a furnace or an array with the Signal Link may lie from it, in blocks:",
                        "10 to 1000, 100 as shipped. An inventory further off is not offered.")
                .defineInRange("linkReach", 100, 10, 1000);
        // The key is linksPerFurnace, not links; an existing file keeps its value only under that
        // key.
        LINKS = BUILDER
                .comment("The inventories one furnace or array may be linked to with the Signal Link: 1 to 100, 30 as shipped.",
                        "Each one's whole group is offered with it.")
                .defineInRange("linksPerFurnace", 30, 1, 100);
        EVERYONE = BUILDER
                .comment("Whether a broadcast store is offered to everyone's furnaces and arrays, not only to its owner's and the",
                        "owner's allies': off as shipped.")
                .define("everyoneMayDraw", false);
        UPLINK_REACH = BUILDER
                .comment("How far a Low Meridian Uplink hears past a store's own broadcast, in blocks: 0 to 1000, 20 as shipped.",
                        "Each grade above hears twice as far as the grade below - 320 at Immortal as shipped.")
                .defineInRange("uplinkReach", 20, 0, 1000);
        UPLINK_LOOK_TICKS = BUILDER
                .comment("How often a Meridian Uplink looks again for the stores it hears, in ticks: 1 to 200, 20 as shipped.",
                        "However often a storage mod asks it, it looks no more often than this.")
                .defineInRange("uplinkLookTicks", 20, 1, 200);
        EAR_REACH = BUILDER
                .comment("How far past a broadcast a Low-grade Heavenly Ear Array in a ship's hold lets the ship hear, in blocks:",
                        "0 to 100,000, 500 as shipped. Each grade above hears twice as far as the grade below.")
                .defineInRange("earReach", 500, 0, 100000);

        BUILDER.pop();
        // Values defined after build are not part of SPEC, so every define must come before this
        // line.
        SPEC = BUILDER.build();
    }

    /** The reach figures the grades are read by. */
    public static BroadbandRules.Figures figures() {
        // All three are read inside one try, so one unloaded value sends back the whole shipped
        // set and never a mix of file and shipped figures.
        try {
            return BroadbandRules.Figures.held(
                    FIRST_REACH.get(), REACH_STEP.get(), IMMORTAL_JUMP.get());
        } catch (IllegalStateException notYet) {
            return BroadbandRules.Figures.SHIPPED;
        }
    }

    /** Blocks a linked inventory may lie from its furnace or array. */
    public static int linkReach() {
        try {
            // Clamps to the spec's own 10 to 1000 whatever get returns: 5000 reads as 1000, and 3
            // reads as 10.
            return Math.max(10, Math.min(1000, LINK_REACH.get()));
        } catch (IllegalStateException notYet) {
            // Matches the define's default of 100; change the two together, or the figure before
            // load will differ from a fresh file's.
            return 100;
        }
    }

    /** Inventories one furnace or array may be linked to. */
    public static int links() {
        try {
            // The floor of 1 means a furnace or array can always take at least one link: 0 reads
            // as 1.
            return Math.max(1, Math.min(100, LINKS.get()));
        } catch (IllegalStateException notYet) {
            return 30;
        }
    }

    /** Whether broadcast stores are offered to every owner's furnaces and arrays. */
    public static boolean everyone() {
        try {
            return EVERYONE.get();
        } catch (IllegalStateException notYet) {
            // Before load, stores go only to their owner's side, as a fresh file has it.
            return false;
        }
    }

    /** Blocks a Low Meridian Uplink hears past a store's own broadcast radius. */
    public static int uplinkReach() {
        try {
            // Zero is allowed and reads as zero; the uplink then hears no further than a store's
            // own broadcast.
            return Math.max(0, Math.min(1000, UPLINK_REACH.get()));
        } catch (IllegalStateException notYet) {
            return 20;
        }
    }

    /** Blocks a Low-grade Heavenly Ear Array in a ship's hold lets the ship hear beyond a broadcast's reach. */
    public static int earReach() {
        try {
            // The upper bound of 100000 matches the spec, and the fallback of 500 is the define's
            // default.
            return Math.max(0, Math.min(100000, EAR_REACH.get()));
        } catch (IllegalStateException notYet) {
            return 500;
        }
    }

    /** Ticks between an uplink's looks for the stores it hears. */
    public static int uplinkLookTicks() {
        try {
            // The floor of 1 keeps the interval from ever being zero ticks: 0 reads as 1, and 250
            // reads as 200.
            return Math.max(1, Math.min(200, UPLINK_LOOK_TICKS.get()));
        } catch (IllegalStateException notYet) {
            return 20;
        }
    }
}
