// Stand-in for Forge's `ForgeHooks` (host): the burn time of a fuel stack.
package net.minecraftforge.common;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

public class ForgeHooks {
    /** Vanilla furnace fuels (ticks of burning) by item id, for the vanilla items this host knows. */
    private static final Map<String, Integer> VANILLA_FUEL = Map.ofEntries(
            Map.entry("minecraft:lava_bucket", 20000),
            Map.entry("minecraft:coal_block", 16000),
            Map.entry("minecraft:dried_kelp_block", 4001),
            Map.entry("minecraft:blaze_rod", 2400),
            Map.entry("minecraft:coal", 1600),
            Map.entry("minecraft:charcoal", 1600),
            Map.entry("minecraft:oak_log", 300),
            Map.entry("minecraft:spruce_log", 300),
            Map.entry("minecraft:birch_log", 300),
            Map.entry("minecraft:oak_planks", 300),
            Map.entry("minecraft:spruce_planks", 300),
            Map.entry("minecraft:birch_planks", 300),
            Map.entry("minecraft:crafting_table", 300),
            Map.entry("minecraft:chest", 300),
            Map.entry("minecraft:bookshelf", 300),
            Map.entry("minecraft:oak_slab", 150),
            Map.entry("minecraft:stick", 100),
            Map.entry("minecraft:bamboo", 50),
            Map.entry("minecraft:scaffolding", 50));

    /** The item's own burn time, else the vanilla fuel value, else 0. */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack.m_41619_()) return 0;
        Item item = stack.m_41720_();
        int ret = item.getBurnTime(stack, recipeType);
        if (ret >= 0) return ret;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        Integer vanilla = id == null ? null : VANILLA_FUEL.get(id.toString());
        return vanilla == null ? 0 : vanilla;
    }
}
