// Stand-in for Minecraft's `Items` (host): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla items this mod names, as plain entries registered in the item registry when this class loads. */
public class Items {

    public static final Item f_41852_ = add("air", new Item(new Item.Properties())); // AIR
    public static final Item f_42446_ = add("bucket", new BucketItem(() -> net.minecraft.world.level.material.Fluids.f_76191_, new Item.Properties().m_41487_(16))); // BUCKET
    public static final Item f_42447_ = add("water_bucket", new BucketItem(() -> net.minecraft.world.level.material.Fluids.f_76193_, new Item.Properties().m_41495_(f_42446_).m_41487_(1))); // WATER_BUCKET
    public static final Item f_42448_ = add("lava_bucket", new BucketItem(() -> net.minecraft.world.level.material.Fluids.f_76195_, new Item.Properties().m_41495_(f_42446_).m_41487_(1))); // LAVA_BUCKET
    public static final Item f_42413_ = add("coal", new Item(new Item.Properties())); // COAL
    public static final Item f_42414_ = add("charcoal", new Item(new Item.Properties())); // CHARCOAL
    public static final Item f_42200_ = add("coal_block", new Item(new Item.Properties())); // COAL_BLOCK
    public static final Item f_42594_ = add("cobblestone", new BlockItem(net.minecraft.world.level.block.Blocks.f_50652_, new Item.Properties())); // COBBLESTONE
    public static final Item f_42009_ = add("chest", new BlockItem(net.minecraft.world.level.block.Blocks.f_50087_, new Item.Properties())); // CHEST
    public static final Item f_42614_ = add("writable_book", new Item(new Item.Properties().m_41487_(1))); // WRITABLE_BOOK
    public static final Item f_42615_ = add("written_book", new Item(new Item.Properties().m_41487_(16))); // WRITTEN_BOOK
    public static final Item f_42656_ = add("name_tag", new Item(new Item.Properties())); // NAME_TAG

    // Vanilla items the mod's data names (line recipes, tags), registered under their ids.
    static {
        add("iron_ore", new Item(new Item.Properties()));
        add("raw_iron", new Item(new Item.Properties()));
        add("iron_ingot", new Item(new Item.Properties()));
        add("wheat_seeds", new BlockItem(net.minecraft.world.level.block.Blocks.f_50092_, new Item.Properties()));
        add("wheat", new Item(new Item.Properties()));
        add("oak_sapling", new BlockItem(net.minecraft.world.level.block.Blocks.f_50746_, new Item.Properties()));
        add("barrier", new BlockItem(net.minecraft.world.level.block.Blocks.f_50375_, new Item.Properties())); // the never_compressed tag names it
    }

    private static Item add(String path, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", path), item);
    }
}
