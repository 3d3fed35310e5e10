/*
 * Replaces the two realm multiplier lookups that TmBeastState.applyRealm makes on
 * SpellBalanceTable, one for health and one for attack, with values from SectsBridge. @Pseudo
 * allows the target class to be absent. require = 0 on each redirect means a missing call site is
 * skipped instead of failing the load.
 */
package com.teldavo.blacktech.mixin.sects;

import com.teldavo.blacktech.content.SectsBridge;
import com.teldavo.cultivation.cultivation.realm.Realm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 驭兽而行 · TmBeastState.applyRealm 两处倍率调用 REDIRECT。
 * 倍率改由 SectsBridge 计算。
 */
@Pseudo
@Mixin(targets = "com.teldavo.sectaddon.compat.tm.TmBeastState", remap = false)
public abstract class SectsBeastStateMixin {

    /**
     * Each redirect takes the same Realm argument the original call received and must return a
     * double, as the replaced SpellBalanceTable method does.
     */
    @Redirect(
            method = "applyRealm",
            at = @At(value = "INVOKE",
                    target = "Lcom/teldavo/cultivation/util/SpellBalanceTable;beastRealmHpMultiplyTotal(Lcom/teldavo/cultivation/cultivation/realm/Realm;)D"),
            remap = false, require = 0)
    private static double blacktech$beastHealthGain(Realm realm) {
        return SectsBridge.beastHealthGain(realm);
    }

    @Redirect(
            method = "applyRealm",
            at = @At(value = "INVOKE",
                    target = "Lcom/teldavo/cultivation/util/SpellBalanceTable;beastRealmAttackMultiplyTotal(Lcom/teldavo/cultivation/cultivation/realm/Realm;)D"),
            remap = false, require = 0)
    private static double blacktech$beastAttackGain(Realm realm) {
        // Attack gain is redirected separately from health gain, so the two multipliers can differ
        // even for the same realm.
        return SectsBridge.beastAttackGain(realm);
    }
}
