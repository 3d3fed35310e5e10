// Replacement for the cultivation mod's `ClientOnlyGlowPacket`: only the members this mod calls.
package com.teldavo.cultivation.network;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Outlines entities on one player's screen only. Client and server share one process here, so
 * sending is recording, per receiving player, which entity ids glow until which game time.
 */
public final class ClientOnlyGlowPacket {
    /** Per receiving player: entity id to the game time its outline ends. */
    private static final Map<UUID, Map<Integer, Long>> GLOWING = new ConcurrentHashMap<>();

    private ClientOnlyGlowPacket() {
    }

    /** Outlines these entities for {@code ticks} on the player's screen; 0 ticks clears their outline. */
    public static void send(ServerPlayer player, List<Integer> entityIds, int ticks) {
        if (player == null || entityIds == null) return;
        Map<Integer, Long> shown = GLOWING.computeIfAbsent(player.m_20148_(), id -> new ConcurrentHashMap<>()); // getUUID
        long now = player.m_9236_().m_46467_(); // level, getGameTime
        for (Integer id : entityIds) {
            if (id == null) continue;
            if (ticks <= 0) shown.remove(id);
            else shown.put(id, now + ticks);
        }
    }

    /** Whether the player's screen outlines this entity at game time {@code now}. */
    public static boolean glows(UUID player, int entityId, long now) {
        Map<Integer, Long> shown = GLOWING.get(player);
        Long until = shown == null ? null : shown.get(entityId);
        return until != null && until > now;
    }
}
