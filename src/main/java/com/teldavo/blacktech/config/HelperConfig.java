/*
 * Declares the helper file's spec in three sections (alerts, voice and network) and serves each
 * setting through a static accessor that reads the live value on every call. The seven alert
 * switches are built in a loop from ALERT_KEYS and kept in SPEAKS in the same order, so an alert's
 * index picks its switch. Each accessor catches the IllegalStateException a value throws before
 * the spec is loaded and answers with the shipped value instead, so callers may ask at any time.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.HelperRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Each switch the holographic helper answers to - whether it calls out an
 * intruder, a sealed room's falling oxygen, a projector's falling energy, a
 * cultivator's falling qi, a stopped machine, a missing block or an opened
 * door - and how it speaks: how loud, how soon an alert calls again, at what
 * shares, and how far its network reaches. Each is read the moment it is
 * asked.
 */
public final class HelperConfig {

    /** The file's name inside the config folder. */
    public static final String FILE = "teldavo_black_tech-helpers.toml";

    private HelperConfig() {}

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec SPEC;

    /**
     * One switch per ALERT_KEYS row, in the same order, made unmodifiable so the index mapping
     * cannot shift after initialization.
     */
    private static final List<ForgeConfigSpec.BooleanValue> SPEAKS;

    /**
     * How loud the helper speaks, in hundredths of full: 0 keeps it
     * silent (its words are still written in chat when that switch is
     * thrown), 100 at full.
     */
    public static final ForgeConfigSpec.IntValue LOUDNESS;

    /**
     * How soon an alert that stays true speaks again, in seconds.
     */
    public static final ForgeConfigSpec.IntValue REPEAT_SECONDS;

    /**
     * The share of a full room's oxygen a sealed room in the box falls
     * under before the helper speaks, in hundredths.
     */
    public static final ForgeConfigSpec.IntValue OXYGEN_SHARE;

    /**
     * The share of its projector's store the projector's stored energy
     * falls under before the helper speaks, in hundredths.
     */
    public static final ForgeConfigSpec.IntValue ENERGY_SHARE;

    /**
     * The share of a cultivator's most qi the cultivator's qi falls under
     * before the helper speaks, in hundredths.
     */
    public static final ForgeConfigSpec.IntValue QI_SHARE;

    /**
     * Whether every line it speaks is also written in chat.
     */
    public static final ForgeConfigSpec.BooleanValue WORDS_IN_CHAT;

    /**
     * How far another projector may stand from the helper's own and still
     * join its network, in blocks: a cable joins any two regardless, so
     * this is the reach a projector needs none for.
     */
    public static final ForgeConfigSpec.IntValue NETWORK_REACH;

    /** The alert switches' names, in their order, with what each switch reads as. */
    private static final String[][] ALERT_KEYS = {
        {
            "speakIntruder",
            "Whether it calls out an intruder: a player not welcome in its box, or a hostile creature."
        },
        {
            "speakOxygenLow",
            "Whether it calls out a sealed room in its box whose oxygen falls under the share below."
        },
        {
            "speakEnergyLow",
            "Whether it calls out its projector's stored energy falling under the share below."
        },
        {
            "speakQiRequired",
            "Whether it calls out a cultivator in its box whose qi falls under the share below."
        },
        {
            "speakMachineStopped",
            "Whether it calls out a Black Tech machine in its station that stops: no power, empty or strained."
        },
        {
            "speakStructureBroken",
            "Whether it calls out a block of its station gone missing since its baseline."
        },
        {
            "speakDoorOpened",
            "Whether it calls out a door in its box opening."
        }
    };

    static {
        BUILDER.comment(
            "",
            "  THE HOLOGRAM HELPER",
            "",
            "  An artifact spirit set in a Holo Projector wakes as a helper standing in light over its lens.",
            "  It watches the projector's box and says aloud what goes wrong there, in its own voice, and writes",
            "  its words in chat for every player near it. Say its name in chat near the projector, then a word",
            "  it knows - status, oxygen, energy, qi, intruders, lights, voice, look, welcome or forget.",
            "").push(
            "alerts");

        // Each row's first entry becomes the key and its second the comment, and every switch
        // ships on; with the rows as they stand, SPEAKS.get(0) is speakIntruder and SPEAKS.get(6)
        // is speakDoorOpened.
        List<ForgeConfigSpec.BooleanValue> speaks = new ArrayList<>();
        for (String[] key : ALERT_KEYS) {
            speaks.add(BUILDER.comment(key[1]).define(key[0], true));
        }
        SPEAKS = Collections.unmodifiableList(speaks);

        // These four share the alerts section, so their keys are alerts.repeatSeconds and so on;
        // the accessors below repeat the same bounds and shipped values, so a change here must be
        // made there too.
        REPEAT_SECONDS = BUILDER.comment(
                "How soon an alert that stays true speaks again, in seconds.")
            .defineInRange("repeatSeconds", 60, 10, 600);

        OXYGEN_SHARE = BUILDER.comment(
                "The share of a full room's oxygen a sealed room falls under before it speaks, in hundredths.")
            .defineInRange("oxygenSharePercent", 50, 0, 100);

        ENERGY_SHARE = BUILDER.comment(
                "The share of its projector's store the stored energy falls under before it speaks, in hundredths.")
            .defineInRange("energySharePercent", 20, 0, 100);

        QI_SHARE = BUILDER.comment(
                "The share of a cultivator's most qi their qi falls under before it speaks, in hundredths.")
            .defineInRange("qiSharePercent", 10, 0, 100);

        BUILDER.pop();

        BUILDER.comment(
            "",
            "  HOW IT SPEAKS",
            "").push(
            "voice");

        // At 0 the helper is silent, but wordsInChat is a separate switch, so its lines can still
        // be written in chat.
        LOUDNESS = BUILDER.comment(
                "How loud it speaks, in hundredths of full. 0 keeps it silent: its words are still written.")
            .defineInRange("loudnessPercent", 100, 0, 100);

        WORDS_IN_CHAT = BUILDER.comment(
                "Whether every line it speaks is also written in chat, with the figures behind it.")
            .define("wordsInChat", true);

        BUILDER.pop();

        BUILDER.comment(
            "",
            "  ITS NETWORK",
            "",
            "  Every other Holo Projector joined to the helper's own by Black Tech's cables, however far, or standing",
            "  within the reach below, is part of its network: the helper watches that projector's box too, speaks",
            "  of what it saw there from that projector, and answers a line said near it.",
            "").push(
            "network");

        // Projectors joined by cable are in the network whatever this is set to; the reach only
        // covers projectors without a cable, and never goes under 10 blocks.
        NETWORK_REACH = BUILDER.comment(
                "How far another projector may stand from the helper's own and join its network without a cable, in blocks.")
            .defineInRange("networkReach", 50, 10, 200);

        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    /**
     * Whether the line under its index speaks - a line that is no alert,
     * or a config not yet loaded, reads as on.
     */
    public static boolean speaks(int line) {
        // Indexes that HelperRules.alert does not count as alerts skip SPEAKS entirely and read as
        // on.
        if (!HelperRules.alert(line)) {
            return true;
        }
        // Before the spec is loaded get() throws IllegalStateException; the switch then reads as
        // on, matching every switch's shipped value.
        try {
            return SPEAKS.get(line).get();
        } catch (IllegalStateException notYet) {
            return true;
        }
    }

    /** How loud, in hundredths of full. */
    public static int loudness() {
        // Each accessor passes its shipped value and the same bounds as its defineInRange, so a
        // repeatSeconds of 5 read from the file comes back as 10.
        return read(LOUDNESS, 100, 0, 100);
    }

    /** How soon a true alert speaks again, in seconds. */
    public static int repeatSeconds() {
        return read(REPEAT_SECONDS, 60, 10, 600);
    }

    /** The share a sealed room's oxygen falls under, in hundredths. */
    public static int oxygenShare() {
        return read(OXYGEN_SHARE, 50, 0, 100);
    }

    /** The share the stored energy falls under, in hundredths. */
    public static int energyShare() {
        return read(ENERGY_SHARE, 20, 0, 100);
    }

    /** The share a cultivator's qi falls under, in hundredths. */
    public static int qiShare() {
        return read(QI_SHARE, 10, 0, 100);
    }

    /** How far another projector may stand into the network, in blocks. */
    public static int networkReach() {
        return read(NETWORK_REACH, 50, 10, 200);
    }

    /** Whether every line it speaks is also written in chat. */
    public static boolean wordsInChat() {
        // Same fallback as speaks: on until the spec is loaded, as it ships.
        try {
            return WORDS_IN_CHAT.get();
        } catch (IllegalStateException notYet) {
            return true;
        }
    }

    /**
     * A live read, clamped into the given range; the shipped value stands
     * in until the config is loaded.
     */
    private static int read(ForgeConfigSpec.IntValue value, int shipped, int least, int most) {
        // Clamps with min, then max: for networkReach a read of 250 becomes min(200, 250) = 200,
        // then max(10, 200) = 200. The shipped value in the catch is returned unclamped, so
        // callers must pass one inside the bounds.
        try {
            return Math.max(least, Math.min(most, value.get()));
        } catch (IllegalStateException notYet) {
            return shipped;
        }
    }
}
