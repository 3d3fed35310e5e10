/*
 * Declares the client's own look settings as one ForgeConfigSpec and offers a static reader for
 * each value. The static blocks and field initializers run top to bottom, so each section's
 * heading and push must come before its fields, and each pop before the next section. SPEC is
 * built only after the last pop. Every reader catches the IllegalStateException that Forge's
 * config values throw when read before their file is loaded, and returns the shipped default
 * instead. Some readers first pass the value through BayOpeningRules, HoloLookRules or
 * ImageSwitch.Rules.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.BayOpeningRules;
import com.teldavo.blacktech.content.HoloLookRules;
import com.teldavo.blacktech.content.ImageSwitch;

import java.util.function.IntUnaryOperator;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The client's own look settings: the Battlesuit's halo, the hollow images of a
 * multiblock, the holograms, the Battlesuit Bay's opening and the machines' volume.
 * Each reader falls back to its shipped default until the config is loaded.
 */
public final class SuitLookConfig {

    /** The config file's name. */
    public static final String FILE = "teldavo_black_tech-client.toml";
    /**
     * The one builder shared by every static block and field below. Java runs static initializers
     * in source order, so a field's place in this file decides which pushed section its key is
     * written under.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    static {
        // The comment attaches to the "battlesuit" section that push opens. SHOW_HALO, the next
        // define, lands inside it as battlesuit.showHalo.
        BUILDER.comment(
                "",
                "  THE BATTLESUIT, AS YOU SEE IT",
                "",
                "  A powered Mystic Skeleton Battlesuit wears a halo behind its wearer's head - a ring",
                "  of light turning slowly, larger and finer at every generation - and its seams pulse",
                "  with light. These settings are your own: they change what your game shows, for every",
                "  suit you see, and nothing on a server.",
                ""
        ).push("battlesuit");
    }

    /** Whether a powered Battlesuit shows its halo behind the wearer's head at all. */
    public static final ForgeConfigSpec.BooleanValue SHOW_HALO = BUILDER
            .comment("Whether a powered Battlesuit shows its halo behind the wearer's head. false hides every halo.")
            .define("showHalo", true);

    static {
        // Closing "battlesuit" first keeps "images" at the top level. Without this pop, every key
        // below would nest under battlesuit.images.
        BUILDER.pop();
        BUILDER.comment(
                "",
                "  THE HOLLOW IMAGE OF A MULTIBLOCK",
                "",
                "  Holding a multiblock's controller, or the Formation Diagram for every one, near a",
                "  controller whose multiblock is not built whole shows the blocks it still lacks as",
                "  hollow blocks where they go, and any wrong block in red. Your own setting: it changes",
                "  what your game shows, and nothing on a server.",
                ""
        ).push("images");
    }

    /** Whether the image shows one layer at a time, the lowest still lacking first. */
    public static final ForgeConfigSpec.BooleanValue IMAGE_ONE_LAYER = BUILDER
            .comment("Whether the image shows one layer at a time, the lowest still lacking first, the layer key (N"
                    + " as it ships) stepping to the next. false shows the whole image at once.")
            .define("oneLayerAtATime", false);

    /** Whether the hollow images and a multiblock's outline are drawn at all. */
    public static final ForgeConfigSpec.BooleanValue SHOW_IMAGES = BUILDER
            .comment("Whether the hollow images and a multiblock's outline are drawn at all. false draws neither.")
            .define("showImages", true);

    /** How far from you an image is looked for. */
    public static final ForgeConfigSpec.IntValue IMAGE_REACH = BUILDER
            .comment("How far from you a controller's hollow image is looked for, in blocks every way.")
            .defineInRange("imageReach", 20, 10, 60);

    /** How solid the hollow blocks are drawn. */
    public static final ForgeConfigSpec.IntValue IMAGE_STRENGTH = BUILDER
            .comment("How solid the hollow blocks, their outlines and a wrong block's wash are drawn, in"
                    + " hundredths of the look as it ships: lower is clearer, higher more solid.")
            .defineInRange("imageStrengthPercent", 100, 10, 200);

    /** The colour a hollow block is outlined in. */
    public static final ForgeConfigSpec.ConfigValue<String> IMAGE_OUTLINE_COLOUR = BUILDER
            .comment("The colour a hollow block is outlined in, as six hexadecimal digits - \"#55FFFF\". Empty is"
                    + " white.")
            .define("imageOutlineColour", "");

    /** The colour a wrong block is washed and outlined in. */
    public static final ForgeConfigSpec.ConfigValue<String> IMAGE_WRONG_COLOUR = BUILDER
            .comment("The colour a wrong block is washed and outlined in, as six hexadecimal digits. Empty is red.")
            .define("imageWrongColour", "");

    /** How long an outline lasts after it is checked. */
    public static final ForgeConfigSpec.IntValue OUTLINE_SECONDS = BUILDER
            .comment("How long a multiblock's outline lasts after it is checked, in seconds. 0 never draws it.")
            .defineInRange("outlineSeconds", 10, 0, 600);

    /** How far you may walk from the controller an image was switched on at. */
    public static final ForgeConfigSpec.IntValue IMAGE_LEAVE_BLOCKS = BUILDER
            .comment("A right-click on a controller switches its hollow image on, and the same click again switches"
                    + " it off. How far you may walk from that controller, in blocks, before its switch is let go and"
                    + " the image goes off by itself. It also goes off the moment the multiblock is built whole, and"
                    + " when you leave the world.")
            .defineInRange("imageLeaveBlocks", 40, 10, 200);

    static {
        // Same pop-then-push step for the next section. Moving a define above this line would file
        // it under images instead of holograms.
        BUILDER.pop();
        BUILDER.comment(
                "",
                "  THE HOLOGRAMS, AS YOU SEE THEM",
                "",
                "  A Holo Projector draws its station in light over its lens, at the size and in the",
                "  colours its window sets. These settings are your own: they change how your game draws",
                "  every hologram, and nothing a projector keeps or a server sends.",
                ""
        ).push("holograms");
    }

    /** Whether the holograms are drawn at all. */
    public static final ForgeConfigSpec.BooleanValue SHOW_HOLOGRAMS = BUILDER
            .comment("Whether the holograms are drawn at all. false draws none, their lens's ring and beam with them.")
            .define("showHolograms", true);

    /** How large a hologram is drawn over its lens. */
    public static final ForgeConfigSpec.IntValue HOLOGRAM_SIZE = BUILDER
            .comment("How large a hologram is drawn over its lens, in hundredths of the size its window sets.")
            .defineInRange("hologramSizePercent", 100, 10, 400);

    /** How strong a hologram's light is drawn. */
    public static final ForgeConfigSpec.IntValue HOLOGRAM_STRENGTH = BUILDER
            .comment("How strong a hologram's light is drawn, in hundredths of its look: lower is more see-through,"
                    + " higher brighter.")
            .defineInRange("hologramStrengthPercent", 100, 10, 200);

    /** The colour the standing blocks are drawn in. */
    public static final ForgeConfigSpec.ConfigValue<String> HOLOGRAM_BODY_COLOUR = BUILDER
            .comment("The colour a hologram's standing blocks are drawn in, as six hexadecimal digits - \"#55FFFF\"."
                    + " Empty is the Dharma Body's pale jade. The added, damaged and missing blocks keep the colours"
                    + " each projector's window chooses.")
            .define("hologramBodyColour", "");

    static {
        // Ends "holograms" so the Bay keys that follow sit under their own "bay" path.
        BUILDER.pop();
        BUILDER.comment(
                "",
                "  THE BATTLESUIT BAY, AS YOU SEE IT",
                "",
                "  A Bay offers its suit in four stages, one after another: its glass swings open, the suit lifts on",
                "  its cradle, slides out of the side that faces you, and opens to take you; it draws back the same",
                "  way. When it starts and which side it opens to are the server's; how it looks is yours.",
                ""
        ).push("bay");
    }

    /** Ticks the glass takes to swing open. */
    public static final ForgeConfigSpec.IntValue BAY_GLASS_TICKS = BUILDER
            .comment("Ticks the glass takes to swing open (20 make a second). 0 opens it at once.")
            .defineInRange("glassTicks", 20, 0, 100);
    /** Ticks the suit takes to lift on its cradle. */
    public static final ForgeConfigSpec.IntValue BAY_LIFT_TICKS = BUILDER
            .comment("Ticks the suit takes to lift on its cradle.")
            .defineInRange("liftTicks", 10, 0, 100);
    /** Ticks the suit takes to slide out. */
    public static final ForgeConfigSpec.IntValue BAY_SLIDE_TICKS = BUILDER
            .comment("Ticks the suit takes to slide out.")
            .defineInRange("slideTicks", 20, 0, 100);
    /** Ticks the suit takes to open its plates. */
    public static final ForgeConfigSpec.IntValue BAY_PLATES_TICKS = BUILDER
            .comment("Ticks the suit takes to open its plates.")
            .defineInRange("platesTicks", 10, 0, 100);
    /** How high the suit lifts, in hundredths of a block. */
    public static final ForgeConfigSpec.IntValue BAY_LIFT = BUILDER
            .comment("How far the suit lifts, in hundredths of a block. 0 slides it out where it stands.")
            .defineInRange("liftHundredths", 10, 0, 10);
    /** How far the suit slides out, in hundredths of a block. */
    public static final ForgeConfigSpec.IntValue BAY_SLIDE = BUILDER
            .comment("How far the suit slides out, in hundredths of a block. 0 keeps it inside the Bay.")
            .defineInRange("slideHundredths", 100, 0, 100);
    /** How far the glass swings open, in degrees. */
    public static final ForgeConfigSpec.IntValue BAY_GLASS_DEGREES = BUILDER
            .comment("How far the glass swings open, in degrees.")
            .defineInRange("glassDegrees", 90, 0, 90);
    /** How far the open suit spreads its arms, in degrees: its legs part by half as much. */
    public static final ForgeConfigSpec.IntValue BAY_ARMS_DEGREES = BUILDER
            .comment("How far the open suit spreads its arms, in degrees; its legs part by half as much.")
            .defineInRange("armsDegrees", 20, 0, 40);

    static {
        // Ends "bay" before "sounds" opens.
        BUILDER.pop();
        BUILDER.comment(
                "",
                "  THE MACHINES, AS YOU HEAR THEM",
                "",
                "  Every machine of this mod - its hum while it works, and every sound played where it stands -",
                "  heard at a share of its own sound. Only your own game hears it this way.",
                ""
        ).push("sounds");
    }

    /** Every machine of this mod's own loudness: as they ship, down to 1 - never silence. */
    public static final ForgeConfigSpec.IntValue MACHINE_VOLUME = BUILDER
            .comment(
                    "How loud the machines are, in hundredths of their own sound: 100 as they ship, down to 1 - a machine",
                    "at work is always heard a little. The game's own Blocks slider still applies on top.")
            .defineInRange("machineVolumePercent", 100, 1, 100);

    static {
        // The last pop returns the builder to the top level before the spec is built below.
        BUILDER.pop();
    }

    /**
     * Must stay after every define and the final pop. The spec holds only what the builder had
     * when build ran, and static order guarantees that is everything above.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * Only static members, so no instance is ever made.
     */
    private SuitLookConfig() {
    }

    /**
     * Returns 100 before loading, the same as the define's default. Once loaded, the range 1 to
     * 100 means the result is never zero.
     */
    public static int machineVolume() {
        try {
            return MACHINE_VOLUME.get();
        } catch (IllegalStateException notYet) {
            return 100;
        }
    }

    /** A Bay setting read off the config through its rule, its shipped default until the config is loaded. */
    private static int bay(ForgeConfigSpec.IntValue value, IntUnaryOperator held, int shipped) {
        try {
            return held.applyAsInt(value.get());
        } catch (IllegalStateException notYet) {
            return shipped;
        }
    }

    /**
     * Each Bay reader's third argument repeats the default given to defineInRange above (20 here
     * for glassTicks). The two must be changed together, or the look before loading will differ
     * from the look after.
     */
    public static int bayGlassTicks() {
        return bay(BAY_GLASS_TICKS, BayOpeningRules::ticks, 20);
    }

    public static int bayLiftTicks() {
        return bay(BAY_LIFT_TICKS, BayOpeningRules::ticks, 10);
    }

    public static int baySlideTicks() {
        return bay(BAY_SLIDE_TICKS, BayOpeningRules::ticks, 20);
    }

    public static int bayPlatesTicks() {
        return bay(BAY_PLATES_TICKS, BayOpeningRules::ticks, 10);
    }

    /**
     * The lift's range is 0 to 10 hundredths, and its default of 10 sits at the top of that range.
     * The value passes through the lift rule rather than the ticks rule.
     */
    public static int bayLift() {
        return bay(BAY_LIFT, BayOpeningRules::lift, 10);
    }

    public static int baySlide() {
        // The slide's range is 0 to 100 with a default of 100. The value goes through
        // BayOpeningRules.slide.
        return bay(BAY_SLIDE, BayOpeningRules::slide, 100);
    }

    public static int bayGlassDegrees() {
        return bay(BAY_GLASS_DEGREES, BayOpeningRules::glassDegrees, 90);
    }

    public static int bayArmsDegrees() {
        // The arms' range is 0 to 40 with a default of 20. The value is read through
        // BayOpeningRules.armsDegrees.
        return bay(BAY_ARMS_DEGREES, BayOpeningRules::armsDegrees, 20);
    }

    /**
     * Same fallback pattern as showHalo, written inline rather than through read. The false
     * matches the define's default.
     */
    public static boolean imageOneLayer() {
        try {
            return IMAGE_ONE_LAYER.get();
        } catch (IllegalStateException notYet) {
            return false;
        }
    }

    public static boolean showImages() {
        // read returns a Boolean that is unboxed here. This cannot throw, because read falls back
        // to the non-null true when the value reads null.
        return read(SHOW_IMAGES, true);
    }

    public static int imageReach() {
        // Unlike the Bay readers, the fallback 20 also passes through HoloLookRules.reach. The
        // rule applies both before and after loading.
        return HoloLookRules.reach(read(IMAGE_REACH, 20));
    }

    public static int imageStrength() {
        return read(IMAGE_STRENGTH, 100);
    }

    /** The outline colour this setting names, resolved against the caller's own colour. */
    public static int imageOutlineColour(int own) {
        // Before and after loading, the same text reaches HoloLookRules.colour together with the
        // caller's own colour. Resolving that text is left entirely to that method.
        return HoloLookRules.colour(read(IMAGE_OUTLINE_COLOUR, ""), own);
    }

    public static int imageWrongColour(int own) {
        // Same resolution as the outline colour, using its own key. The caller supplies its own
        // colour again as own.
        return HoloLookRules.colour(read(IMAGE_WRONG_COLOUR, ""), own);
    }

    /** How far you may walk from an image's controller before its switch is let go. */
    public static int imageLeaveBlocks() {
        // Before loading, the shipped 40 still goes through ImageSwitch.Rules.leave, so both paths
        // share the rule.
        return ImageSwitch.Rules.leave(read(IMAGE_LEAVE_BLOCKS, 40));
    }

    public static long outlineTicks() {
        // The setting is stored in seconds but returned through HoloLookRules.ticks as a long. The
        // fallback of 10 seconds is converted the same way.
        return HoloLookRules.ticks(read(OUTLINE_SECONDS, 10));
    }

    public static boolean showHolograms() {
        return read(SHOW_HOLOGRAMS, true);
    }

    public static int hologramSize() {
        // A percentage of the window's size, returned as stored; it is not converted here, so the
        // caller applies the scaling.
        return read(HOLOGRAM_SIZE, 100);
    }

    public static int hologramStrength() {
        return read(HOLOGRAM_STRENGTH, 100);
    }

    public static int hologramBodyColour(int own) {
        // Uses the same colour resolution as the image colours, with the hologram's own key.
        return HoloLookRules.colour(read(HOLOGRAM_BODY_COLOUR, ""), own);
    }

    /** A value off the config, its shipped default until the config is loaded or when it reads null. */
    private static <T> T read(ForgeConfigSpec.ConfigValue<T> value, T shipped) {
        // Shared by every non-Bay reader except showHalo, imageOneLayer and machineVolume. A null
        // read gives the shipped value, so callers that unbox the result never see null.
        try {
            T got = value.get();
            return got == null ? shipped : got;
        } catch (IllegalStateException notYet) {
            return shipped;
        }
    }

    /**
     * Falls back to true, the define's default, so halos show even before loading.
     */
    public static boolean showHalo() {
        try {
            return SHOW_HALO.get();
        } catch (IllegalStateException notYet) {
            return true;
        }
    }
}
