// Stand-in for Minecraft's `LootItemConditions` (host): the loot condition types this host reads.
package net.minecraft.world.level.storage.loot.predicates;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.loot.LootTableIdCondition;

/**
 * Reads a condition object by its "condition" type: only `minecraft:survives_explosion`,
 * `minecraft:block_state_property` (exact values by property name) and `forge:loot_table_id`.
 */
public final class LootItemConditions {
    private LootItemConditions() {
    }

    public static LootItemCondition fromJson(JsonObject json) {
        String type = json.get("condition").getAsString();
        switch (new ResourceLocation(type).toString()) {
            case "minecraft:survives_explosion":
                return new ExplosionCondition();
            case "minecraft:block_state_property":
                return blockStateProperty(json.getAsJsonObject("properties"));
            case "forge:loot_table_id":
                return new LootTableIdCondition(new ResourceLocation(json.get("loot_table_id").getAsString()));
            default:
                throw new IllegalArgumentException("Unknown loot condition type: " + type);
        }
    }

    /** Passes when the broken state has each named property at the given value (compared by its name). */
    private static LootItemCondition blockStateProperty(JsonObject properties) {
        return context -> {
            net.minecraft.world.level.block.state.BlockState state = context.blockState();
            if (state == null) return false;
            for (String name : properties.keySet()) {
                net.minecraft.world.level.block.state.properties.Property<?> property = state.m_60734_().m_49965_().m_61081_(name);
                if (property == null || !valueName(property, state).equals(properties.get(name).getAsString())) return false;
            }
            return true;
        };
    }

    private static <T extends Comparable<T>> String valueName(net.minecraft.world.level.block.state.properties.Property<T> property,
                                                              net.minecraft.world.level.block.state.BlockState state) {
        return property.m_6940_(state.m_61143_(property));
    }
}
