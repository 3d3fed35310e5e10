// Stand-in for Minecraft's `TargetingConditions` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;

/** Which entities count as targets: range, a filter, and whether combat rules apply. */
public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions m_148352_() { return new TargetingConditions(true); } // forCombat

    public static TargetingConditions m_148353_() { return new TargetingConditions(false); } // forNonCombat

    public TargetingConditions m_26883_(double range) { // range
        this.range = range;
        return this;
    }

    public TargetingConditions m_26888_(Predicate<LivingEntity> selector) { // selector
        this.selector = selector;
        return this;
    }

    public boolean m_26885_(LivingEntity looker, LivingEntity target) { // test
        if (looker == target || !target.m_6084_()) return false;
        if (combat && (target.m_5833_() || target.m_20147_())) return false;
        if (selector != null && !selector.test(target)) return false;
        return range < 0 || looker == null || looker.m_20280_(target) <= range * range;
    }
}
