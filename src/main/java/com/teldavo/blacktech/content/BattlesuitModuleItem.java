/*
 * Holds one battlesuit module item, which carries a kind string and a grade that is clamped once
 * when the item is built. The static kindOf and gradeOf read those two values off any stack, so
 * other code can test stacks without casting. Crafting signs the new stack through RefinerMark.
 * Right-click use is handled only for the pill dispenser, and only on the server, where it hands
 * off to PillDispenser to unload, step the setting or load pills. The tooltip is built from
 * BattlesuitRules, SuitPoolRules, HeavenDefianceRules and PillDispenser, and does() picks the
 * first line for each kind.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * One battlesuit module: an item of a given kind and grade that fits into the suit's
 * sockets.
 */
public class BattlesuitModuleItem extends Item {
    /**
     * Compared as a literal string ("pill_dispenser", "qi_suppression_emitter" and the names in
     * does()) and appended to translation keys, so a kind that matches no case falls to the
     * default branch of does().
     */
    private final String kind;

    /** The module's grade, clamped by {@link BattlesuitRules#clampGrade}. */
    private final int grade;

    public BattlesuitModuleItem(String kind, int grade, Properties properties) {
        super(properties);
        this.kind = kind;
        // Clamped once here, so every rule call and array index below sees the value that
        // clampGrade returns rather than the raw constructor argument.
        this.grade = BattlesuitRules.clampGrade(grade);
    }

    public String kind() {
        return kind;
    }

    /** This module's grade. */
    public int grade() {
        return grade;
    }

    /** The kind of the module this stack is, or null when it is not one. */
    public static String kindOf(ItemStack stack) {
        // A null stack, an empty stack and a stack of any other item all give null, so callers can
        // pass any stack without checking its item first.
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof BattlesuitModuleItem module
                ? module.kind : null;
    }

    /** The grade of the module this stack is, or -1 when it is not one. */
    public static int gradeOf(ItemStack stack) {
        // Same checks as kindOf, but -1 marks a stack that is not a module, since an int cannot be
        // null.
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof BattlesuitModuleItem module
                ? module.grade : -1;
    }

    /** A crafted module is signed for the player who made it. */
    @Override
    public void m_7836_(ItemStack stack, Level level, Player player) {
        super.m_7836_(stack, level, player);
        // Signs after the base crafting behaviour runs, so the mark is the last change made to the
        // crafted stack.
        RefinerMark.sign(stack, player);
    }

    /**
     * Only the pill dispenser is used by hand: sneaking unloads it, using it with the
     * other hand empty changes its setting, and otherwise it loads pills from the other
     * hand.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Every kind except the pill dispenser keeps the plain item's use behaviour.
        if (!"pill_dispenser".equals(kind)) {
            return super.m_7203_(level, player, hand);
        }
        // On the client the stack is returned unchanged at once, so the dispenser's contents are
        // only changed by the server.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }
        String ns = "teldavo_black_tech";
        if (player.m_36341_()) {
            // unload returns how many pills were handed back, and a count of 0 picks the "nothing"
            // message instead of "unloaded".
            int given = PillDispenser.unload(stack, player);
            player.m_5661_(Component.m_237110_(
                    "message." + ns + ".pill_dispenser." + (given > 0 ? "unloaded" : "nothing"),
                    MachineMenu.figure(given)).m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        // The pills come from whichever hand is not holding the dispenser, so the dispenser works
        // from either hand.
        ItemStack pills = player.m_21120_(
                hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND
                        : InteractionHand.MAIN_HAND);
        if (pills.m_41619_()) {
            // Other hand empty: step the dispenser's setting.
            int share = PillDispenser.set(stack);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12490_.m_203334_(),
                    SoundSource.PLAYERS, 0.4F, 1.4F);
            player.m_5661_(Component.m_237110_("message." + ns + ".pill_dispenser.set",
                    MachineMenu.figure(share)).m_130940_(ChatFormatting.AQUA), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        // Other hand holds something: try to load it as pills.
        int loaded = PillDispenser.load(stack, pills);
        if (loaded > 0) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12013_,
                    SoundSource.PLAYERS, 0.6F, 1.2F);
            player.m_5661_(Component.m_237110_("message." + ns + ".pill_dispenser.loaded",
                    MachineMenu.figure(loaded), MachineMenu.figure(10L))
                    .m_130940_(ChatFormatting.AQUA), true);
        } else {
            player.m_5661_(Component.m_237110_("message." + ns + ".pill_dispenser.refused",
                    MachineMenu.figure(10L)).m_130940_(ChatFormatting.GRAY), true);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * What the module does, its drain, the sockets it fits, its grade and, for the pill
     * dispenser, what it holds.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines,
            TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        String ns = "teldavo_black_tech";
        lines.add(does(stack).m_130940_(ChatFormatting.GRAY));
        if ("qi_suppression_emitter".equals(kind)) {
            lines.add(Component.m_237115_("tooltip." + ns + ".module." + kind + ".pressed")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Only kinds that SuitPoolRules.inStep accepts get the extra dark-aqua line.
        if (SuitPoolRules.inStep(kind)) {
            lines.add(Component.m_237115_("tooltip." + ns + ".module.in_step." + kind)
                    .m_130940_(ChatFormatting.DARK_AQUA));
        }
        // A kind with no drain at this grade (drain of 0 or less) shows no drain line at all.
        long drain = BattlesuitRules.drainPerSecond(kind, grade);
        if (drain > 0L) {
            lines.add(Component.m_237110_("tooltip." + ns + ".module.drain",
                    MachineMenu.figure(drain)).m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Each socket this kind fits, with the piece that socket sits on.
        for (int socket = 0; socket < BattlesuitRules.socketCount(); socket++) {
            // A kind can fit several sockets, and each match adds its own line that names the
            // socket and the piece that socket sits on.
            if (BattlesuitRules.fitsSocket(socket, kind)) {
                lines.add(Component.m_237110_("tooltip." + ns + ".module.socket",
                        Component.m_237115_("socket." + ns + "." + BattlesuitRules.socketName(socket)),
                        Component.m_237115_("piece." + ns + "."
                                + BattlesuitRules.PIECES[BattlesuitRules.socketPiece(socket)]))
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
        // The generation name is looked up by the clamped grade, and only for kinds that
        // BattlesuitRules treats as graded.
        if (BattlesuitRules.graded(kind)) {
            lines.add(Component.m_237110_("tooltip." + ns + ".module.grade",
                    Component.m_237115_("generation." + ns
                            + "." + BattlesuitRules.GENERATIONS[grade]))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        if ("pill_dispenser".equals(kind)) {
            // Both stores, then how to load and set it.
            for (String store : new String[] { "Healing", "Qi" }) {
                ItemStack held = PillDispenser.held(stack, store);
                // The store ids "Healing" and "Qi" map to the lower-case key parts "healing" and
                // "qi"; any other store would also read as "qi".
                String word = "Healing".equals(store) ? "healing" : "qi";
                lines.add((held.m_41619_()
                        ? Component.m_237110_("tooltip." + ns + ".pill_dispenser." + word + ".empty",
                                MachineMenu.figure(10L))
                        : Component.m_237110_("tooltip." + ns + ".pill_dispenser." + word,
                                MachineMenu.figure(held.m_41613_()),
                                MachineMenu.figure(10L), held.m_41786_()))
                        .m_130940_(ChatFormatting.DARK_AQUA));
            }
            lines.add(Component.m_237115_("tooltip." + ns + ".pill_dispenser.load")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            // Shows the first and last FEED_BELOW entries as the ends of the range the setting can
            // take.
            lines.add(Component.m_237110_("tooltip." + ns + ".pill_dispenser.setting",
                    MachineMenu.figure(PillDispenserRules.FEED_BELOW[0]),
                    MachineMenu.figure(PillDispenserRules.FEED_BELOW[PillDispenserRules.FEED_BELOW.length - 1]))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * The highest realm an emitter of this grade still suppresses, or null when it
     * suppresses every realm. Falls back to the plain name when the realm cannot be
     * resolved.
     */
    private static Component upTo(int grade) {
        // The grade is clamped again because this helper is static and takes any int; a null entry
        // in the table means no realm limit.
        String realm = HeavenDefianceRules.SUPPRESSES_UP_TO[BattlesuitRules.clampGrade(grade)];
        if (realm == null) {
            return null;
        }
        // Resolves the stored name to a Realm enum constant so the realm's own display name is
        // shown.
        try {
            return Realm.valueOf(realm).displayName();
        } catch (IllegalArgumentException | LinkageError e) {
            // An unknown name (IllegalArgumentException) or a Realm class that fails to link
            // (LinkageError) both fall back to showing the raw stored string.
            return Component.m_237113_(realm);
        }
    }

    /** The one line per kind that says what the module does at this grade. */
    private MutableComponent does(ItemStack stack) {
        // The base key is always built from the kind; some cases add ".flight", ".glide" or ".all"
        // to it.
        String key = "tooltip.teldavo_black_tech.module." + kind;
        return switch (kind) {
            case "crystal_reactor" -> Component.m_237110_(key,
                    MachineMenu.figure(BattlesuitRules.reactorStore(grade)));
            case "crystal_processor" -> Component.m_237110_(key, MachineMenu.figure(BattlesuitRules.processorRuns(grade)));
            case "suit_plating" -> Component.m_237110_(key,
                    MachineMenu.figure(BattlesuitRules.platingArmour(grade)),
                    MachineMenu.figure(BattlesuitRules.platingToughness(grade)));
            case "engine_unit" -> Component.m_237110_(key, MachineMenu.figure(
                    BattlesuitRules.engineSpeedPercent(grade)));
            case "lift_engine" -> Component.m_237110_(key, MachineMenu.figure(
                    BattlesuitRules.liftPercent(grade)),
                    MachineMenu.figure(BattlesuitRules.liftCost(grade)));
            case "air_processor" -> Component.m_237110_(key,
                    MachineMenu.figure(BattlesuitRules.airFillPerSecond(grade)));
            case "air_tank" -> Component.m_237110_(key,
                    BattlesuitRules.clock(BattlesuitRules.tankSeconds(grade)),
                    MachineMenu.figure(BattlesuitRules.tankSeconds(grade)));
            case "soundwave_unit" ->  Component.m_237110_(key,
                    MachineMenu.figure(BattlesuitRules.sensesReach(grade)));
            case "night_lens" ->  Component.m_237115_(key);
            // Wings either fly or only glide, depending on the grade.
            case "spiritual_wings" ->  BattlesuitRules.wingsFly(grade)
                    ? Component.m_237110_(key + ".flight",
                            MachineMenu.figure(BattlesuitRules.wingsFlightSpeedPercent(grade)))
                    : Component.m_237115_(key + ".glide");
            case "qi_shield_emitter" -> Component.m_237110_(key,
                    MachineMenu.figure(BattlesuitRules.shieldPoints(grade)),
                    MachineMenu.figure(BattlesuitRules.shieldRechargePerSecond(grade)),
                    MachineMenu.figure(10L));
            case "power_rune_array" -> Component.m_237110_(key,
                    MachineMenu.figure(BattlesuitRules.powerPercent(grade)),
                    MachineMenu.figure(BattlesuitRules.powerPercent(grade)));
            case "enhancement_rune_array" -> Component.m_237110_(key, MachineMenu.figure(
                    BattlesuitRules.enhanceQiPerSecond(grade)));
            case "air_paths" -> Component.m_237110_(key, MachineMenu.figure(1L),
                    MachineMenu.figure(BattlesuitRules.pathsDashPercent(grade)));
            // The share is read from the stack's own dispenser state, so the tooltip follows the
            // current setting; it is passed twice, once for each of the first two placeholders.
            case "pill_dispenser" -> Component.m_237110_(key,
                    MachineMenu.figure(PillDispenser.share(stack, 30)),
                    MachineMenu.figure(PillDispenser.share(stack, 30)), MachineMenu.figure(10L));
            case "awe_suppressor" ->  Component.m_237115_(key);
            case "qi_suppression_emitter" -> {
                var realm = upTo(grade);
                // No realm limit: the emitter suppresses every realm.
                yield realm == null
                        ? Component.m_237110_(key + ".all", MachineMenu.figure(
                                HeavenDefianceRules.suppressionReach(grade)))
                        : Component.m_237110_(key, MachineMenu.figure(
                                HeavenDefianceRules.suppressionReach(grade)), realm);
            }
            // Permille is turned into a whole percent by integer division, so 125 permille shows
            // as 12 and anything under 10 shows as 0.
            case "heaven_defying_core" ->  Component.m_237110_(key, MachineMenu.figure(
                            HeavenDefianceRules.defiancePermille(grade) / 10),
                    MachineMenu.figure(10L));
            case "tribulation_ground" ->  Component.m_237110_(key, MachineMenu.figure(
                            HeavenDefianceRules.groundPermille(grade) / 10),
                    MachineMenu.figure(100L));
            // A kind with no case of its own still gets a line under its own key, with the figure
            // 10 as its only argument.
            default ->  Component.m_237110_(key, MachineMenu.figure(10L));
        };
    }
}
