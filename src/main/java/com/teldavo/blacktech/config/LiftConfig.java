/*
 * Declares the lift file's three settings in one lifts section and serves each through an accessor
 * that reads it live on every call. Before the spec is loaded, get() throws IllegalStateException,
 * which each accessor catches to answer with the shipped value.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.LiftRules;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The lift platforms: {@value #FILE}. How fast a platform glides, how long it
 * waits at a stop before leaving, and how far a stop calls it from - every
 * value read fresh each time it is asked.
 */
public final class LiftConfig {

    /** The file's name inside the config folder. */
    public static final String FILE = "teldavo_black_tech-lifts.toml";

    private LiftConfig() {}

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec SPEC;

    /**
     * How fast a platform glides, in tenths of a block a second: 40, as shipped,
     * is four blocks a second.
     */
    public static final ForgeConfigSpec.IntValue SPEED;

    /**
     * How long a platform waits at a stop before it leaves for the next, in
     * ticks: twenty is a second, forty (the default) two seconds.
     * 0 leaves the moment it docks.
     */
    public static final ForgeConfigSpec.IntValue WAIT;

    /**
     * How far, in blocks across, a lift stop calls its platform from, at any
     * height.
     */
    public static final ForgeConfigSpec.IntValue REACH;

    static {
        BUILDER.comment(
            "",
            "  THE LIFTS",
            "",
            "  A Lift Platform glides between the Lift Stops it knows - up, down, across or slanting - gathering its",
            "  pace from a stand and shedding it onto the next stop. Whoever stands on its deck as it leaves rides it",
            "  and is set down at the next stop. It is called from a stop by hand or by a redstone signal, and each",
            "  stop gives a signal while the lift is docked there.",
            "").push(
            "lifts");

        // Range 10 to 200 tenths, so a platform glides between one and twenty blocks a second.
        SPEED = BUILDER.comment(
                "How fast a Lift Platform glides, in tenths of a block a second: 40 is four blocks a second.")
            .defineInRange("speed", 40, 10, 200);

        // The top bound, 20 * 60, is 1,200 ticks: a minute at twenty ticks a second.
        WAIT = BUILDER.comment(
                "How long a Lift Platform waits at a stop before it leaves for the next, in ticks (twenty to a second).")
            .defineInRange("stopWait", 40, 0, 20 * 60);

        REACH = BUILDER.comment(
                "How far a Lift Stop calls a Lift Platform from, in blocks across, at any height.")
            .defineInRange("callReach", 100, 10, 1000);

        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    /** The glide, in tenths of a block a second - 40 until the config lays a value. */
    public static int speed() {
        try {
            // The read setting goes through LiftRules.speed before it is returned, but the
            // fallback 40 is returned as it is.
            return LiftRules.speed(SPEED.get());
        } catch (IllegalStateException notYet) {
            return 40;
        }
    }

    /** Ticks a lift waits at a stop before it leaves, clamped - two seconds until the config lays a value. */
    public static int waitTicks() {
        try {
            // Only the lower bound of 0 is reasserted here; the 1,200 top rests on the spec's
            // range.
            return Math.max(0, WAIT.get());
        } catch (IllegalStateException notYet) {
            return 40;
        }
    }

    /** The call reach, in blocks across, clamped - a hundred until the config lays a value. */
    public static int reach() {
        try {
            // Held to at least 10 blocks, the spec's own minimum; the 1,000 top is left to the
            // spec's range.
            return Math.max(10, REACH.get());
        } catch (IllegalStateException notYet) {
            return 100;
        }
    }
}
