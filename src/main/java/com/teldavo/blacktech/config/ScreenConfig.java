/*
 * Declares the screen settings file as a Forge config spec and hands its values to the game rules.
 * The static block builds SPEC once, in two sections: reach, with one bounded entry per grade
 * named from MachineGrades, and power, with the power switch and the Inventory Screen's move cost.
 * The section comments quote the shipped figures, read from ScreenRules and ScreenPowerRules.
 * publish then copies the loaded values into static fields of those two classes, so it can run
 * only once the file is loaded, and it must run again after each change for the rules to follow
 * it.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.MachineGrades;
import com.teldavo.blacktech.content.ScreenPowerRules;
import com.teldavo.blacktech.content.ScreenRules;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * How far from what they show the screens may stand, and the power they draw (the
 * {@code config/teldavo_black_tech-screens.toml} file).
 */
public final class ScreenConfig {
    public static final String FILE = "teldavo_black_tech-screens.toml";

    private ScreenConfig() {}

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    /** How far from what they show each grade's screen may stand, in blocks, from low to immortal. */
    public static final ForgeConfigSpec.IntValue[] REACH;

    public static final ForgeConfigSpec.BooleanValue NEED_POWER;
    public static final ForgeConfigSpec.LongValue MOVE_COST;

    /**
     * Upper bound of every reach entry; the lower bound, 0, is the anywhere-in-its-world setting,
     * not a distance of nothing.
     */
    private static final int FARTHEST = 100000;
    /** Writes a number with its thousands grouped, for the file's comments. */
    private static String figure(long value) {
        // Locale.ROOT keeps the grouping the same on any machine, so 100000 is written 100,000.
        return String.format(Locale.ROOT, "%,d", value);
    }

    static {
        // The grade figures come from ScreenRules.DEFAULT_REACH: the first entry for Low, and
        // entry length - 2, the last but one, for the grade the text calls Supreme, since the last
        // entry is the anywhere grade.
        BUILDER.comment(
                "",
                "  THE SCREENS",
                "",
                "  A screen shows what a Signal Link tied it to - a room's oxygen, a tank, a battery,",
                "  a chest, a machine - and its grade sets how far from it the screen may stand: as it",
                "  ships, " + figure(ScreenRules.DEFAULT_REACH[0]) + " blocks at Low, doubling each grade to "
                        + figure(ScreenRules.DEFAULT_REACH[ScreenRules.DEFAULT_REACH.length - 2]) + " at Supreme, and",
                "  anywhere in its world at Immortal - the Oxygen Detector's own reach. A detector of a",
                "  higher grade than the screen is read from as far as its own grade allows. Nought,",
                "  for any grade, is anywhere in the world.",
                "")
                .push("reach");

        // One entry per default reach, and GRADES must hold at least as many names, since index i
        // names entry i.
        REACH = new ForgeConfigSpec.IntValue[ScreenRules.DEFAULT_REACH.length];
        for (int i = 0; i < REACH.length; i++) {
            String grade = MachineGrades.GRADES.get(i);
            // Capitalises the first letter, so a grade "low" would give the key reachLow and the
            // comment's Low; an empty grade name would throw here.
            String name = grade.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + grade.substring(1);
            REACH[i] = BUILDER
                    .comment("How far a " + name + "-grade screen may stand from what it shows, in blocks; nought for anywhere in its world.")
                    .defineInRange("reach" + name, ScreenRules.DEFAULT_REACH[i], 0, FARTHEST);
        }
        BUILDER.pop();

        // Only the off or unlinked draw is a literal here. The linked range and the Immortal
        // screen's own store, converted from 1,000,000 J by feOfJoules, are read from
        // ScreenPowerRules.
        BUILDER.comment(
                "",
                "  POWER",
                "",
                "  A screen draws Forge Energy by what it does, a second for each block of it - as it ships,",
                "  " + figure(10L) + " FE switched off or unlinked; linked, " + figure(ScreenPowerRules.leastWorking())
                        + " FE for a redstone signal or an inventory up to",
                "  " + figure(ScreenPowerRules.dearest()) + " FE for a machine's own figures - through its back, or any current from a Wireless",
                "  Power Emitter in reach. An Immortal screen is made holding "
                        + figure(ScreenPowerRules.feOfJoules(1000000L)) + " FE of its own (" + figure(1000000L) + " J),",
                "  spent once its feed runs dry and carried on its item when it is broken. Without power a",
                "  screen says Offline and shows nothing of what it is linked to. Off, screens show as they",
                "  always did, and an Inventory Screen's moves cost nothing.",
                "")
                .push("power");
        NEED_POWER = BUILDER.comment("Whether a screen needs power to show anything.").define("needPower", true);
        MOVE_COST = BUILDER
                .comment("What an Inventory Screen pays for each move into or out of its inventory through its window, in FE - a stack, half",
                        "of one or a single thing alike. Moving things inside an inventory costs nothing. Nought makes every move free.")
                .defineInRange("moveCost", 10L, 0L, 1_000_000L);
        BUILDER.pop();

        // Built only after both sections are popped, so the spec holds them as the reach and power
        // tables.
        SPEC = BUILDER.build();
    }

    public static void publish() {
        // Cloning the defaults gives an array of the right length without writing into
        // DEFAULT_REACH; each slot is then overwritten with its loaded value.
        int[] reach = ScreenRules.DEFAULT_REACH.clone();
        for (int i = 0; i < reach.length; i++) {
            reach[i] = REACH[i].get();
        }
        // The filled array replaces the old one in a single assignment rather than being written
        // in place.
        ScreenRules.reachSettings = reach;
        ScreenRules.powerNeeded = NEED_POWER.get();
        ScreenPowerRules.moveCost = MOVE_COST.get();
    }
}
