// Stand-in for Minecraft's `RecipeSerializer` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Reads a recipe from its JSON and writes/reads it on the network. */
public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> f_44076_ = new ShapedRecipe.Serializer(); // SHAPED_RECIPE
    RecipeSerializer<ShapelessRecipe> f_44077_ = new ShapelessRecipe.Serializer(); // SHAPELESS_RECIPE
    RecipeSerializer<SmeltingRecipe> f_44091_ = new SmeltingRecipe.Serializer(); // SMELTING_RECIPE
    /** The host's smithing-transform serializer (the mod reaches it only through a recipe). */
    RecipeSerializer<SmithingTransformRecipe> SMITHING_TRANSFORM = new SmithingTransformRecipe.Serializer();

    T m_6729_(ResourceLocation id, JsonObject json); // fromJson

    T m_8005_(ResourceLocation id, FriendlyByteBuf buffer); // fromNetwork

    void m_6178_(FriendlyByteBuf buffer, T recipe); // toNetwork
}
