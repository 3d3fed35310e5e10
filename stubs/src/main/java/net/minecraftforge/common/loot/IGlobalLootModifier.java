// Stand-in for Forge's `IGlobalLootModifier` (host): changes the items any loot table generates.
package net.minecraftforge.common.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditions;

public interface IGlobalLootModifier {
    /**
     * The "conditions" list of a modifier, read as JSON condition objects (the types
     * LootItemConditions knows). Conditions are not written back.
     */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = new Codec<LootItemCondition[]>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootItemCondition[] input) {
            // A non-empty array fails here, while Forge's codec writes conditions back out as
            // JSON.
            if (input.length > 0) return DataResult.error(() -> "Loot conditions cannot be written by this host");
            return DataResult.success(ops.createList(new ArrayList<T>().stream()));
        }

        @Override
        public <T> DataResult<LootItemCondition[]> parse(DynamicOps<T> ops, T input) {
            return ops.getList(input).flatMap(list -> {
                List<LootItemCondition> out = new ArrayList<>();
                for (T entry : list) {
                    // Input from non-JSON ops fails here, while Forge converts the input to JSON
                    // first.
                    if (!(entry instanceof JsonObject json)) return DataResult.error(() -> "Loot conditions are read from JSON only: " + entry);
                    try {
                        out.add(LootItemConditions.fromJson(json));
                    } catch (RuntimeException e) {
                        return DataResult.error(e::getMessage);
                    }
                }
                return DataResult.success(out.toArray(new LootItemCondition[0]));
            });
        }
    };

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
