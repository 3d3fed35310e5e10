// Replacement for the cultivation mod's `CultivationCapability`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Hands out each player's cultivation data, kept per player UUID for as long as the same server
 * runs (so it outlasts respawns); like the rest of a player's save it belongs to that server's
 * world, so a newly started server begins with none. A player seen for the first time is born a
 * mortal with a full qi sea, a spirit root and physique drawn from their UUID.
 */
public final class CultivationCapability {
    /** The server side's data, by player. */
    private static final Map<UUID, CultivationData> DATA = new ConcurrentHashMap<>();
    /** What the client side last received by a sync, by player. */
    private static final Map<UUID, CultivationData> CLIENT = new ConcurrentHashMap<>();
    /** The server the data above belongs to. */
    private static MinecraftServer server;

    private CultivationCapability() {
    }

    /** The player's data; empty for no player. */
    public static Optional<CultivationData> get(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        forServerNow();
        return Optional.of(DATA.computeIfAbsent(player.m_20148_(), CultivationCapability::born)); // getUUID
    }

    /** Drops the data of a server that is no longer the one running. */
    private static synchronized void forServerNow() {
        MinecraftServer now = ServerLifecycleHooks.getCurrentServer();
        if (now != server) {
            server = now;
            DATA.clear();
            CLIENT.clear();
        }
    }

    private static CultivationData born(UUID id) {
        CultivationData data = new CultivationData();
        long seed = id.getMostSignificantBits() * 31 + id.getLeastSignificantBits();
        data.setSpiritRoot(SpiritRoot.draw(seed));
        data.setPhysique(Physique.draw(seed));
        return data;
    }

    /** Records what the client side now shows for this player (see CapabilityEvents.syncToClient). */
    public static void mirror(UUID id, CultivationData data) {
        forServerNow();
        CLIENT.put(id, data.copy());
    }

    /** The data the client side last received for a player, if any. */
    public static Optional<CultivationData> clientView(UUID id) {
        forServerNow();
        return Optional.ofNullable(CLIENT.get(id));
    }
}
