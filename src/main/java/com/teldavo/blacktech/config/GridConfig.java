/*
 * Declares the grid file's Forge spec in four sections (overclock, overseer, wires and holo) and
 * copies the loaded values into static fields of OverclockRules, NetworkRules, WireRules and
 * HoloRules. The static block defines every value in order on the shared BUILDER and then freezes
 * them into SPEC. Publish must run only once the file is loaded. The rules classes keep the
 * numbers it copied until it runs again.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.HoloRules;
import com.teldavo.blacktech.content.NetworkRules;
import com.teldavo.blacktech.content.OverclockRules;
import com.teldavo.blacktech.content.WireRules;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The grid config: {@value #FILE}. It sets the grid's ceilings: the fastest
 * a machine may run overclocked, how much an Overseer Core draws between
 * networks, the charge past which a broken wire jolts, and how far the holo
 * projectors may lift, scale and reach.
 */
public final class GridConfig {

    /** The file's name inside the config folder. */
    public static final String FILE = "teldavo_black_tech-grid.toml";

    private GridConfig() {}

    /**
     * Shared builder for the whole file. Each push, define and pop below appends to it in order,
     * so sections and keys land in the TOML in that order, and anything defined on it after SPEC
     * is built is not part of SPEC.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Assigned once, as the last step of the static block; none of the values below answer get()
     * until this spec has been loaded.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * The fastest any machine may be overclocked, in percent of its own pace:
     * 100 to 1,600, 1,600 as shipped. A machine set past the ceiling works at
     * the highest step under it.
     */
    public static final ForgeConfigSpec.LongValue OVERCLOCK_CEILING_PERCENT;

    /**
     * Most Forge Energy a core moves a tick between networks when it draws.
     */
    public static final ForgeConfigSpec.LongValue DRAW_FE_PER_TICK;

    /**
     * Most SE a core moves a second between networks when it draws.
     */
    public static final ForgeConfigSpec.LongValue DRAW_SE_PER_SECOND;

    /**
     * The charge past which a wire broken also jolts whoever stands beside
     * it, in the wire's own unit - 0, as shipped, never jolts.
     */
    public static final ForgeConfigSpec.LongValue JOLT_CHARGE;

    /**
     * How high over its projector a hologram may stand, in blocks.
     */
    public static final ForgeConfigSpec.IntValue HOLO_MOST_LIFT;

    /**
     * How large a hologram may be scaled, in percent of the station's own
     * size: 100 draws it as large as the station itself, 0 keeps it on the
     * projector's surface whatever a player asks. 200 as shipped, held to
     * the scale ladder's top.
     */
    public static final ForgeConfigSpec.IntValue HOLO_MOST_SCALE;

    /**
     * How far round its projector a network's blocks may be drawn from,
     * each way, in blocks.
     */
    public static final ForgeConfigSpec.IntValue HOLO_MOST_RADIUS;

    static {
        // The comment is written above the overclock table and push opens it, so the next key is
        // stored as overclock.ceilingPercent; each push here is closed by a pop before the next
        // section opens.
        BUILDER.comment(
            "",
            "  OVERCLOCKING",
            "",
            "  Every machine that works on a timer - the stone converters, the generators and the processors -",
            "  is overclocked in its window, in five steps: 100, 200, 400, 800 and 1,600 percent of its own",
            "  pace. Driven so many times as fast it pays the speed's square in power a tick - 100, 400,",
            "  1,600, 6,400 and 25,600 percent - and is fed first by the wires it stands on, so the machines",
            "  beside it on the same wires slow while it works.",
            "").push(
            "overclock");

        // Ships at its own upper bound, so a machine may reach the top step of 1,600 percent out
        // of the box; the lower bound of 100 means the ceiling can never forbid a machine's own
        // pace.
        OVERCLOCK_CEILING_PERCENT = BUILDER.comment(
                "The fastest any machine may be overclocked, as a percentage of its own pace: 100 holds every machine",
                "at its own pace; a machine set past the ceiling works at the highest step under it.")
            .defineInRange(
                "ceilingPercent", 1600L, 100L,
                1600L);

        BUILDER.pop();

        BUILDER.comment(
            "",
            "  THE OVERSEER",
            "",
            "  An Overseer Core names networks - Power and Life Support from the first, and any a player types,",
            "  up to 10 a core - and keeps its own list of the blocks in each. A network may be focused,",
            "  fed first on every run of wires it stands on; cut off; capped; or set to draw from another",
            "  network, the core moving power out of that network's stores into its own blocks.",
            "").push(
            "overseer");

        // Both draw limits ship at 10,000 but over different spans: at twenty ticks a second this
        // FE limit moves up to 200,000 FE a second, against 10,000 SE a second for the limit
        // below.
        DRAW_FE_PER_TICK = BUILDER.comment(
                "The most Forge Energy a core moves a tick out of the stores of a network another draws from.")
            .defineInRange("drawFePerTick", 10000L, 0L, 2_000_000_000L);

        DRAW_SE_PER_SECOND = BUILDER.comment(
                "The most SE a core moves a second out of the stores of a network another draws from.")
            .defineInRange("drawSePerSecond", 10000L, 0L, 1_000_000_000_000L);

        BUILDER.pop();

        BUILDER.comment(
            "",
            "  THE WIRES' CHARGE",
            "",
            "  Every FE Cable, Spirit Conduit and Immortal Conduit holds a little of what it carries: a Low FE",
            "  Cable 1000 FE, a Low Spirit Conduit 10 SE, a Low Immortal Conduit 10 ISE, and twice the grade below at",
            "  every grade above. A wire broken loses what it held with a spark and a crackle.",
            "").push(
            "wires");

        // Ships at 0, the bottom of its range; the top, a trillion, matches the SE draw limit's.
        JOLT_CHARGE = BUILDER.comment(
                "The charge past which a wire broken also jolts whoever stands beside it, in the wire's own unit:",
                "0 never jolts, as it ships.")
            .defineInRange("joltCharge", 0L, 0L, 1_000_000_000_000L);

        BUILDER.pop();

        BUILDER.comment(
            "",
            "  THE HOLO PROJECTORS IN THE SKY",
            "",
            "  A Holo Projector's hologram may stand high over it, be drawn as a share of the station's own",
            "  size, and show a network of an Overseer Core - every block of it within a radius of the",
            "  projector. Each is set in the projector's window and held by the ceiling here; a hologram",
            "  already set past a ceiling lowered comes down to it.",
            "").push(
            "holo");

        HOLO_MOST_LIFT = BUILDER.comment(
                "How high over its projector a hologram may stand, in blocks.")
            .defineInRange("mostLift", 250, 0, 1000);

        // The top of this range is the last entry of HoloRules.SCALES, read once when this class
        // initializes, so the setting can never exceed the largest scale step.
        HOLO_MOST_SCALE = BUILDER.comment(
                "How large a hologram may be drawn, as a percentage of the station's own size: 0 keeps every",
                "hologram on its projector's surface; 100 lets it be drawn as large as the station itself.")
            .defineInRange("mostScalePercent", 200, 0, HoloRules.SCALES[HoloRules.SCALES.length - 1]);

        // The shipped 120 is also the most allowed; the radius may not go under 10.
        HOLO_MOST_RADIUS = BUILDER.comment(
                "How far round its projector a network's blocks may be drawn from, each way, in blocks.")
            .defineInRange("mostRadius", 120, 10, 120);

        BUILDER.pop();

        // Built only after every section has been popped, so SPEC holds all seven values under
        // their dotted paths.
        SPEC = BUILDER.build();
    }

    /** Read the loaded file into the rules it prices. */
    public static void publish() {
        // Copies a snapshot into the rules classes, so it must follow every load or reload of the
        // file; before the file is loaded, get() throws IllegalStateException.
        OverclockRules.ceilingPercent = OVERCLOCK_CEILING_PERCENT.get();
        NetworkRules.drawFePerTick = DRAW_FE_PER_TICK.get();
        NetworkRules.drawSePerSecond = DRAW_SE_PER_SECOND.get();
        WireRules.joltCharge = JOLT_CHARGE.get();
        HoloRules.mostLift = HOLO_MOST_LIFT.get();
        HoloRules.mostScale = HOLO_MOST_SCALE.get();
        HoloRules.mostRadius = HOLO_MOST_RADIUS.get();
    }
}
