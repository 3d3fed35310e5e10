// Replacement for the cultivation mod's `SoulStateHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Soul states: a being whose soul has left its body (kept as a flag in its persistent data) can
 * only be reached by soul arts, not by ordinary means; nor can a wandering soul reach others so.
 */
public final class SoulStateHandler {
    /** Persistent-data flag: the being's soul is out of its body. */
    public static final String SOUL_OUT = "teldavo_cultivation.soulOut";

    private SoulStateHandler() {
    }

    /** Whether an ordinary effect from {@code user} can reach {@code target}. */
    public static boolean canOrdinaryAffect(Player user, LivingEntity target) {
        if (target == null) return false;
        if (target.getPersistentData().m_128471_(SOUL_OUT)) return false; // getBoolean
        return user == null || !user.getPersistentData().m_128471_(SOUL_OUT); // getBoolean
    }
}
