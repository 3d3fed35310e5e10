// Replacement for the cultivation mod's `CapabilityEvents`: only the members this mod calls.
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;

import net.minecraft.server.level.ServerPlayer;

/** Keeps each player's client view of their cultivation in step with the server's. */
public final class CapabilityEvents {
    private CapabilityEvents() {
    }

    /**
     * Sends the player's cultivation data to their client. Client and server share one process
     * here, so the "packet" is a copy handed to the client side's view (CultivationCapability.clientView).
     */
    public static void syncToClient(ServerPlayer player) {
        if (player == null) return;
        CultivationCapability.get(player).ifPresent(data -> CultivationCapability.mirror(player.m_20148_(), data)); // getUUID
    }
}
