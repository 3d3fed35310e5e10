/*
 * Keeps the client's image switches for the current level in a map ordered from oldest to newest
 * pressing, and acts on them through the pressing hook, the sweep and the ghost query. A pressing
 * through click stores the new state from ImageSwitch.Rules, tells the player, and records when
 * and which way it went; Lines then catches the server's overlay answer to that pressing and
 * either cancels it or wraps it in the switch's own line. sweep drops switches whose lifetime has
 * ended, pinned gathers ghosts for those switched on, and keep clears everything whenever the
 * client level changes.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.config.SuitLookConfig;
import com.teldavo.blacktech.content.ImageSwitch;
import com.teldavo.blacktech.content.ShapeImages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-side switches that show a multiblock's ghost image at its unformed controller. */
public final class ImageSwitchClient {
    private ImageSwitchClient() {}

    /**
     * Builds a translation key under the mod's image switch prefix, e.g. for "on" or "far".
     */
    private static String key(String name) {
        return "message.teldavo_black_tech.image.switch." + name;
    }

    /**
     * Controller cell to kept switch value; order is the order of last pressing because click
     * removes and re-adds an entry, and reads go through ImageSwitch.Rules.state.
     */
    private static final Map<BlockPos, Integer> SWITCHES = new LinkedHashMap<>();
    /**
     * The level the map and the awaiting flag belong to, compared by identity.
     */
    private static net.minecraft.client.multiplayer.ClientLevel world;

    /** The last pressing, while the server's answer to it is still awaited. */
    private static long clickedAt = Long.MIN_VALUE;
    /**
     * Which way the last pressing went; it picks the joined_on or joined_off wrapper.
     */
    private static boolean clickedOn;
    /**
     * True from a pressing until its answer line is handled, the join window passes, or the level
     * changes.
     */
    private static boolean awaiting;

    private static void keep(net.minecraft.client.multiplayer.ClientLevel level) {
        // Other worlds' positions mean nothing here.
        if (level != world) {
            SWITCHES.clear();
            world = level;
            // A change of level also ends any wait, so a line in the new level is never taken as
            // the answer.
            awaiting = false;
        }
    }

    static int state(BlockPos pos) {
        Integer kept = SWITCHES.get(pos);
        // A cell with no entry counts as state 0, the same as off.
        return kept == null ? 0 : ImageSwitch.Rules.state(kept);
    }

    static boolean switched(BlockPos pos) {
        return state(pos) != 0;
    }

    /** One pressing of a controller, from the hook; returns whether its image is now on. */
    static boolean click(BlockPos controller, String instance) {
        Minecraft client = Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = client.f_91073_;
        LocalPlayer player = client.f_91074_;
        // Returns false and stores nothing without a level or player, or when images are off in
        // config.
        if (level == null || player == null || !SuitLookConfig.showImages()) return false;
        keep(level);

        BlockPos cell = controller.m_7949_();
        BlockState here = level.m_8055_(cell);
        // Only an unformed controller of the given instance takes a pressing; otherwise nothing
        // changes and false comes back.
        if (!instance.equals(ShapeImages.controllerOf(here))
                || ShapeImages.formed(level, cell, here, instance)) {
            return false;
        }
        // What the player holds decides how the pressing is taken.
        boolean held = ShapeImages.shows(
                WorksGhostClient.hands(player), instance);
        // The new state is kept at once, moved to the newest end of the map.
        int now = ImageSwitch.Rules.clicked(state(cell), held);
        // Removing first is needed because putting an existing key into a LinkedHashMap keeps its
        // old place.
        SWITCHES.remove(cell);
        SWITCHES.put(cell, now);
        // Keep at most 100 switches, dropping the oldest.
        java.util.Iterator<BlockPos> oldest = SWITCHES.keySet().iterator();
        // The iterator starts at the oldest entry; with 101 entries one pass removes only the
        // first, and the entry just added, being newest, is reached last.
        while (SWITCHES.size() > 100 && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }

        // Only a raw value of 1 counts as on, for both the message and the return value.
        boolean on = now == 1;
        Component partName = here.m_60734_().m_49954_();
        if (on) {
            Direction front = ShapeImages.front(instance, here, cell, player.m_146892_());
            // The on message counts the ghost pieces ShapeImages gives for the front it picks from
            // the player.
            int pieces = ShapeImages.ghosts(level, cell, here, instance, front).size();
            player.m_5661_(Component.m_237110_(key("on"), partName, pieces), true);
        } else {
            player.m_5661_(Component.m_237110_(key("off"), partName), true);
        }

        // Tick and direction are stored for Lines, which matches the server's answer against them.
        clickedAt = level.m_46467_();
        clickedOn = on;
        awaiting = true;
        WorksGhostClient.read(level, player);
        return on;
    }

    /** Drops the switches whose lifetime has ended, telling the player where the rules say so. */
    static void sweep(net.minecraft.client.multiplayer.ClientLevel level, LocalPlayer player) {
        // keep runs first so switches from another level are never checked against this one.
        keep(level);
        if (SWITCHES.isEmpty()) return;
        int leave = SuitLookConfig.imageLeaveBlocks();
        java.util.Iterator<Map.Entry<BlockPos, Integer>> all = SWITCHES.entrySet().iterator();
        while (all.hasNext()) {
            Map.Entry<BlockPos, Integer> kept = all.next();
            BlockPos cell = kept.getKey();
            boolean loaded = level.m_46749_(cell);
            // An unloaded cell gives no state and no instance; Rules.ends still decides, and no
            // message follows since here stays null.
            BlockState here = loaded ? level.m_8055_(cell) : null;
            String instance = loaded ? ShapeImages.controllerOf(here) : null;
            boolean done = instance != null && ShapeImages.formed(level, cell, here, instance);
            // Distance is taken to the cell's centre and weighed by the rules against the
            // configured leave distance.
            double distance = player.m_20275_(
                    cell.m_123341_() + 0.5, cell.m_123342_() + 0.5, cell.m_123343_() + 0.5);
            int why = ImageSwitch.Rules.ends(
                    loaded, instance != null, done, distance, leave);
            // Reason 0 keeps the switch; reason 1 uses the built message, any other reason the far
            // message.
            if (why == 0) continue;
            int was = kept.getValue();
            // Removal goes through the iterator so the walk over the map can go on.
            all.remove();
            if (ImageSwitch.Rules.tells(was, why) && here != null) {
                String template = key(why == 1 ? "built" : "far");
                player.m_5661_(Component.m_237110_(template, here.m_60734_().m_49954_()), true);
            }
        }
    }

    /** Ghosts of every switched-on controller that is loaded and not yet formed. */
    static List<ShapeImages.Ghost> pinned(net.minecraft.client.multiplayer.ClientLevel level,
            LocalPlayer player) {
        List<ShapeImages.Ghost> found = new ArrayList<>();
        for (Map.Entry<BlockPos, Integer> kept : SWITCHES.entrySet()) {
            // Only switches in state 1 pin ghosts.
            if (ImageSwitch.Rules.state(kept.getValue()) != 1) continue;
            BlockPos cell = kept.getKey();
            if (!level.m_46749_(cell)) continue;
            BlockState held = level.m_8055_(cell);
            String instance = ShapeImages.controllerOf(held);
            if (instance == null || ShapeImages.formed(level, cell, held, instance)) continue;
            found.addAll(ShapeImages.ghosts(
                    level, cell, held, instance,
                    ShapeImages.front(instance, held, cell, player.m_146892_())));
            // Stop once enough ghosts are gathered.
            if (found.size() >= 2000) break;
        }
        return found;
    }

    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onImageSwitchSetup(FMLClientSetupEvent event) {
            // The hook is installed through enqueueWork, which runs it on the main thread after
            // setup.
            event.enqueueWork(() -> ImageSwitch.hooks(ImageSwitchClient::click));
        }
    }

    /** Picks out the overlay line that answers the last pressing and hides or rewraps it. */
    @Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Lines {
        private Lines() {}

        @SubscribeEvent
        public static void onImageSwitchLine(ClientChatReceivedEvent.System event) {
            // Only overlay lines are looked at, and only while a pressing awaits its answer.
            if (!awaiting || !event.isOverlay() || event.getMessage() == null) return;
            net.minecraft.client.multiplayer.ClientLevel level = Minecraft.m_91087_().f_91073_;
            // A level change, or a line outside the join window for the pressing's tick, ends the
            // wait and leaves the line as it is.
            if (level == null || level != world
                    || !ImageSwitch.Rules.joins(level.m_46467_(), clickedAt)) {
                awaiting = false;
                return;
            }
            // Lines that are not translatable pass through while the wait goes on.
            if (!(event.getMessage().m_214077_() instanceof TranslatableContents line)) return;
            // Rules.answer maps the line's translation key, under the mod id, to 0, 1 or another
            // value.
            int answer = ImageSwitch.Rules.answer(
                    line.m_237508_(), "teldavo_black_tech");
            // Not an answer to the pressing: keep waiting.
            if (answer == 0) return;
            awaiting = false;
            // Answer 1 hides the server's line, as click has already shown the switch's own
            // message.
            if (answer == 1) {
                event.setCanceled(true);
                return;
            }
            // Otherwise the answer is wrapped in the switch's own line.
            event.setMessage(Component.m_237110_(
                    key(clickedOn ? "joined_on" : "joined_off"), event.getMessage()));
        }
    }
}
