// Stand-in for Minecraft's `LootItemCondition` (host): only the members this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemCondition {
}
