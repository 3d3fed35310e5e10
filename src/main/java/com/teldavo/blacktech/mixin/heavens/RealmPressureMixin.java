/*
 * Runs at the start of RealmPressureHandler.isSuppressed. When HeavenDefiance.shedsAwe holds for
 * the entity, it answers false at once, so the original check never runs.
 */
package com.teldavo.blacktech.mixin.heavens;

import com.teldavo.blacktech.content.HeavenDefiance;
import com.teldavo.cultivation.event.RealmPressureHandler;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 逆天无威 · {@link com.teldavo.cultivation.event.RealmPressureHandler#isSuppressed} HEAD 注入。
 * HeavenDefiance.shedsAwe 为真时直接判为未被压制。
 */
@Mixin(value = RealmPressureHandler.class, remap = false)
public abstract class RealmPressureMixin {

    @Inject(method = "isSuppressed", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void blacktech$shedsAwe(LivingEntity player, CallbackInfoReturnable<Boolean> cir) {
        // When shedsAwe is false, nothing is set and the original method carries on with its own
        // logic. This hook can only clear suppression, never add it.
        if (HeavenDefiance.shedsAwe(player)) {
            cir.setReturnValue(false);
        }
    }
}
