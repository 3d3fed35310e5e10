/*
 * Declares where the buildings are laid and how an operator's designs are laid, and serves each
 * figure through a getter that still answers before the file is loaded. The static block defines a
 * prefabs section and a designs section on one builder and builds SPEC last. Each getter reads its
 * value inside a try. When Forge's get throws IllegalStateException because the file is not yet
 * read, the getter returns the shipped figure instead. A loaded spacing, separation or design
 * figure is passed through PrefabRules or DesignRules.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.DesignRules;
import com.teldavo.blacktech.content.PrefabRules;

import net.minecraftforge.common.ForgeConfigSpec;

/*
 * Where the worlds' buildings stand, how far apart, and whether any of them stand at all; and how
 * an operator's own designs are laid.
 */
public final class PrefabConfig {
    /** The file these settings are kept in, apart from the main one. */
    public static final String FILE = "teldavo_black_tech-prefabs.toml";

    private PrefabConfig() {
    }

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    //#region The prefabs, where they stand
    public static final ForgeConfigSpec.BooleanValue LAID;

    public static final ForgeConfigSpec.IntValue SURFACE_SPACING;
    public static final ForgeConfigSpec.IntValue SURFACE_SEPARATION;
    public static final ForgeConfigSpec.IntValue VOID_SPACING;
    public static final ForgeConfigSpec.IntValue VOID_SEPARATION;
    public static final ForgeConfigSpec.IntValue NETHER_SPACING;
    public static final ForgeConfigSpec.IntValue NETHER_SEPARATION;
    //#endregion

    //#region Your own designs, laid where an operator puts them
    public static final ForgeConfigSpec.IntValue DESIGN_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.IntValue DESIGN_MOST_SIDE;
    //#endregion

    public static final ForgeConfigSpec SPEC;

    static {
        BUILDER.comment("",
                "  THE PREFABS", "",
                "  Black Tech's buildings - outposts, power plants, factories, depots, labs, bastions, hangars, habitats",
                "  and relay towers, in every grade, three styles and two sizes - are laid as the worlds are made: on the",
                "  ground of every world that has one, floating in the void's space, and carved into the Nether. Each",
                "  world is cut into square cells of so many chunks a side, and one building may stand in each.", "")
                .push("prefabs");
        LAID = BUILDER.comment("Whether Black Tech's buildings are laid in the worlds at all. Off, no new one is laid; those already laid stay.")
                .define("laid", true);
        SURFACE_SPACING = BUILDER.comment("On the ground: a cell's side, in chunks (16 blocks each). Smaller is busier.")
                .defineInRange("surfaceSpacing", 30, 10, 200);
        // Its range reaches 190, above the smallest spacing of 10, so the ranges alone let a gap
        // exceed its cell's side; separation hands the side to PrefabRules.separation along with
        // this figure.
        SURFACE_SEPARATION = BUILDER.comment("On the ground: the gap kept clear between two buildings, in chunks; always under the cell's side.")
                .defineInRange("surfaceSeparation", 10, 0, 190);
        VOID_SPACING = BUILDER.comment("In the void's space: a cell's side, in chunks.")
                .defineInRange("voidSpacing", 20, 10, 200);
        VOID_SEPARATION = BUILDER.comment("In the void's space: the gap kept clear between two buildings, in chunks.")
                .defineInRange("voidSeparation", 10, 0, 190);
        NETHER_SPACING = BUILDER.comment("In the Nether: a cell's side, in chunks.")
                .defineInRange("netherSpacing", 30, 10, 200);
        NETHER_SEPARATION = BUILDER.comment("In the Nether: the gap kept clear between two buildings, in chunks.")
                .defineInRange("netherSeparation", 10, 0, 190);
        BUILDER.pop();

        BUILDER.comment("",
                "  YOUR OWN DESIGNS", "",
                "  Designs drawn in the Xiao Module Library's Designer - walled towns, sects and outposts - laid by an",
                "  operator with /blacktechdesign place <name>, from the designs folder in this mod's settings folder.", "")
                .push("designs");
        DESIGN_BLOCKS_PER_TICK = BUILDER.comment("How many blocks a design lays in a tick. Higher lays a design sooner; lower keeps each tick light.")
                .defineInRange("blocksPerTick", 4000, 100, 50000);
        DESIGN_MOST_SIDE = BUILDER.comment("The longest side, in blocks, of a design that may be laid; a larger one is refused.")
                .defineInRange("mostSide", 2000, 10, 4000);
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    /** Whether buildings are laid in the worlds at all; laid until the file is read. */
    public static boolean laid() {
        try {
            return LAID.get();
        } catch (IllegalStateException notYet) { // asked before the file is read
            // True matches the shipped default, so worlds made before the file is read still get
            // buildings.
            return true;
        }
    }

    /** A cell's side in chunks, the file's figure read through the rule that keeps it to a cell. */
    public static int spacing(String where) {
        try {
            // Any name but "void" or "nether", a misspelt one included, reads the ground's figure.
            return PrefabRules.spacing(switch (where) {
                case "void" -> VOID_SPACING.get();
                case "nether" -> NETHER_SPACING.get();
                default -> SURFACE_SPACING.get();
            });
        } catch (IllegalStateException notYet) { // a generator reading before the config is loaded
            // The shipped figure goes back as it is, without PrefabRules.spacing.
            return shipped(where, true);
        }
    }

    /** The gap kept clear around a building, in chunks, the file's figure read through its rule. */
    public static int separation(String where) {
        // This is read outside the try because spacing has its own fallback, so a side is always
        // at hand. Before the file loads, separation("void") gets side 20 from shipped; then its
        // own get throws, shipped gives 10, and PrefabRules.separation(10, 20) decides the result.
        int side = spacing(where);
        try {
            return PrefabRules.separation(switch (where) {
                case "void" -> VOID_SEPARATION.get();
                case "nether" -> NETHER_SEPARATION.get();
                default -> SURFACE_SEPARATION.get();
            }, side);
        } catch (IllegalStateException notYet) { // as in spacing, the shipped figure kept under the side
            return PrefabRules.separation(shipped(where, false), side);
        }
    }

    /** The file's figures, read through the rule that keeps a tick light. */
    public static int designBlocksPerTick() {
        try {
            return DesignRules.perTick(DESIGN_BLOCKS_PER_TICK.get());
        } catch (IllegalStateException notYet) { // the tick reading before the config loads
            // 4000 matches blocksPerTick's default and, like the other fallbacks in this class,
            // skips DesignRules.
            return 4000;
        }
    }

    /**
     * The longest side a design may have, read through DesignRules.mostSide, or 2000, its default,
     * before the file loads.
     */
    public static int designMostSide() {
        try {
            return DesignRules.mostSide(DESIGN_MOST_SIDE.get());
        } catch (IllegalStateException notYet) {
            return 2000;
        }
    }

    /** The shipped figures, one switch for spacing and separation alike. */
    private static int shipped(String where, boolean spacing) {
        // These figures repeat the defineInRange defaults above; a changed default must be changed
        // here too, or early readers and loaded ones will disagree.
        return switch (where) {
            case "void" -> spacing ? 20 : 10;
            case "nether" -> spacing ? 30 : 10;
            default -> spacing ? 30 : 10;
        };
    }

}
