/*
 * Declares the Battlesuit settings file as a Forge config spec, with three sections, bay,
 * wristband and hold, built in the static block into SPEC. Nothing is copied out ahead of time:
 * each value is read live by a static reader method on every call. Each reader calls get on its
 * entry, and most then pass the figure through a rules method from WristbandRules, BayOpeningRules
 * or SuitHold.Rules. If an IllegalStateException is thrown, as a Forge entry does when read before
 * its file is loaded, the reader returns a hard-coded figure equal to the shipped default, so
 * callers may ask at any time.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.BayOpeningRules;
import com.teldavo.blacktech.content.SuitHold;
import com.teldavo.blacktech.content.WristbandRules;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The suit and the Bay (the {@code config/teldavo_black_tech-suits.toml} file): the Bay's opening and its linger, the
 * Wristband's call, and the hold on a Battlesuit worn without its reactor. Each reader falls back to the figure as it
 * ships while the file is not yet loaded.
 */
public final class SuitConfig {
    public static final String FILE = "teldavo_black_tech-suits.toml";

    private SuitConfig() {}

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // --- The Bay: when it opens and where its suit steps out ---

    public static final ForgeConfigSpec.IntValue BAY_OPEN_REACH;
    /**
     * Ticks after the player leaves before the suit is drawn back, from 0 to 200.
     */
    public static final ForgeConfigSpec.IntValue BAY_LINGER;
    /**
     * Read through bayFrontFirst, which gives true before loading.
     */
    public static final ForgeConfigSpec.BooleanValue BAY_FRONT_FIRST;

    // --- The Wristband: how and how far the suit answers the call, and the fall it catches itself ---

    public static final ForgeConfigSpec.BooleanValue BAND_SENDS_NEAR;
    /**
     * Blocks a second, 20 to 200, passed through WristbandRules.speed when it is read.
     */
    public static final ForgeConfigSpec.IntValue RECALL_SPEED;
    public static final ForgeConfigSpec.IntValue RECALL_REACH;
    /**
     * Qi per call, 0 for free, read through WristbandRules.qiCost.
     */
    public static final ForgeConfigSpec.IntValue RECALL_QI;
    /**
     * The lower bound and the default are both 10, so the fall can only be set longer.
     */
    public static final ForgeConfigSpec.IntValue CATCH_FALL;

    // --- The wearer held until a Crystal Reactor is set in the Frame ---

    public static final ForgeConfigSpec.BooleanValue HOLD_WITHOUT_REACTOR;
    /**
     * Hundredths of normal pace, 0 to 100, read through SuitHold.Rules.pace.
     */
    public static final ForgeConfigSpec.IntValue HELD_PACE;

    static {
        BUILDER.comment(
                "",
                "  THE BATTLESUIT BAY",
                "",
                "  A Battlesuit Bay opens for the player who set it down as they come near: its doors slide",
                "  apart with a hiss, its arms unfold and the suit inside opens. Sneaking at the open Bay",
                "  with an empty hand steps into the suit - or out of it again.",
                "")
                .push("bay");

        // 0 turns off the Bay's own opening, and the upper bound keeps the reach within 30 blocks.
        BAY_OPEN_REACH = BUILDER
                .comment("How near the Bay's owner comes before it opens, in blocks. 0 never opens it by itself.")
                .defineInRange("openReach", 10, 0, 30);
        // At 20 ticks a second, the shipped 20 is one second.
        BAY_LINGER = BUILDER
                .comment("How long the Bay waits after its player has gone before it draws the suit back, in ticks (20 make a second).",
                        "Raise it if a player pacing at the edge of the reach sets it opening and shutting.")
                .defineInRange("lingerTicks", 20, 0, 200);
        BAY_FRONT_FIRST = BUILDER
                .comment("Whether the Bay opens from its front - its glass swinging open and the suit pushed out of it - whenever",
                        "the two blocks before it are clear. false opens the side that faces its player most.")
                .define("opensFromFront", true);
        BUILDER.pop();

        BUILDER.comment(
                "",
                "  THE WRISTBAND",
                "",
                "  A Wristband used on a Battlesuit Bay is bound to it. Used anywhere in the Bay's world, it calls the",
                "  suit: the suit leaves its Bay, flies to its wearer and puts itself on, piece by piece - if its Frame",
                "  holds an artifact spirit. Sneak and use it to set it to catch a fall: it then calls by itself.",
                 "")
                .push("wristband");

        RECALL_SPEED = BUILDER.comment("How fast the suit flies to its wearer, in blocks a second.")
                .defineInRange("recallSpeed", 80, 20, 200);
        RECALL_REACH = BUILDER.comment("How far from its Bay the call is heard, in blocks.")
                .defineInRange("recallReach", 10000, 100, 100000);
        RECALL_QI = BUILDER.comment("The qi a call takes from its wearer. 0 makes it free.")
                .defineInRange("recallQiCost", 100, 0, 100000);
        CATCH_FALL = BUILDER
                .comment("How far its wearer falls, in blocks, before a Wristband set to catch calls the suit by itself.")
                .defineInRange("catchFall", 10, 10, 100);
        BAND_SENDS_NEAR = BUILDER
                .comment("Whether a powered Bay sends its suit to a player carrying or wearing a Wristband bound to it as they come",
                        "within its reach: the suit leaves from its front, flies to them open and closes round them, piece by piece.",
                        "No artifact spirit and no qi are asked for. false leaves the suit for them to step into.")
                .define("sendsSuitNear", true);
        BUILDER.pop();

        BUILDER.comment(
                "",
                "  THE SUIT WITHOUT ITS REACTOR",
                "",
                "  A Battlesuit runs on the Crystal Reactor in its Frame. Worn without one - any piece of the suit",
                "  on and no reactor in the Frame worn with it - it is dead weight: its wearer cannot walk, run, jump,",
                "  swim or fly in it, and is told why once. They can still take it off, open their windows and talk.",
                "  A reactor with nothing in it does not hold them: the suit moves as plain armour until charged.",
                "  Creative and spectating players are never held.",
                "")
                .push("hold");

        HOLD_WITHOUT_REACTOR = BUILDER
                .comment("Whether a Battlesuit worn without a Crystal Reactor in its Frame holds its wearer. false lets it move as plain armour.")
                .define("holdWithoutReactor", true);
        // At 50, a held wearer keeps half their pace.
        HELD_PACE = BUILDER
                .comment("How much of their pace a held wearer keeps, in hundredths. 0 holds them still; 100 lets them walk at their",
                        "own pace, though they still cannot jump or fly.")
                .defineInRange("heldPace", 0, 0, 100);
        BUILDER.pop();

        // Built after the third pop, so the spec holds the bay, wristband and hold tables.
        SPEC = BUILDER.build();
    }

    /** The suit's flight to the wearer as it currently stands, in blocks a second. */
    public static int recallSpeed() {
        // The catch covers both the read and WristbandRules.speed, so an IllegalStateException
        // from either returns 80.
        try {
            return WristbandRules.speed(RECALL_SPEED.get());
        } catch (IllegalStateException notYet) {
            // 80 repeats the entry's default and must be changed along with it.
            return 80;
        }
    }

    /** How far from its Bay the call is still heard, as it currently stands, in blocks. */
    public static int recallReach() {
        try {
            // Falls back to 10000, the entry's default, when the read or WristbandRules.reach
            // throws.
            return WristbandRules.reach(RECALL_REACH.get());
        } catch (IllegalStateException notYet) {
            return 10000;
        }
    }

    /** The qi a call costs, as it currently stands. */
    public static int recallQiCost() {
        // Falls back to 100, the shipped qi cost.
        try {
            return WristbandRules.qiCost(RECALL_QI.get());
        } catch (IllegalStateException notYet) {
            return 100;
        }
    }

    /** The fall a catching Wristband waits out, as it currently stands. */
    public static int catchFall() {
        // Falls back to 10, which is also the lowest figure the file allows.
        try {
            return WristbandRules.catchFall(CATCH_FALL.get());
        } catch (IllegalStateException notYet) {
            return 10;
        }
    }

    /** How near a Bay's owner must come for it to open, as it currently stands. */
    public static int bayOpenReach() {
        try {
            // Falls back to the shipped 10 blocks; a loaded figure goes through
            // BayOpeningRules.reach.
            return BayOpeningRules.reach(BAY_OPEN_REACH.get());
        } catch (IllegalStateException notYet) {
            return 10;
        }
    }

    /** Whether a Bay opens from its front, as it currently stands. */
    public static boolean bayFrontFirst() {
        try {
            // No rules method here: the loaded boolean is returned as it stands, and true is
            // returned before loading.
            return BAY_FRONT_FIRST.get();
        } catch (IllegalStateException notYet) {
            return true;
        }
    }

    /** Whether a powered Bay sends its suit out to a player in reach, as it currently stands. */
    public static boolean bandSendsNear() {
        try {
            // The loaded value is returned as it stands, or true before loading.
            return BAND_SENDS_NEAR.get();
        } catch (IllegalStateException notYet) {
            return true;
        }
    }

    /** How long a Bay waits before drawing its suit back, as it currently stands. */
    public static int bayLinger() {
        try {
            // Falls back to 20 ticks, the shipped linger; a loaded figure goes through
            // BayOpeningRules.linger.
            return BayOpeningRules.linger(BAY_LINGER.get());
        } catch (IllegalStateException notYet) {
            return 20;
        }
    }

    /** Whether a suit without its reactor holds its wearer, as it currently stands. */
    public static boolean holdWithoutReactor() {
        try {
            // true before loading, so a wearer without a reactor is held just as with the shipped
            // setting.
            return HOLD_WITHOUT_REACTOR.get();
        } catch (IllegalStateException notYet) {
            return true;
        }
    }

    /** The held wearer's pace, as it currently stands, in hundredths. */
    public static int heldPace() {
        try {
            // Falls back to 0, the shipped pace, which holds the wearer still.
            return SuitHold.Rules.pace(HELD_PACE.get());
        } catch (IllegalStateException notYet) {
            return 0;
        }
    }
}
