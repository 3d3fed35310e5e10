// Replacement for the cultivation mod's `EternalQiTechnique`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.technique;

import net.minecraft.world.entity.LivingEntity;

/**
 * The eternal qi technique: a being who has mastered it (a flag in its persistent data) keeps its
 * qi flowing under any realm pressure.
 */
public final class EternalQiTechnique {
    /** Persistent-data flag: the being has mastered the technique. */
    public static final String MASTERED = "teldavo_cultivation.eternalQi";

    private EternalQiTechnique() {
    }

    /** Whether realm suppression cannot touch this being. */
    public static boolean isSuppressionImmune(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(MASTERED); // getBoolean
    }
}
