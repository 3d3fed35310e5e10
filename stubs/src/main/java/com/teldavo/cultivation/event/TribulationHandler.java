// Replacement for the cultivation mod's `TribulationHandler`: only the members this mod calls.
package com.teldavo.cultivation.event;

import net.minecraft.world.damagesource.DamageSource;

/** Heavenly tribulations: the lightning that strikes a cultivator at a breakthrough. */
public final class TribulationHandler {
    /** The message id of tribulation lightning's damage. */
    public static final String DAMAGE_ID = "teldavo_cultivation.tribulation";

    private TribulationHandler() {
    }

    /** Whether this damage comes from a tribulation. */
    public static boolean isTribulationDamage(DamageSource source) {
        return source != null && DAMAGE_ID.equals(source.m_19385_()); // getMsgId
    }
}
