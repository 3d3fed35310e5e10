// Stand-in for Forge's `Tags` (host): the shared "forge:" tags this mod reads.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public class Tags {
    public static class Items {
        public static final TagKey<Item> ORES = tag("ores");
        public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");
        public static final TagKey<Item> DUSTS = tag("dusts");
        public static final TagKey<Item> INGOTS = tag("ingots");
        public static final TagKey<Item> GEMS = tag("gems");
        public static final TagKey<Item> NUGGETS = tag("nuggets");
        public static final TagKey<Item> STORAGE_BLOCKS = tag("storage_blocks");

        private static TagKey<Item> tag(String name) {
            return TagKey.m_203882_(ForgeRegistries.Keys.ITEMS, new ResourceLocation("forge", name));
        }
    }
}
