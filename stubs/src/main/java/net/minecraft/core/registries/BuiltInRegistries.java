// Stand-in for Minecraft's `BuiltInRegistries` (host): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** The static registries, filled as blocks, items, fluids, menus and block entity types register. */
public class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_, new ResourceLocation("air")); // BLOCK
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_, new ResourceLocation("air")); // ITEM
    public static final Registry<Fluid> f_257020_ = new Registry<>(Registries.f_256808_, new ResourceLocation("empty")); // FLUID
    public static final Registry<MenuType<?>> f_256818_ = new Registry<>(Registries.f_256798_); // MENU
    public static final Registry<BlockEntityType<?>> f_257049_ = new Registry<>(Registries.f_256922_); // BLOCK_ENTITY_TYPE
}
