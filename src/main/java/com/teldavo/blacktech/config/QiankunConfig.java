/*
 * Declares the Qiankun Chest's settings, from the cube its blocks fuse into and the slots they
 * keep to the power its modules cost, and serves each through a static getter. The static block
 * defines them all under one qiankun section and builds SPEC last. Every getter wraps its get in a
 * try. Once the file is loaded, the value is either passed through a QiankunRules method or
 * clamped with Math.max and Math.min to the same range defineInRange gives it. Before that,
 * Forge's IllegalStateException is caught and the shipped default comes back instead.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.QiankunRules;

import net.minecraftforge.common.ForgeConfigSpec;

/*
 * The Qiankun Chest's own settings, held apart from the main file: how large a cube its blocks
 * fuse into, how many slots a block keeps by grade, what a block past its first is worth to its
 * slots, and what its modules cost.
 */
public final class QiankunConfig {
    /** The file these settings are kept in, apart from the main one. */
    public static final String FILE = "teldavo_black_tech-qiankun.toml";

    private QiankunConfig() {
    }

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.IntValue LARGEST_CUBE;
    public static final ForgeConfigSpec.IntValue SLOTS_PER_BLOCK;
    public static final ForgeConfigSpec.IntValue SLOTS_PER_GRADE;
    /**
     * The chest window's sort interval; SORTING_TICKS below is the Sorting Module's own, with a
     * floor of 20 rather than 0.
     */
    public static final ForgeConfigSpec.IntValue SORT_TICKS;
    public static final ForgeConfigSpec.IntValue STACKS_PER_BLOCK;

    //#region Every figure a chest's modules are owed
    public static final ForgeConfigSpec.LongValue POWER_STORE;
    public static final ForgeConfigSpec.LongValue POWER_TAKE;
    public static final ForgeConfigSpec.IntValue SORTING_TICKS;
    public static final ForgeConfigSpec.LongValue SORTING_POWER;
    public static final ForgeConfigSpec.LongValue REFINE_POWER;
    public static final ForgeConfigSpec.LongValue GATHER_POWER;
    public static final ForgeConfigSpec.IntValue GATHER_REACH;
    public static final ForgeConfigSpec.LongValue VOID_POWER;
    //#endregion

    public static final ForgeConfigSpec SPEC;

    static {
        // The whole header joins into one comment on the qiankun section, and every key below sits
        // under it until the pop.
        BUILDER.comment("",
                "  THE QIANKUN CHESTS", "",
                "  A Qiankun Chest fuses with the chests of its grade beside it into one larger chest: two in a row, two",
                "  by two, then cubes - two on a side, three, and so on up to the largest below. Every block keeps its",
                "  own slots, and a fused chest is all of its blocks' slots together; a block broken carries its own",
                "  slots away on its item, so nothing is ever lost. The slots below are what a block gets when it is",
                "  set down empty: a block that already holds things keeps the slots it was filled with. Every block a",
                "  chest has past its first lets each of its slots hold more of a thing.", "")
                .push("qiankun");
        // Seven on a side is 7 × 7 × 7 = 343 blocks; at the top of the range, 10, a full cube is
        // 1,000 blocks, each with its own slots.
        LARGEST_CUBE = BUILDER.comment("The largest cube a Qiankun Chest fuses into, in blocks on a side: 2 to 10, 7 as shipped (343 blocks).",
                        "A hopper or a pipe walks every slot of a full chest each time it offers it a stack, so the larger the",
                        "cube, the more each of them costs the server.")
                .defineInRange("largestCube", 7, 2, 10);
        SLOTS_PER_BLOCK = BUILDER.comment("The slots a Low-grade Qiankun Chest block keeps: 10 to 60, 30 as shipped (three rows of ten).")
                .defineInRange("slotsPerBlock", 30, 10, 60);
        SLOTS_PER_GRADE = BUILDER.comment("The slots each grade above Low adds to a block: 0 to 20, 10 as shipped - so an Immortal block keeps 70.")
                .defineInRange("slotsPerGrade", 10, 0, 20);
        SORT_TICKS = BUILDER.comment("The ticks one chest's window waits between two sorts, twenty to a second: 0 to 200, 20 as shipped.",
                        "A sort lays every slot of the chest out again, so a great chest is sorted no oftener than this.")
                .defineInRange("sortTicks", 20, 0, 200);
        // The text's 21,952 is 64 × 343: at one stack per block past the first, a 343-block cube's
        // slot holds 1 + 342 stacks of 64.
        STACKS_PER_BLOCK = BUILDER.comment("The stacks of a thing every block of a chest past its first adds to what one of its slots holds:",
                        "0 to 10, 1 as shipped - a lone block's slot holds 64 of most things, two in a row 128, a cube of two",
                        "512, the largest cube of seven 21,952. A thing that never stacks stays one to a slot.")
                .defineInRange("stacksPerBlock", 1, 0, 10);
        // The power figures are longs while reach and tick counts are ints; each long getter below
        // clamps with long literals to match.
        POWER_STORE = BUILDER.comment("The Forge Energy a chest stores for the modules that need it, kept by its first block: 0 to",
                        "100,000,000, 100,000 as shipped. The chest itself needs no power; only some modules do.")
                .defineInRange("powerStore", 100000L, 0L, 100000000L);
        POWER_TAKE = BUILDER.comment("The Forge Energy a chest takes in a tick, from a cable or anything that gives power, on any face of any",
                        "block: 0 to 100,000,000, 10,000 as shipped.")
                .defineInRange("powerTake", 10000L, 0L, 100000000L);
        SORTING_TICKS = BUILDER.comment("The ticks a Sorting Module waits between two sorts of a chest that changed, twenty to a second: 20 to",
                        "6,000, 200 as shipped (ten seconds).")
                .defineInRange("sortingTicks", 200, 20, 6000);
        SORTING_POWER = BUILDER.comment("The Forge Energy one sort by a Sorting Module costs the chest: 0 to 100,000, 100 as shipped.")
                .defineInRange("sortingPower", 100L, 0L, 100000L);
        REFINE_POWER = BUILDER.comment("The Forge Energy each thing a Refining Module refines costs the chest: 0 to 100,000, 200 as shipped.")
                .defineInRange("refinePower", 200L, 0L, 100000L);
        GATHER_POWER = BUILDER.comment("The Forge Energy each thing a Gathering Module takes up costs the chest: 0 to 100,000, 10 as shipped.")
                .defineInRange("gatherPower", 10L, 0L, 100000L);
        GATHER_REACH = BUILDER.comment("How far a Gathering Module reaches, in blocks, in a chest with no Range Module that does not broadcast:",
                        "0 to 160, 10 as shipped. A Range Module, or the broadcast of a Chest Adapter on the chest, sets it instead.")
                .defineInRange("gatherReach", 10, 0, 160);
        VOID_POWER = BUILDER.comment("The Forge Energy each thing costs that is moved to or from a chest of the same Void mark standing in",
                        "another world, paid by the chest it is moved through: 0 to 100,000, 10 as shipped. Within one world a",
                        "Void link costs nothing.")
                .defineInRange("voidPower", 10L, 0L, 100000L);
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    /** The largest cube, read through its rule. */
    public static int largestCube() {
        try {
            // QiankunRules.largest decides what the loaded figure becomes; only the fallback 7,
            // the shipped default, skips it.
            return QiankunRules.largest(LARGEST_CUBE.get());
        } catch (IllegalStateException notYet) { // read before the config loads
            return 7;
        }
    }

    /** The slots a grade's block keeps, read through their rule. */
    public static int slots(int grade) {
        try {
            // Both figures are read in one call, so before the file loads the first get throws and
            // neither reaches the rule.
            return QiankunRules.slots(grade, SLOTS_PER_BLOCK.get(), SLOTS_PER_GRADE.get());
        } catch (IllegalStateException notYet) {
            // The one-argument form of QiankunRules.slots is used instead, with no figures from
            // the file.
            return QiankunRules.slots(grade);
        }
    }

    /** The stacks of a thing a block past its first adds to a slot, clamped to the file's own range. */
    public static int stacksPerBlock() {
        try {
            // The clamp repeats the file's own range, 0 to 10, so even a value that got past it,
            // say 12, comes back as 10.
            return Math.max(0, Math.min(10, STACKS_PER_BLOCK.get()));
        } catch (IllegalStateException notYet) {
            return 1;
        }
    }

    /**
     * Each clamp and fallback from here down repeats its setting's range and default, so a change
     * to one must be made in both places.
     */
    public static long powerStore() {
        try {
            return Math.max(0L, Math.min(100000000L, POWER_STORE.get()));
        } catch (IllegalStateException notYet) {
            return 100000L;
        }
    }

    /**
     * The floor of 20 keeps a Sorting Module from sorting oftener than once a second, at twenty
     * ticks to a second.
     */
    public static int sortingTicks() {
        try {
            return Math.max(20, Math.min(6000, SORTING_TICKS.get()));
        } catch (IllegalStateException notYet) {
            return 200;
        }
    }

    /**
     * Zero is allowed here and in the other power costs, so a sort, a refined or gathered thing,
     * or a Void move may be set to cost nothing.
     */
    public static long sortingPower() {
        try {
            return Math.max(0L, Math.min(100000L, SORTING_POWER.get()));
        } catch (IllegalStateException notYet) {
            return 100L;
        }
    }

    public static long refinePower() {
        try {
            return Math.max(0L, Math.min(100000L, REFINE_POWER.get()));
        } catch (IllegalStateException notYet) {
            return 200L;
        }
    }

    public static long gatherPower() {
        try {
            return Math.max(0L, Math.min(100000L, GATHER_POWER.get()));
        } catch (IllegalStateException notYet) {
            return 10L;
        }
    }

    /**
     * Only the chest's default reach; a Range Module or a broadcast, as the setting's text says,
     * is not consulted by this getter.
     */
    public static int gatherReach() {
        try {
            return Math.max(0, Math.min(160, GATHER_REACH.get()));
        } catch (IllegalStateException notYet) {
            return 10;
        }
    }

    public static long voidPower() {
        try {
            return Math.max(0L, Math.min(100000L, VOID_POWER.get()));
        } catch (IllegalStateException notYet) {
            return 10L;
        }
    }

    public static long powerTake() {
        try {
            return Math.max(0L, Math.min(100000000L, POWER_TAKE.get()));
        } catch (IllegalStateException notYet) {
            return 10000L;
        }
    }

    /** The sort interval, read through its rule. */
    public static int sortTicks() {
        // SORT_TICKS may be 0 in the file, and QiankunRules.sortTicks turns the loaded figure into
        // the interval; before the file loads it is 20, one second.
        try {
            return QiankunRules.sortTicks(SORT_TICKS.get());
        } catch (IllegalStateException notYet) { // read before the config loads
            return 20;
        }
    }
}
