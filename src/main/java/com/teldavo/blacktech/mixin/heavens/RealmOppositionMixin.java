/*
 * Lets HeavenDefiance.carried decide the final damage that RealmOpposition.damage reports, after
 * the original method has already computed its reduced value.
 */
package com.teldavo.blacktech.mixin.heavens;

import com.teldavo.blacktech.content.HeavenDefiance;
import com.teldavo.cultivation.event.RealmOpposition;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 逆天而攻 · {@link com.teldavo.cultivation.event.RealmOpposition#damage} RETURN 注入。
 * 由 HeavenDefiance.carried 给出最终伤害，与原值不同时才改写返回值。
 */
@Mixin(value = RealmOpposition.class, remap = false)
public abstract class RealmOppositionMixin {

    @Inject(method = "damage", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void blacktech$carried(LivingEntity hurt, DamageSource source, LivingEntity attacker,
                                          float amount, CallbackInfoReturnable<Float> cir) {
        // blunted is the original method's result. carried receives both this value and the raw
        // incoming amount.
        float blunted = cir.getReturnValueF();
        float carried = HeavenDefiance.carried(hurt, attacker, amount, blunted);
        // Only a changed value is written back. For example, if an amount of 10 is blunted to 4
        // and carried also returns 4, the original return is left in place.
        if (carried != blunted) {
            cir.setReturnValue(carried);
        }
    }
}
