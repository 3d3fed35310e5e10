// Replacement for the cultivation mod's `SectCombatHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Sect rules in a fight: fellow disciples of one sect do not turn harmful effects on each other. */
public final class SectCombatHandler {
    private SectCombatHandler() {
    }

    /** Whether {@code user} may aim an offensive effect at {@code target}: not at a fellow sect member. */
    public static boolean canTargetOffensiveEffect(Player user, LivingEntity target) {
        if (user == null || !(target instanceof Player other) || other == user) return true;
        String mine = CultivationCapability.get(user).map(CultivationData::getSectId).orElse(null);
        String theirs = CultivationCapability.get(other).map(CultivationData::getSectId).orElse(null);
        return mine == null || !mine.equals(theirs);
    }
}
