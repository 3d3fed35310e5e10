// Stand-in for Forge's `LootTableIdCondition` (host): the `forge:loot_table_id` loot condition.
package net.minecraftforge.common.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Passes when the table being rolled has the given id. */
public class LootTableIdCondition implements LootItemCondition {
    private final ResourceLocation id;

    public LootTableIdCondition(ResourceLocation id) { this.id = id; }

    @Override
    public boolean test(LootContext context) { return id.equals(context.getQueriedLootTableId()); }
}
