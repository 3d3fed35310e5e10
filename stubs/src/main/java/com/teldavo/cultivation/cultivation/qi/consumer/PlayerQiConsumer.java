// Replacement for the cultivation mod's `PlayerQiConsumer`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi.consumer;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.qi.QiEcosystem;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player as a drinker of the world's qi: draws qi from the blocks around them and takes it in
 * as cultivation. Only a player who can absorb qi at all gets one.
 */
public final class PlayerQiConsumer {
    /** Blocks from the player, in each direction, that a draw reaches. */
    public static final int REACH = 3;

    private final ServerPlayer player;
    private final CultivationData data;

    private PlayerQiConsumer(ServerPlayer player, CultivationData data) {
        this.player = player;
        this.data = data;
    }

    /**
     * The consumer for this player, or null when they cannot absorb qi: no cultivation data, no
     * spirit root, or a loose immortal (whose body no longer takes in qi).
     */
    public static PlayerQiConsumer wrap(ServerPlayer player) {
        if (player == null) return null;
        Optional<CultivationData> found = CultivationCapability.get(player);
        if (found.isEmpty()) return null;
        CultivationData data = found.get();
        if (data.getSpiritRoot() == SpiritRoot.NONE || data.isLooseImmortal()) return null;
        return new PlayerQiConsumer(player, data);
    }

    /** Draws up to {@code wanted} qi from the blocks in reach and absorbs it; returns the qi drawn. */
    public int absorb(int wanted) {
        BlockPos at = player.m_20183_(); // blockPosition
        int drawn = 0;
        for (int dx = -REACH; dx <= REACH && drawn < wanted; dx++) {
            for (int dy = -REACH; dy <= REACH && drawn < wanted; dy++) {
                for (int dz = -REACH; dz <= REACH && drawn < wanted; dz++) {
                    drawn += QiEcosystem.drawBlock(player.m_9236_(), at.m_7918_(dx, dy, dz), wanted - drawn); // level, offset
                }
            }
        }
        if (drawn > 0) data.absorbQi(drawn);
        return drawn;
    }
}
