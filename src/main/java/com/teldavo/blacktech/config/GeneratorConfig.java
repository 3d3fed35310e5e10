/*
 * Declares the generator tunables in one Forge spec, in four sections: coal, lava, wind and
 * thunder. Each section opens with a header whose figures are formatted by figure, some of them
 * computed through GeneratorRules from shipped literals. Flue Pipe efficiency gets one key per
 * machine grade, sized and defaulted from GeneratorRules.DEFAULT_PIPE_EFFICIENCY. Nothing here
 * answers a caller directly: publish copies every loaded value into GeneratorRules' static fields,
 * and it has no fallback, so it must run only once the file has loaded. Until it runs,
 * GeneratorRules keeps whatever it held before.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.GeneratorRules;
import com.teldavo.blacktech.content.MachineGrades;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The generators' tunables: the Coal Road's generator and flue pipes, the lava
 * heat engine, the wind spirit mill and the thunder rod. Every figure is the
 * Low grade's.
 */
public final class GeneratorConfig {
    public static final String FILE = "teldavo_black_tech-generators.toml";

    private GeneratorConfig() {
    }

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.LongValue COAL_BURN_TICKS;
    public static final ForgeConfigSpec.LongValue COAL_FUME_PER_TICK;
    public static final ForgeConfigSpec.LongValue COAL_FUME_BUFFER;
    /**
     * Sized from the default table, so the loop in the static block and the copy in publish walk
     * the same grades; the entries are filled in the static block.
     */
    public static final ForgeConfigSpec.LongValue[] PIPE_EFFICIENCY = new ForgeConfigSpec.LongValue[GeneratorRules.DEFAULT_PIPE_EFFICIENCY.length];
    public static final ForgeConfigSpec.LongValue PIPE_FUME_PER_TICK;
    public static final ForgeConfigSpec.IntValue PIPE_WALK_LIMIT;
    public static final ForgeConfigSpec.LongValue LAVA_TANK;
    public static final ForgeConfigSpec.LongValue LAVA_PER_TICK;
    public static final ForgeConfigSpec.LongValue LAVA_FE_PER_BUCKET;
    public static final ForgeConfigSpec.LongValue LAVA_BUFFER;
    public static final ForgeConfigSpec.LongValue LAVA_PUSH_PER_TICK;
    public static final ForgeConfigSpec.IntValue WIND_LOW;
    public static final ForgeConfigSpec.IntValue WIND_HIGH;
    public static final ForgeConfigSpec.LongValue WIND_PER_TICK;
    public static final ForgeConfigSpec.LongValue WIND_RAIN_PERCENT;
    public static final ForgeConfigSpec.LongValue WIND_STORM_PERCENT;
    public static final ForgeConfigSpec.LongValue WIND_BUFFER;
    public static final ForgeConfigSpec.LongValue WIND_PUSH_PER_TICK;
    public static final ForgeConfigSpec.LongValue ROD_STRIKE;
    public static final ForgeConfigSpec.LongValue ROD_BUFFER;
    public static final ForgeConfigSpec.LongValue ROD_PUSH_PER_TICK;

    static {
        // The header is built from the shipped literals 200 and 40, not from the file, so it tells
        // the shipped figures however the file is edited. These literals repeat the defaults of
        // coalBurnTicks and coalFumePerTick below and must change with them.
        long coal = GeneratorRules.coalFume(200L, 40L);
        // Index 0 is the Low grade's efficiency, used for the header's example run of Low pipes.
        long lowPipe = GeneratorRules.DEFAULT_PIPE_EFFICIENCY[0];
        // The header text is written into the file's comments; the push after it opens the coal
        // section, which the pop before lava closes.
        BUILDER.comment("",
                "  THE COAL ROAD",
                "",
                "  A Coal Generator burns coal, charcoal and blocks of coal into coal fume, the raw and",
                "  filthy power of coal. It never gives Forge Energy itself: its fume leaves only into a",
                "  Flue Pipe on any face but its front, and the pipes scrub it into FE on the way to every",
                "  block that takes FE at their ends - one FE for each fume at the run's efficiency, that of",
                "  the lowest grade of pipe in it. With nowhere for its fume to go a generator chokes.",
                "",
                "  As it ships a coal burns for "
                        + figure(200L)
                        + " ticks at "
                        + figure(40L)
                        + " fume a tick, " + figure(coal) + " fume, and",
                "  a run of Low pipes makes "
                        + figure(GeneratorRules.scrubbed(coal, lowPipe))
                        + " FE of it. A block of coal is "
                        + figure(9L) + " coals. Every figure",
                "  is the Low grade's; the higher grades' come from the main file's ladders.",
                "").push("coal");
        COAL_BURN_TICKS = BUILDER
                .comment("How many ticks one coal burns for in a Low Coal Generator.")
                .defineInRange("coalBurnTicks", 200L, 1L, 1_000_000L);
        COAL_FUME_PER_TICK = BUILDER
                .comment("How much coal fume a Low Coal Generator's fire makes a tick.")
                .defineInRange("coalFumePerTick", 40L, 1L, 1_000_000L);
        COAL_FUME_BUFFER = BUILDER
                .comment("How much coal fume a Low Coal Generator holds before it chokes.")
                .defineInRange("coalFumeBuffer", 100_000L, 1L, 1_000_000_000L);
        // One key per grade, named pipeEfficiency_ plus MachineGrades.word(i). Renaming a grade's
        // word renames its key, and a file's entry under the old name is then not read.
        for (int i = 0; i < PIPE_EFFICIENCY.length; i++) {
            String grade = MachineGrades.word(i);
            // Each grade's default is its own entry in the default table, bounded from 0 to 100
            // percent.
            PIPE_EFFICIENCY[i] = BUILDER
                    .comment("How much of the fume a run of " + grade
                            + " Flue Pipes turns into Forge Energy, in percent. As it ships, "
                            + figure(GeneratorRules.DEFAULT_PIPE_EFFICIENCY[i]) + ".")
                    .defineInRange("pipeEfficiency_" + grade,
                            GeneratorRules.DEFAULT_PIPE_EFFICIENCY[i], 0L, 100L);
        }
        PIPE_FUME_PER_TICK = BUILDER
                .comment("How much coal fume a run of Low Flue Pipes carries a tick; a higher grade's by the speed ladder.")
                .defineInRange("pipeFumePerTick", 400L, 1L, 1_000_000_000L);
        PIPE_WALK_LIMIT = BUILDER
                .comment("The most pipes a Coal Generator follows to find the ends of its run, each time a pipe near it changes.")
                .defineInRange("pipeWalkLimit", 1000, 1, 100_000);
        BUILDER.pop();

        // The lava header's 10,000 and 10 are literals that repeat the defaults of
        // lavaForgeEnergyPerBucket and lavaPerTick; they do not follow the file.
        BUILDER.comment("",
                "  THE LAVA HEAT ENGINE",
                "",
                "  Lava in by the bucket or from any mod's pipe or tank, burnt into Forge Energy and given",
                "  out of every face but the top. As it ships a bucket of lava gives "
                        + figure(10_000L) + " FE at Low,",
                "  burnt " + figure(10L) + " mB a tick.",
                "").push("lava");
        // The floor of 1,000 mB keeps room for at least one whole bucket in a Low engine.
        LAVA_TANK = BUILDER
                .comment("How much lava a Low Lava Heat Engine holds, in mB.")
                .defineInRange("lavaTank", 10_000L, 1_000L, 1_000_000_000L);
        LAVA_PER_TICK = BUILDER
                .comment("How much lava a Low Lava Heat Engine burns a tick, in mB.")
                .defineInRange("lavaPerTick", 10L, 1L, 1_000_000L);
        LAVA_FE_PER_BUCKET = BUILDER
                .comment("How much Forge Energy a bucket of lava gives in a Low Lava Heat Engine.")
                .defineInRange("lavaForgeEnergyPerBucket", 10_000L, 0L, 1_000_000_000L);
        LAVA_BUFFER = BUILDER
                .comment("How much Forge Energy a Low Lava Heat Engine keeps ready for the machines beside it.")
                .defineInRange("lavaForgeEnergyBuffer", 100_000L, 1L, 1_000_000_000L);
        LAVA_PUSH_PER_TICK = BUILDER
                .comment("How much Forge Energy a Low Lava Heat Engine hands out a tick, to every taker together.")
                .defineInRange("lavaForgeEnergyOutPerTick", 1_000L, 0L, 1_000_000_000L);
        BUILDER.pop();

        BUILDER.comment("",
                "  THE WIND SPIRIT MILL",
                "",
                "  Forge Energy from the wind while the open sky is above it, more the higher it stands:",
                "  nothing at or below the low height, rising evenly to the whole rate at the high one, and",
                "  no more above it; more in rain and more again in a thunderstorm.",
                "").push("wind");
        // The two heights are bounded separately, each from -2000 to 2000, so a file may set high
        // at or below low; publish corrects that.
        WIND_LOW = BUILDER
                .comment("The height the wind starts at: a mill at or below it turns not at all.")
                .defineInRange("windLowHeight", 60, -2000, 2000);
        WIND_HIGH = BUILDER
                .comment("The height the wind is strongest at; a mill above it makes no more.")
                .defineInRange("windHighHeight", 260, -2000, 2000);
        WIND_PER_TICK = BUILDER
                .comment("How much Forge Energy a Low Wind Spirit Mill makes a tick at the high height in a clear sky.")
                .defineInRange("windForgeEnergyPerTick", 20L, 0L, 1_000_000L);
        WIND_RAIN_PERCENT = BUILDER
                .comment("What rain makes of the wind, in percent: 150 is half again.")
                .defineInRange("windRainPercent", 150L, 0L, 1_000L);
        WIND_STORM_PERCENT = BUILDER
                .comment("What a thunderstorm makes of the wind, in percent: 200 is twice.")
                .defineInRange("windStormPercent", 200L, 0L, 1_000L);
        WIND_BUFFER = BUILDER
                .comment("How much Forge Energy a Low Wind Spirit Mill keeps ready for the machines beside it.")
                .defineInRange("windForgeEnergyBuffer", 100_000L, 1L, 1_000_000_000L);
        WIND_PUSH_PER_TICK = BUILDER
                .comment("How much Forge Energy a Low Wind Spirit Mill hands out a tick, to every taker together.")
                .defineInRange("windForgeEnergyOutPerTick", 1_000L, 0L, 1_000_000_000L);
        BUILDER.pop();

        // The thunder header's 1,000,000 and 1,000 repeat the defaults of rodForgeEnergyPerStrike
        // and rodForgeEnergyOutPerTick.
        BUILDER.comment("",
                "  THE THUNDER ROD",
                "",
                "  A rod that draws the storm's lightning as the game's lightning rod does, from as far,",
                "  and banks each strike that lands on it. As it ships one strike gives a Low rod "
                        + figure(1_000_000L) + " FE,",
                "  handed out " + figure(1_000L) + " FE a tick.",
                "").push("thunder");
        ROD_STRIKE = BUILDER
                .comment("How much Forge Energy one strike gives a Low Thunder Rod.")
                .defineInRange("rodForgeEnergyPerStrike", 1_000_000L, 0L, 1_000_000_000L);
        ROD_BUFFER = BUILDER
                .comment("How much Forge Energy a Low Thunder Rod holds; what a strike brings past that runs to ground.")
                .defineInRange("rodForgeEnergyBuffer", 1_000_000L, 1L, 1_000_000_000L);
        ROD_PUSH_PER_TICK = BUILDER
                .comment("How much Forge Energy a Low Thunder Rod hands out a tick, to every taker together.")
                .defineInRange("rodForgeEnergyOutPerTick", 1_000L, 0L, 1_000_000_000L);
        BUILDER.pop();

        // Built after the thunder section's pop, so SPEC holds all four sections.
        SPEC = BUILDER.build();
    }

    /**
     * Groups thousands with commas under Locale.ROOT, whatever the machine's locale: 1000000
     * becomes 1,000,000, so header figures read the same everywhere.
     */
    private static String figure(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** Push the file's figures into the rules the machines run on. */
    public static void publish() {
        // Each get throws IllegalStateException if the file has not loaded, and nothing here
        // catches it. A call made too early stops partway, with the fields before it already set.
        GeneratorRules.coalBurnTicks = COAL_BURN_TICKS.get();
        GeneratorRules.coalFumePerTick = COAL_FUME_PER_TICK.get();
        GeneratorRules.coalFumeBuffer = COAL_FUME_BUFFER.get();
        // The clone only supplies a fresh array of the right length; every entry is overwritten
        // from the file before use.
        long[] efficiency = GeneratorRules.DEFAULT_PIPE_EFFICIENCY.clone();
        for (int i = 0; i < efficiency.length; i++) {
            efficiency[i] = PIPE_EFFICIENCY[i].get();
        }
        // GeneratorRules.pipeEfficiency is replaced by the new array, not written into, so code
        // still holding the old array keeps the old figures.
        GeneratorRules.pipeEfficiency = efficiency;
        GeneratorRules.pipeFumePerTick = PIPE_FUME_PER_TICK.get();
        GeneratorRules.pipeWalkLimit = PIPE_WALK_LIMIT.get();
        GeneratorRules.lavaTank = LAVA_TANK.get();
        GeneratorRules.lavaPerTick = LAVA_PER_TICK.get();
        GeneratorRules.lavaFePerBucket = LAVA_FE_PER_BUCKET.get();
        GeneratorRules.lavaBuffer = LAVA_BUFFER.get();
        GeneratorRules.lavaPushPerTick = LAVA_PUSH_PER_TICK.get();
        GeneratorRules.windLow = WIND_LOW.get();
        // Forces the high height at least one block above the low, so the rise always spans at
        // least one block. Low 60 with high 40 publishes high as 61, while low 60 with high 260
        // keeps 260.
        GeneratorRules.windHigh = Math.max(WIND_LOW.get() + 1, WIND_HIGH.get());
        GeneratorRules.windPerTick = WIND_PER_TICK.get();
        GeneratorRules.windRainPercent = WIND_RAIN_PERCENT.get();
        GeneratorRules.windStormPercent = WIND_STORM_PERCENT.get();
        GeneratorRules.windBuffer = WIND_BUFFER.get();
        GeneratorRules.windPushPerTick = WIND_PUSH_PER_TICK.get();
        GeneratorRules.rodStrike = ROD_STRIKE.get();
        GeneratorRules.rodBuffer = ROD_BUFFER.get();
        GeneratorRules.rodPushPerTick = ROD_PUSH_PER_TICK.get();
    }
}
