/*
 * Declares the generators' settings as one Forge config spec and copies their loaded values into
 * PowerRules. The static block runs once, when the class loads. For each machine it pushes a
 * section with its header text, defines each value with a default and a range, and pops. SPEC is
 * built last, after every final field is set. Forge fills the values from the separate file named
 * by FILE, and publish then writes each one into a PowerRules static field, so a change to the
 * file reaches those fields only when publish runs again.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.PowerRules;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/*
 * The generators' settings: the SE Generator, the FE Generator, the Immortal Spirit Unwinder and
 * the Joule Cell. Every figure is the Low grade's.
 */
public final class PowerConfig {
    /** The file these settings are kept in, apart from the main one. */
    public static final String FILE = "teldavo_black_tech-power.toml";

    private PowerConfig() {
    }

    /**
     * Every define in the static block goes through this one builder, so each push must be closed
     * by its pop before the next section opens, or the later keys would nest under the earlier
     * section's path.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    //#region The SE generator
    public static final ForgeConfigSpec.LongValue SE_PER_TICK;
    public static final ForgeConfigSpec.LongValue SE_STORE;
    public static final ForgeConfigSpec.LongValue SE_GIVEN_PER_SECOND;
    /**
     * Unlike the rates, its floor is zero, so the file may set an herb to be worth nothing;
     * POUR_QI below has the same zero floor.
     */
    public static final ForgeConfigSpec.LongValue HERB_SE;
    public static final ForgeConfigSpec.LongValue POUR_QI;
    //#endregion

    //#region The FE generator
    public static final ForgeConfigSpec.LongValue BURN_PER_TICK;
    /**
     * The FE figures are capped at 2,000,000,000, below the 2,147,483,647 an int can hold, though
     * each is kept as a long.
     */
    public static final ForgeConfigSpec.LongValue FE_PER_TEN_BURN;
    public static final ForgeConfigSpec.LongValue FE_STORE;
    public static final ForgeConfigSpec.LongValue FE_GIVEN_PER_TICK;
    //#endregion

    //#region The Immortal Spirit Unwinder
    public static final ForgeConfigSpec.LongValue ISE_PER_TICK;
    public static final ForgeConfigSpec.LongValue ISE_STORE;
    /**
     * Its key is seStore, the same as SE_STORE's, but the two stand in different sections,
     * se_generator and ise_unwinder, so their full paths differ and neither overwrites the other.
     */
    public static final ForgeConfigSpec.LongValue ISE_SE_STORE;
    public static final ForgeConfigSpec.LongValue ISE_SE_GIVEN_PER_SECOND;
    //#endregion

    //#region The Joule Cell, and the joule itself
    public static final ForgeConfigSpec.LongValue CELL_JOULES;
    public static final ForgeConfigSpec.LongValue CELL_FE_PER_TICK;
    //#endregion

    public static final ForgeConfigSpec SPEC;

    /** A figure with its thousands set apart by commas. */
    private static String figure(long value) {
        // Locale.ROOT keeps the grouping sign a comma in groups of three whatever the server's own
        // locale, so 100000 is written 100,000 in every file.
        return String.format(Locale.ROOT, "%,d", value);
    }

    static {
        // Each empty string becomes a blank comment line that sets the heading apart; the comment
        // belongs to the section that push opens, and every key defined until the pop lands under
        // it.
        BUILDER.comment("",
                "  THE SE GENERATOR", "",
                "  Spiritual Energy made from what a cultivator has: spirit stones at their worth, spirit herbs",
                "  at an herb's worth, and the cultivator's own qi poured in by pressing it with an empty hand",
                "  while sneaking. It gives stable SE out of every face but its top, into an SE store or a",
                "  Spirit Conduit, once a second. Every figure is the Low grade's.", "")
                .push("se_generator");
        SE_PER_TICK = BUILDER.comment("How much SE a Low SE Generator makes a tick from what it burns.")
                .defineInRange("sePerTick", 10L, 1L, 1_000_000_000L);
        SE_STORE = BUILDER.comment("How much SE a Low SE Generator holds.")
                .defineInRange("seStore", 100_000L, 1L, 1_000_000_000_000L);
        SE_GIVEN_PER_SECOND = BUILDER.comment("How much SE a Low SE Generator gives out a second, all its faces together.")
                .defineInRange("seGivenPerSecond", 10_000L, 1L, 1_000_000_000_000L);
        HERB_SE = BUILDER.comment("How much SE one spirit herb is worth, burnt in an SE Generator of any grade.")
                .defineInRange("herbSe", 20L, 0L, 1_000_000_000L);
        POUR_QI = BUILDER.comment("How much of a cultivator's own qi one press of the hand pours into an SE Generator, at most.")
                .defineInRange("pourQi", 1_000L, 0L, 1_000_000_000_000L);
        BUILDER.pop();

        BUILDER.comment("",
                "  THE FE GENERATOR", "",
                "  Forge Energy from anything the game's furnace burns, save what leaves something behind. As it",
                "  ships a coal gives " + figure(PowerRules.feOfBurn(1_600L, 20L))
                        + " FE at the Low grade. Every figure is the Low grade's.", "")
                .push("fe_generator");
        BURN_PER_TICK = BUILDER.comment("How many of the furnace's burning ticks a Low FE Generator spends a tick.")
                .defineInRange("burnPerTick", 10L, 1L, 1_000_000L);
        FE_PER_TEN_BURN = BUILDER.comment("How much FE ten of the furnace's burning ticks make in a Low FE Generator.")
                .defineInRange("fePerTenBurn", 20L, 1L, 1_000_000L);
        FE_STORE = BUILDER.comment("How much FE a Low FE Generator holds.")
                .defineInRange("feStore", 100_000L, 1L, 2_000_000_000L);
        FE_GIVEN_PER_TICK = BUILDER.comment("How much FE a Low FE Generator hands out a tick, all its faces together.")
                .defineInRange("feGivenPerTick", 1_000L, 1L, 2_000_000_000L);
        BUILDER.pop();

        BUILDER.comment("",
                "  THE IMMORTAL SPIRIT UNWINDER", "",
                "  Immortal Spiritual Energy in, stable SE out, at the main file's own rates: an ISE is an",
                "  Immortal Chi, a thousand qi as it ships, and so a thousand SE. Every figure is the Low grade's.", "")
                .push("ise_unwinder");
        ISE_PER_TICK = BUILDER.comment("How much ISE a Low Immortal Spirit Unwinder unwinds a tick.")
                .defineInRange("isePerTick", 10L, 1L, 1_000_000_000L);
        ISE_STORE = BUILDER.comment("How much ISE a Low Immortal Spirit Unwinder holds.")
                .defineInRange("iseStore", 100_000L, 1L, 1_000_000_000_000L);
        // This range reaches 1,000,000,000,000,000, still well under the largest long, about 9.2
        // quintillion.
        ISE_SE_STORE = BUILDER.comment("How much SE a Low Immortal Spirit Unwinder holds, ready to give.")
                .defineInRange("seStore", 10_000_000L, 1L, 1_000_000_000_000_000L);
        ISE_SE_GIVEN_PER_SECOND = BUILDER.comment("How much SE a Low Immortal Spirit Unwinder gives out a second, all its faces together.")
                .defineInRange("seGivenPerSecond", 1_000_000L, 1L, 1_000_000_000_000_000L);
        BUILDER.pop();

        // The 250 and 100 are fixed text passed through figure; nothing in this file reads them
        // from a setting.
        BUILDER.comment("",
                "  THE JOULE CELL, AND THE JOULE", "",
                "  A joule is Forge Energy as Mekanism measures it: " + figure(250L)
                        + " joules to " + figure(100L) + " FE as it ships, set in the main file.",
                "  A Joule Cell holds joules, takes FE on every face but its front and gives it out of its front.", "")
                .push("joule_cell");
        CELL_JOULES = BUILDER.comment("How many joules a Low Joule Cell holds.")
                .defineInRange("cellJoules", 4_000_000L, 1L, 1_000_000_000_000L);
        CELL_FE_PER_TICK = BUILDER.comment("How much FE a Low Joule Cell takes or gives a tick.")
                .defineInRange("cellFePerTick", 1_600L, 1L, 2_000_000_000L);
        BUILDER.pop();

        // Built only after the last pop, so the spec holds all four sections.
        SPEC = BUILDER.build();
    }

    /** Put the file's figures into the rules the machines read. */
    public static void publish() {
        // Call this only once the file is loaded. Each get throws IllegalStateException before
        // then, and nothing here catches it, so a throw on the first line leaves every PowerRules
        // field unwritten.
        PowerRules.sePerTick = SE_PER_TICK.get();
        PowerRules.seStore = SE_STORE.get();
        PowerRules.seGivenPerSecond = SE_GIVEN_PER_SECOND.get();
        PowerRules.herbSe = HERB_SE.get();
        PowerRules.pourQi = POUR_QI.get();
        PowerRules.burnPerTick = BURN_PER_TICK.get();
        PowerRules.fePerTenBurn = FE_PER_TEN_BURN.get();
        PowerRules.feStore = FE_STORE.get();
        PowerRules.feGivenPerTick = FE_GIVEN_PER_TICK.get();
        PowerRules.isePerTick = ISE_PER_TICK.get();
        PowerRules.iseStore = ISE_STORE.get();
        PowerRules.iseSeStore = ISE_SE_STORE.get();
        PowerRules.iseSeGivenPerSecond = ISE_SE_GIVEN_PER_SECOND.get();
        PowerRules.cellJoules = CELL_JOULES.get();
        PowerRules.cellFePerTick = CELL_FE_PER_TICK.get();
    }
}
