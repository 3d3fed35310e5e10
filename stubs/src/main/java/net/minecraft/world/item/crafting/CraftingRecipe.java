// Stand-in for Minecraft's `CraftingRecipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.inventory.CraftingContainer;

public interface CraftingRecipe extends Recipe<CraftingContainer> {
    @Override
    default RecipeType<?> m_6671_() { return RecipeType.f_44107_; } // getType

    CraftingBookCategory m_245232_(); // category
}
