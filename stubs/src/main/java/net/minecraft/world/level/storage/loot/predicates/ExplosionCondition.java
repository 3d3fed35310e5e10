// Stand-in for Minecraft's `ExplosionCondition` (host): the `minecraft:survives_explosion` loot condition.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.world.level.storage.loot.LootContext;

/** Passes always when no explosion broke the block, else with chance 1 / radius. */
public class ExplosionCondition implements LootItemCondition {
    @Override
    public boolean test(LootContext context) {
        Float radius = context.explosionRadius();
        return radius == null || context.m_230907_().m_188501_() <= 1.0F / radius;
    }
}
