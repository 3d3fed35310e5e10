// Replacement for the cultivation mod's `CultivationHarmEffect`: only the members this mod calls.
package com.teldavo.cultivation.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * A harm cultivation can do to a body (frozen meridians, a wounded dao heart, ...): a harmful
 * status effect that stays until it runs out or is mended.
 */
public class CultivationHarmEffect extends MobEffect {
    public CultivationHarmEffect(int colour) {
        super(MobEffectCategory.HARMFUL, colour);
    }
}
