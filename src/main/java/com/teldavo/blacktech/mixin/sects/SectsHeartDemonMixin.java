/*
 * Sends HeartDemon's near-immortal check in onPlayerTick and frailty to SectsBridge.isNearImmortal
 * instead of LifespanHelper. @Pseudo tolerates the target class being absent.
 */
package com.teldavo.blacktech.mixin.sects;

import com.teldavo.blacktech.content.SectsBridge;
import com.teldavo.cultivation.cultivation.CultivationData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 衰竭 · HeartDemon 两处 isNearImmortal REDIRECT。
 * mixin 层不做判断，结果完全交给 SectsBridge.isNearImmortal。
 */
@Pseudo
@Mixin(targets = "com.teldavo.sectaddon.playersect.HeartDemon", remap = false)
public abstract class SectsHeartDemonMixin {

    /**
     * One redirect covers both methods. With require = 0, a method that lacks the call is simply
     * not patched.
     */
    @Redirect(
            method = {"onPlayerTick", "frailty"},
            at = @At(value = "INVOKE",
                    target = "Lcom/teldavo/cultivation/cultivation/LifespanHelper;isNearImmortal(Lcom/teldavo/cultivation/cultivation/CultivationData;)Z"),
            remap = false, require = 0)
    private static boolean blacktech$isNearImmortal(CultivationData data) {
        // The CultivationData is forwarded unchanged, and whatever SectsBridge returns is what
        // both callers see.
        return SectsBridge.isNearImmortal(data);
    }
}
