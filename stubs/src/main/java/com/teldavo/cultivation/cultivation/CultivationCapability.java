// Replacement for the cultivation mod's `CultivationCapability`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Hands out each player's cultivation data, kept per player UUID for the life of the process (so
 * it outlasts respawns). A player seen for the first time is born a mortal with a full qi sea, a
 * spirit root and physique drawn from their UUID.
 */
public final class CultivationCapability {
    /** The server side's data, by player. */
    private static final Map<UUID, CultivationData> DATA = new ConcurrentHashMap<>();
    /** What the client side last received by a sync, by player. */
    private static final Map<UUID, CultivationData> CLIENT = new ConcurrentHashMap<>();

    private CultivationCapability() {
    }

    /** The player's data; empty for no player. */
    public static Optional<CultivationData> get(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        return Optional.of(DATA.computeIfAbsent(player.m_20148_(), CultivationCapability::born)); // getUUID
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
        CLIENT.put(id, data.copy());
    }

    /** The data the client side last received for a player, if any. */
    public static Optional<CultivationData> clientView(UUID id) {
        return Optional.ofNullable(CLIENT.get(id));
    }
}
