/*
 * Defines the suit-opening key and, once per client tick, turns its queued presses into at most
 * one action. If the suit is worn, that action is a request to the server to open the suit.
 * Otherwise a not-worn status message is shown, unless another binding shares the key, so pressing
 * that key for its other purpose does not also show the message.
 */
package com.teldavo.blacktech.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.teldavo.blacktech.content.SuitMenu;
import com.teldavo.blacktech.content.SuitNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The key that opens the suit.
 *
 * The not-worn message is shown only when no other binding shares the key.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SuitKeys {
    private SuitKeys() {
    }

    /**
     * Active only in the in-game conflict context, with 59 as its default key code in the keysym
     * space; the category key groups it in the controls list.
     */
    public static final KeyMapping OPEN_SUIT = new KeyMapping("key.teldavo_black_tech.suit_window",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 59,
            "key.categories.teldavo_black_tech");

    /** When the key press is answered with a message. */
    public static final class Rules {
        private Rules() {
        }

        /** Tell the unworn only when nothing else asks the same key to mean something. */
        public static boolean tellNotWorn(boolean worn, boolean shared) {
            return !worn && !shared;
        }
    }

    /** Whether another binding uses the same key as ours. */
    static boolean shared(Minecraft game) {
        // With no options or no binding array yet, nothing can share the key, so the answer is
        // false.
        if (game.f_91066_ == null || game.f_91066_.f_92059_ == null) return false;
        for (KeyMapping other : game.f_91066_.f_92059_)
            if (other != null && other != OPEN_SUIT && other.m_90850_(OPEN_SUIT)) return true;
        return false;
    }

    @SubscribeEvent
    public static void onSuitKeyTick(TickEvent.ClientTickEvent event) {
        // Only the end phase is handled, so presses are read once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft game = Minecraft.m_91087_();
        boolean asked = false;
        // Every queued press is consumed even when ignored, so leftover presses cannot fire on a
        // later tick. The asked flag limits the action to the first usable press, and presses
        // while f_91074_ is null or f_91080_ is set are dropped.
        while (OPEN_SUIT.m_90859_()) {
            if (asked || game.f_91074_ == null || game.f_91080_ != null) continue;
            asked = true;

            boolean worn = SuitMenu.wearsSuit(game.f_91074_);
            if (worn) {
                SuitNetwork.CHANNEL.sendToServer(new SuitNetwork.Open());
            } else if (Rules.tellNotWorn(false, shared(game))) {
                game.f_91074_.m_5661_(
                        Component.m_237115_("message.teldavo_black_tech.suit.not_worn"), true);
            }
        }
    }
}
