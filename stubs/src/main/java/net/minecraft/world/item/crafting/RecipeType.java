// Stand-in for Minecraft's `RecipeType` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A kind of recipe; its string form is its id. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = m_44119_("crafting"); // CRAFTING
    RecipeType<SmeltingRecipe> f_44108_ = m_44119_("smelting"); // SMELTING
    RecipeType<Recipe<?>> f_44109_ = m_44119_("blasting"); // BLASTING
    RecipeType<Recipe<?>> f_44110_ = m_44119_("smoking"); // SMOKING
    RecipeType<Recipe<?>> f_44111_ = m_44119_("campfire_cooking"); // CAMPFIRE_COOKING
    RecipeType<Recipe<?>> f_44112_ = m_44119_("stonecutting"); // STONECUTTING
    RecipeType<Recipe<?>> f_44113_ = m_44119_("smithing"); // SMITHING

    static <T extends Recipe<?>> RecipeType<T> m_44119_(String name) { // register (vanilla types)
        return simple(new ResourceLocation("minecraft", name));
    }

    /** Forge: a recipe type named by the id. */
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        String name = id.toString();
        return new RecipeType<T>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
