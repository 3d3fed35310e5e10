/*
 * Shaped crafting recipe whose result is stamped with a new random mark on every craft, through
 * QiankunModuleItem.marked and QiankunRules.freshMark. Its serializer parses, reads and writes
 * with the standard shaped recipe serializer and wraps each parsed shaped recipe into this type.
 * On the wire the recipe travels exactly as a plain shaped recipe.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonObject;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;

/**
 * A 空间骊珠 crafting recipe: a shaped recipe whose result carries a fresh mark
 * in its NBT.
 */
public class VoidPairRecipe extends ShapedRecipe {

  public VoidPairRecipe(
      ResourceLocation id,
      String group,
      CraftingBookCategory category,
      int width,
      int height,
      NonNullList<Ingredient> ingredients,
      ItemStack result,
      boolean showNotification) {
    // All shaped behaviour, matching included, is inherited unchanged.
    super(id, group, category, width, height, ingredients, result, showNotification);
  }

  @Override
  public ItemStack m_5874_(CraftingContainer container, RegistryAccess registries) {
    // every craft gets a fresh random mark
    return QiankunModuleItem.marked(super.m_5874_(container, registries),
        QiankunRules.freshMark(ThreadLocalRandom.current().nextLong()));
  }

  @Override
  public RecipeSerializer<?> m_7707_() {
    return BlackTechRecipes.VOID_PAIR_SERIALIZER.get();
  }

  /** Delegating serializer: the parent's vanilla parsing, our recipe type. */
  public static final class Serializer implements RecipeSerializer<VoidPairRecipe> {

    /**
     * Copies every field of the parsed shaped recipe; the result stack is read from it with the
     * given registries.
     */
    private static VoidPairRecipe of(ShapedRecipe base, RegistryAccess registries) {
      return new VoidPairRecipe(
          base.m_6423_(),
          base.m_6076_(),
          base.m_245232_(),
          base.m_44220_(),
          base.m_44221_(),
          base.m_7527_(),
          base.m_8043_(registries),
          base.m_271738_());
    }

    @Override
    public VoidPairRecipe m_6729_(ResourceLocation id, JsonObject json) {
      // The json shape and keys therefore follow the shaped format exactly.
      return of(RecipeSerializer.f_44076_.m_6729_(id, json), RegistryAccess.f_243945_);
    }

    @Override
    public VoidPairRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
      return of(RecipeSerializer.f_44076_.m_8005_(id, buffer), RegistryAccess.f_243945_);
    }

    @Override
    public void m_6178_(FriendlyByteBuf buffer, VoidPairRecipe recipe) {
      // Written with the shaped serializer, which accepts this recipe because it is a
      // ShapedRecipe; the read method above parses the same bytes back and rewraps them.
      RecipeSerializer.f_44076_.m_6178_(buffer, recipe);
    }
  }
}
