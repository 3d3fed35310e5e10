// Replacement for the cultivation mod's `FlightAbilityLeaseHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.server.level.ServerPlayer;

/**
 * Flight leases: what lets a player fly without a flying item. The passive lease comes with the
 * realm: from golden core on, a cultivator can ride the wind on their own qi, as long as there is
 * qi left in their sea.
 */
public final class FlightAbilityLeaseHandler {
    /** The lowest realm whose cultivators fly on their own. */
    public static final Realm PASSIVE_FLIGHT_FROM = Realm.GOLDEN_CORE;

    private FlightAbilityLeaseHandler() {
    }

    /** Whether the player's passive lease still grants the ability to fly. */
    public static boolean passiveLeaseSuppliesMayfly(ServerPlayer player) {
        if (player == null) return false;
        return CultivationCapability.get(player)
                .map(data -> data.getRealm() != null
                        && data.getRealm().compareTo(PASSIVE_FLIGHT_FROM) >= 0
                        && data.getCurrentQi() > 0)
                .orElse(false);
    }
}
