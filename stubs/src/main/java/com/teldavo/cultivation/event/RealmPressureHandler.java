// Replacement for the cultivation mod's `RealmPressureHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

import net.minecraft.world.entity.LivingEntity;

/**
 * Realm pressure: a being under a stronger cultivator's pressure is suppressed until a game time
 * kept in its persistent data.
 */
public final class RealmPressureHandler {
    /** Persistent-data key holding the game time until which the pressure lasts. */
    public static final String PRESSURE_UNTIL = "teldavo_cultivation.realmPressureUntil";

    private RealmPressureHandler() {
    }

    /** Whether the being is under realm pressure now. */
    public static boolean isSuppressed(LivingEntity entity) {
        if (entity == null) return false;
        long until = entity.getPersistentData().m_128454_(PRESSURE_UNTIL); // getLong
        return until > entity.m_9236_().m_46467_(); // level, getGameTime
    }
}
