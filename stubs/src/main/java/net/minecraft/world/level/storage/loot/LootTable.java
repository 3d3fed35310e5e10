// Stand-in for Minecraft's `LootTable` (host): a loot table read from JSON, with only the parts this mod's tables use.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditions;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Pools, each rolled "rolls" times when its conditions pass, picking one `minecraft:item` entry by
 * weight; the function `minecraft:copy_nbt` (from the block entity) on the entry, the pool or the
 * table.
 */
public class LootTable {
    private record Entry(Item item, int weight, List<Function> functions) {}

    private record Pool(int rolls, List<Entry> entries, List<LootItemCondition> conditions, List<Function> functions) {}

    /** A loot function: changes a generated stack. */
    private interface Function {
        void apply(ItemStack stack, LootContext context);
    }

    private final List<Pool> pools;
    private final List<Function> functions;

    private LootTable(List<Pool> pools, List<Function> functions) {
        this.pools = pools;
        this.functions = functions;
    }

    /** Reads a table; an unknown entry, condition or function type is an error. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        for (JsonElement p : array(json, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : array(pool, "entries")) {
                JsonObject entry = e.getAsJsonObject();
                String type = new ResourceLocation(entry.get("type").getAsString()).toString();
                // Only minecraft:item entries are read in this stub; Minecraft also takes entry
                // types such as tag and alternatives, and it applies an entry's own conditions,
                // which this stub ignores.
                if (!type.equals("minecraft:item")) throw new IllegalArgumentException("Unknown loot entry type: " + type);
                ResourceLocation name = new ResourceLocation(entry.get("name").getAsString());
                if (!ForgeRegistries.ITEMS.containsKey(name)) throw new IllegalArgumentException("Unknown item: " + name);
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                entries.add(new Entry(ForgeRegistries.ITEMS.getValue(name), weight, functions(entry)));
            }
            List<LootItemCondition> conditions = new ArrayList<>();
            for (JsonElement c : array(pool, "conditions")) conditions.add(LootItemConditions.fromJson(c.getAsJsonObject()));
            // This stub needs rolls to be a plain integer and ignores bonus_rolls; Minecraft also
            // accepts a number provider, such as a uniform range.
            int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
            pools.add(new Pool(rolls, entries, conditions, functions(pool)));
        }
        return new LootTable(pools, functions(json));
    }

    /** Rolls the table's pools into a fresh list. */
    public ObjectArrayList<ItemStack> roll(LootContext context) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Pool pool : pools) {
            if (!pool.conditions().stream().allMatch(c -> c.test(context))) continue;
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int i = 0; i < pool.rolls() && total > 0; i++) {
                int pick = context.m_230907_().m_188503_(total);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick >= 0) continue;
                    ItemStack stack = new ItemStack(entry.item());
                    entry.functions().forEach(f -> f.apply(stack, context));
                    pool.functions().forEach(f -> f.apply(stack, context));
                    functions.forEach(f -> f.apply(stack, context));
                    if (!stack.m_41619_()) out.add(stack);
                    break;
                }
            }
        }
        return out;
    }

    private static JsonArray array(JsonObject json, String key) {
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }

    private static List<Function> functions(JsonObject json) {
        List<Function> out = new ArrayList<>();
        for (JsonElement f : array(json, "functions")) {
            JsonObject function = f.getAsJsonObject();
            String type = new ResourceLocation(function.get("function").getAsString()).toString();
            switch (type) {
                case "minecraft:copy_nbt" -> out.add(copyNbt(function));
                // This stub rejects every function other than copy_nbt, while Minecraft defines
                // many more, such as set_count.
                default -> throw new IllegalArgumentException("Unknown loot function type: " + type);
            }
        }
        return out;
    }

    /** copy_nbt from the block entity's saved data: each op copies "source" to the dotted "target" path ("replace"). */
    private static Function copyNbt(JsonObject json) {
        List<String[]> ops = new ArrayList<>();
        for (JsonElement o : array(json, "ops")) {
            JsonObject op = o.getAsJsonObject();
            // This stub ignores each op's mode and reads source as one top-level key, unlike
            // Minecraft, which reads NBT paths and replaces, appends or merges by mode.
            ops.add(new String[] {op.get("source").getAsString(), op.get("target").getAsString()});
        }
        return (stack, context) -> {
            if (context.blockEntity() == null) return;
            CompoundTag saved = context.blockEntity().m_187482_();
            for (String[] op : ops) {
                Tag value = saved.m_128423_(op[0]);
                if (value == null) continue;
                String[] path = op[1].split("\\.");
                CompoundTag at = stack.m_41784_();
                for (int i = 0; i < path.length - 1; i++) {
                    if (!at.m_128441_(path[i])) at.m_128365_(path[i], new CompoundTag());
                    at = at.m_128469_(path[i]);
                }
                at.m_128365_(path[path.length - 1], value.m_6426_());
            }
        };
    }
}
