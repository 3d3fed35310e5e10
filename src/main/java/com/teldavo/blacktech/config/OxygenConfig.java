/*
 * Declares the oxygen file's spec in four sections (canisters, condensing, crucible and column)
 * and serves each value through a static accessor that reads it live. Two private read overloads
 * catch the IllegalStateException a value throws before loading and return the shipped value. Both
 * answer long, so int and long settings flow the same way. Most accessors then hand the raw number
 * to a rules method in the content package, which shapes the final answer. The Great canister's
 * accessor also reads the Large one's, so both sizes are resolved together on every call.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.CondensedOxygen;
import com.teldavo.blacktech.content.MeltRules;
import com.teldavo.blacktech.content.OxygenCanisters;
import com.teldavo.blacktech.content.OxygenRules;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The gas side: {@value #FILE}. The Large and Great canisters' sizes,
 * condensed oxygen's SE and time, the crucible's measures, pour and power,
 * and the rare gas column's shares of every batch, its rate and its power.
 * Every value is read fresh each time it is asked.
 */
public final class OxygenConfig {

    /** The file's name inside the config folder. */
    public static final String FILE = "teldavo_black_tech-oxygen.toml";

    private OxygenConfig() {}

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec SPEC;

    /**
     * How much a Large Oxygen Canister holds, in mB. The standard canister is
     * 10,000 mB, no setting.
     */
    public static final ForgeConfigSpec.LongValue LARGE_CANISTER;

    /**
     * How much a Great Oxygen Canister holds, in mB. The default, 1,000,000,
     * is 100 standard canisters - one unit of Condensed Oxygen whole. Never
     * less than the Large canister holds, whatever is written here.
     */
    public static final ForgeConfigSpec.LongValue GREAT_CANISTER;

    /**
     * SE one unit of Condensed Oxygen costs, spread over its condensing time; 0 to a million,
     * 1,000 shipped.
     */
    public static final ForgeConfigSpec.LongValue CONDENSE_SE;

    /**
     * Seconds one unit takes in a Low-grade liquefier; 10 to 3,600, 60 shipped.
     */
    public static final ForgeConfigSpec.IntValue CONDENSE_SECONDS;

    /**
     * mB an ingot's worth melts into; 10 to 1,000, 90 shipped.
     */
    public static final ForgeConfigSpec.IntValue CRUCIBLE_INGOT;

    /**
     * mB an ender pearl melts into; 10 to 1,000, 250 shipped.
     */
    public static final ForgeConfigSpec.IntValue CRUCIBLE_PEARL;

    /**
     * mB a Low-grade crucible pours a tick; 1 to 1,000, 10 shipped.
     */
    public static final ForgeConfigSpec.IntValue CRUCIBLE_RATE;

    /**
     * FE a tick a Low-grade crucible draws for every thousand kelvin of the melt's heat; 0 to
     * 10,000, 20 shipped.
     */
    public static final ForgeConfigSpec.IntValue CRUCIBLE_POWER;

    /**
     * mB of neon kept from each 10,000 mB batch of raw air.
     */
    public static final ForgeConfigSpec.LongValue COLUMN_NEON;

    /**
     * mB of krypton kept from each batch.
     */
    public static final ForgeConfigSpec.LongValue COLUMN_KRYPTON;

    /**
     * mB of xenon kept from each batch; with the shipped 40, 20 and 10, a batch keeps 70 mB and
     * hands the other 9,930 on as raw air.
     */
    public static final ForgeConfigSpec.LongValue COLUMN_XENON;

    /**
     * mB of raw air a Low-grade column works a tick; 10 to 100,000, 1,000 shipped.
     */
    public static final ForgeConfigSpec.LongValue COLUMN_RATE;

    /**
     * FE a tick a Low-grade column draws; 0 to 10,000, 80 shipped.
     */
    public static final ForgeConfigSpec.LongValue COLUMN_POWER;

    static {
        BUILDER.comment(
            "",
            "  THE OXYGEN CANISTERS",
            "",
            "  The standard Oxygen Canister holds ten buckets (10,000 mB) and is no setting. The Large one, made at Mid",
            "  round a standard one, and the Great one, made at High round a Large one, hold what is set here. A canister",
            "  already holding more than a lowered setting allows keeps what it holds, gives it out as ever, and takes",
            "  nothing more until it is under its new size. Ten mB is a second of a helm's air.",
            "").push(
            "canisters");

        // The lower bound of 20,000 mB is twice a standard canister's 10,000, so a Large canister
        // is never set to hold less than that.
        LARGE_CANISTER = BUILDER.comment(
                "How much a Large Oxygen Canister holds, in mB: 100,000 is a hundred buckets, ten standard canisters.")
            .defineInRange(
                "largeCanisterMb",
                100_000L, 20_000L, 1_000_000L);

        // The two ranges overlap: a Great of 200,000 against a Large of 1,000,000 passes both, so
        // greatCanister hands the Large size to OxygenCanisters.Rules.great along with this one.
        GREAT_CANISTER = BUILDER.comment(
                "How much a Great Oxygen Canister holds, in mB: 1,000,000 is a thousand buckets, one unit of Condensed",
                "Oxygen whole. Never less than the Large canister holds, whatever is written here.")
            .defineInRange(
                "greatCanisterMb",
                1_000_000L, 200_000L, 10_000_000L);

        BUILDER.pop();

        BUILDER.comment(
            "",
            "  CONDENSED OXYGEN",
            "",
            "  An Oxygen Liquefier given stable SE through the faces that take its energy, with nothing at its front taking",
            "  its liquid, condenses that liquid: every 1,000,000 mB of oxygen it was made of becomes one unit of Condensed",
            "  Oxygen, held in the hand and warmed back into a tank or a canister. A unit starts only with all its liquid",
            "  and all its SE at hand. A liquefier never given SE makes and gives its liquid exactly as before.",
            "").push(
            "condensing");

        CONDENSE_SE = BUILDER.comment(
                "The SE one unit of Condensed Oxygen costs, shared over its time: 0 makes condensing free, and then every",
                "liquefier with nothing at its front condenses its liquid without being given SE.")
            .defineInRange("condenseSe", 1000L, 0L, 1_000_000L);

        CONDENSE_SECONDS = BUILDER.comment(
                "How long one unit takes in a Low-grade liquefier, in seconds: each grade above is twice as fast.")
            .defineInRange("condenseSeconds", 60, 10, 3600);

        BUILDER.pop();

        BUILDER.comment(
            "",
            "  THE CRUCIBLE",
            "",
            "  The Crucible melts any mod's pieces of a solid element - found by the shared names every mod tags them with -",
            "  into this mod's melt of it: an ingot, a dust, a plate or a raw piece is an ingot's worth, a nugget a ninth, a",
            "  rod half, a gear four, a block nine. Mercury comes of its beads, the ender's own liquid of pearls.",
            "").push(
            "crucible");

        CRUCIBLE_INGOT = BUILDER.comment(
                "The mB an ingot's worth melts into: 10 to 1,000, 90 as shipped - the measure every mod's smeltery pours by.")
            .defineInRange("crucibleIngotMb", 90, 10, 1000);

        CRUCIBLE_PEARL = BUILDER.comment(
                "The mB of the ender's own liquid an ender pearl melts into: 10 to 1,000, 250 as shipped.")
            .defineInRange("cruciblePearlMb", 250, 10, 1000);

        CRUCIBLE_RATE = BUILDER.comment(
                "The mB a Low-grade Crucible pours a tick: 1 to 1,000, 10 as shipped; each grade above pours faster.")
            .defineInRange("crucibleRate", 10, 1, 1000);

        CRUCIBLE_POWER = BUILDER.comment(
                "The FE a tick a Low-grade Crucible pours for, for every thousand kelvin of the melt's heat begun: 0 to",
                "10,000, 20 as shipped - iron's melt at twice it, tungsten's at four times.")
            .defineInRange("cruciblePower", 20, 0, 10000);

        BUILDER.pop();

        BUILDER.comment(
            "",
            "  THE RARE GAS COLUMN",
            "",
            "  The Rare Gas Column works raw air in whole batches of 10,000 mB, keeps the noble three - neon, krypton and",
            "  xenon - and hands the rest of each batch on as raw air; what nothing takes of the rest goes back to the sky.",
            "").push(
            "column");

        COLUMN_NEON = BUILDER.comment(
                "The mB of neon kept of every batch: 0 to 1,000, 40 as shipped.")
            .defineInRange("columnNeon", 40L, 0L, 1000L);

        COLUMN_KRYPTON = BUILDER.comment(
                "The mB of krypton kept of every batch: 0 to 1,000, 20 as shipped.")
            .defineInRange("columnKrypton", 20L, 0L, 1000L);

        COLUMN_XENON = BUILDER.comment(
                "The mB of xenon kept of every batch: 0 to 1,000, 10 as shipped.")
            .defineInRange("columnXenon", 10L, 0L, 1000L);

        COLUMN_RATE = BUILDER.comment(
                "The mB of raw air a Low-grade column works a tick: 10 to 100,000, 1,000 as shipped; each grade above works",
                "faster.")
            .defineInRange("columnRate", 1000L, 10L, 100000L);

        COLUMN_POWER = BUILDER.comment(
                "The FE a tick a Low-grade column works for: 0 to 10,000, 80 as shipped.")
            .defineInRange("columnPower", 80L, 0L, 10000L);

        BUILDER.pop();

        // Built after the last pop, so all thirteen values are in SPEC under their section paths.
        SPEC = BUILDER.build();
    }

    /**
     * Returns the live value or, before the spec is loaded, the shipped one; no bounds are applied
     * here, and the accessors that need them apply their own.
     */
    private static long read(ForgeConfigSpec.LongValue value, long shipped) {
        try {
            return value.get();
        } catch (IllegalStateException notYet) {
            return shipped;
        }
    }

    /**
     * Same as the LongValue read, widening the int so every accessor works in long.
     */
    private static long read(ForgeConfigSpec.IntValue value, int shipped) {
        try {
            return value.get();
        } catch (IllegalStateException notYet) {
            return shipped;
        }
    }

    /** The condensing price in SE - 1000 until the config lays a number. */
    public static long condenseSe() {
        // The raw SE is handed to CondensedOxygen.Rules.se, and the fallback 1000 goes through
        // that rule too.
        return CondensedOxygen.Rules.se(
            read(CONDENSE_SE, 1000L));
    }

    /** The condensing time in a Low-grade liquefier, in seconds - 60 until the config lays a number. */
    public static int condenseSeconds() {
        return CondensedOxygen.Rules.seconds(
            read(CONDENSE_SECONDS, 60));
    }

    /** An ingot's worth in mB, clamped - 90 until the config lays a number. */
    public static int crucibleIngotMb() {
        // MeltRules.clamp is given the spec's own bounds, 10 and 1,000, and its answer is cast to
        // int.
        return (int) MeltRules.clamp(read(CRUCIBLE_INGOT, 90), 10L, 1000L);
    }

    /** A pearl's worth in mB, clamped. */
    public static int cruciblePearlMb() {
        return (int) MeltRules.clamp(read(CRUCIBLE_PEARL, 250), 10L, 1000L);
    }

    /** The base pour in mB a tick, clamped. */
    public static long crucibleRate() {
        // Same bounds as the spec's range, 1 to 1,000 mB a tick; unlike the two above, the result
        // stays long.
        return MeltRules.clamp(read(CRUCIBLE_RATE, 10), 1L, 1000L);
    }

    /** The base FE a tick per thousand kelvin of heat, clamped. */
    public static long cruciblePower() {
        return MeltRules.clamp(read(CRUCIBLE_POWER, 20), 0L, 10_000L);
    }

    /** The column's kept shares - 40, 20, 10 until the config lays numbers. */
    public static long[] columnShares() {
        // Arguments go in as neon, krypton and xenon, the order the three settings are declared
        // in.
        return OxygenRules.columnShares(
            read(COLUMN_NEON, 40L), read(COLUMN_KRYPTON, 20L),
            read(COLUMN_XENON, 10L));
    }

    /** The Large canister's size - 100,000 mB until the config lays a number. */
    public static long largeCanister() {
        return OxygenCanisters.Rules.large(
            read(LARGE_CANISTER, 100_000L));
    }

    /** The Great canister's size, never under the Large one's - a million mB until the config lays a number. */
    public static long greatCanister() {
        // Calls largeCanister each time, so both sizes are read live and the Large fallback of
        // 100,000 applies before the spec is loaded.
        return OxygenCanisters.Rules.great(
            read(GREAT_CANISTER, 1_000_000L), largeCanister());
    }

    /** The column's mB a tick, by grade. */
    public static long columnRate() {
        // Only the Low-grade base is read here; OxygenRules.columnRate turns it into the rate the
        // column works at.
        return OxygenRules.columnRate(
            read(COLUMN_RATE, 1000L));
    }

    /** The column's FE a tick, by grade. */
    public static long columnPower() {
        // Only the Low-grade base is read here; OxygenRules.columnPower turns it into the power
        // the column draws.
        return OxygenRules.columnPower(
            read(COLUMN_POWER, 80L));
    }
}
