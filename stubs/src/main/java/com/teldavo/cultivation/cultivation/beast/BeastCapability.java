// Replacement for the cultivation mod's `BeastCapability`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.beast;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Hands out the beast cultivation of any living entity that is not a player. */
public final class BeastCapability {
    private BeastCapability() {
    }

    /** The entity's beast data; empty for no entity and for players (they have CultivationCapability). */
    public static Optional<BeastCultivationData> get(LivingEntity entity) {
        if (entity == null || entity instanceof Player) {
            return Optional.empty();
        }
        return Optional.of(new BeastCultivationData(entity.getPersistentData()));
    }
}
