// Stand-in for Minecraft's `LootDataManager` (host): the server's loot tables, with Forge's global loot modifiers.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.loot.IGlobalLootModifier;

/** Holds the tables by id and the modifiers in load order; rolling a table runs the modifiers after it. */
public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();
    private final List<IGlobalLootModifier> modifiers = new ArrayList<>();

    /** Replaces what was loaded. */
    public void load(Map<ResourceLocation, LootTable> tables, List<IGlobalLootModifier> modifiers) {
        this.tables.clear();
        this.tables.putAll(tables);
        this.modifiers.clear();
        this.modifiers.addAll(modifiers);
    }

    public boolean has(ResourceLocation id) { return tables.containsKey(id); }

    /** Rolls the table (a missing one gives nothing), then hands the loot through every global modifier. */
    public ObjectArrayList<ItemStack> roll(ResourceLocation id, LootContext context) {
        LootTable table = tables.get(id);
        ObjectArrayList<ItemStack> loot = table == null ? new ObjectArrayList<>() : table.roll(context);
        for (IGlobalLootModifier modifier : modifiers) loot = modifier.apply(loot, context);
        return loot;
    }
}
