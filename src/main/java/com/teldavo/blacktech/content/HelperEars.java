/*
 * Passes each non-blank chat message to the helpers of holo projectors near the speaker. The event
 * handler only checks its input and queues answer() on the server's executor. answer() tries each
 * projector within 20 blocks, first that projector's own helper and then any helper serving its
 * position, and stops at the first that takes the words.
 */
package com.teldavo.blacktech.content;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The ears: passes what a player says in chat to the helpers of the holo
 * projectors near them.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HelperEars {
    private HelperEars() {
    }

    @SubscribeEvent
    public static void onHelperHeard(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String said = event.getRawText();
        // Messages with no player or no words are ignored without queuing any work.
        if (player == null || said == null || said.isBlank()) return;
        // Answer on the server thread.
        player.f_8924_.execute(() -> answer(player, said));
    }

    /**
     * Offers the words to each nearby projector's helper, then to the helper
     * serving that projector's place; the first that takes them answers.
     */
    private static void answer(ServerPlayer player, String said) {
        // The work runs later, so the player may have left by then.
        if (player.m_213877_()) return; // the player may have left meanwhile
        for (HoloProjectorBlockEntity projector : HoloWatch.near(player.m_9236_(), player.m_20182_(), 20.0)) {
            // Inside one projector, its own helper gets the first chance and the helper serving
            // its position gets the second; any helper that takes the words ends the search.
            if (projector.helper().heard(player, said, projector)) return;
            HoloHelper worn = HoloHelper.serving(player.m_9236_(), projector.m_58899_());
            if (worn != null && worn.heard(player, said, projector)) return;
        }
    }
}
