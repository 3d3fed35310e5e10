/*
 * Describes one star forging recipe: one ingredient needed in some count, a result, two long costs
 * fe and ise, and a tick count, built from JSON or network data by the nested Serializer. Every
 * path into the constructor passes count, costs and ticks through HeavenRules, so the fields and
 * getters hold the adjusted numbers. The static lookups fetch every STAR_FORGING recipe from the
 * level and sort them, so callers see one fixed order and the first match in it wins.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

public class StarForgeRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final Ingredient ingredient;
    private final int count;
    private final ItemStack result;
    private final long fe;
    private final long ise;
    private final int ticks;

    public StarForgeRecipe(ResourceLocation id, Ingredient ingredient, int count, ItemStack result, long fe, long ise,
            int ticks) {
        this.id = id;
        this.ingredient = ingredient;
        this.count = HeavenRules.forgeCount(count);
        this.result = result;
        this.fe = HeavenRules.forgeCost(fe);
        this.ise = HeavenRules.forgeCost(ise);
        this.ticks = HeavenRules.forgeTicks(ticks);
    }

    public Ingredient ingredient() {
        return ingredient;
    }

    public int count() {
        return count;
    }

    public long fe() {
        return fe;
    }

    public long ise() {
        return ise;
    }

    public int ticks() {
        return ticks;
    }

    public ItemStack result() {
        return result.m_41777_();
    }

    /**
     * Null stacks, stacks where m_41619_ holds and stacks the ingredient rejects are refused. The
     * count is not checked here, so forItem finds a recipe even for a stack too small to forge.
     */
    public boolean takes(ItemStack stack) {
        return stack != null && !stack.m_41619_() && ingredient.test(stack);
    }

    @Override
    public boolean m_5818_(Container box, Level level) {
        // Only slot 0 is read, and its size must satisfy HeavenRules.enough against the adjusted
        // count.
        ItemStack in = box.m_8020_(0);
        return takes(in) && HeavenRules.enough(in.m_41613_(), count);
    }

    @Override
    public ItemStack m_5874_(Container box, RegistryAccess access) {
        return result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return true;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        return result.m_41777_();
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122783_(Ingredient.f_43901_, ingredient);
    }

    @Override
    public boolean m_5598_() {
        return true;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return BlackTechRecipes.STAR_FORGING_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return BlackTechRecipes.STAR_FORGING.get();
    }

    public static List<StarForgeRecipe> all(Level level) {
        List<StarForgeRecipe> recipes = new ArrayList<>();
        // A null level or an unregistered type gives an empty list, not null, so forItem and byId
        // simply find nothing.
        if (level == null || !BlackTechRecipes.STAR_FORGING.isPresent()) {
            return recipes;
        }
        recipes.addAll(level.m_7465_().m_44013_(BlackTechRecipes.STAR_FORGING.get()));
        // Ties on the text of the result's m_41720_() are broken by id text, e.g. a:x before a:y,
        // so the order never depends on how the manager returned the recipes.
        recipes.sort(Comparator.comparing((StarForgeRecipe recipe) -> String.valueOf(recipe.result.m_41720_()))
                .thenComparing(recipe -> recipe.id.toString()));
        return recipes;
    }

    public static StarForgeRecipe forItem(Level level, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        // When ingredients overlap, the sort decides which recipe wins; every call rebuilds and
        // re-sorts the full list.
        for (StarForgeRecipe recipe : all(level)) {
            if (recipe.takes(stack)) {
                return recipe;
            }
        }
        return null;
    }

    public static StarForgeRecipe byId(Level level, ResourceLocation id) {
        if (id == null) {
            return null;
        }
        for (StarForgeRecipe recipe : all(level)) {
            if (recipe.id.equals(id)) {
                return recipe;
            }
        }
        return null;
    }

    public static class Serializer implements RecipeSerializer<StarForgeRecipe> {
        @Override
        public StarForgeRecipe m_6729_(ResourceLocation id, JsonObject json) {
            // A missing ingredient and a result where m_41619_ holds each fail with their own
            // message before anything is built.
            if (!json.has("ingredient")) {
                throw new JsonSyntaxException("A star forging recipe needs its ingredient");
            }
            Ingredient ingredient = Ingredient.m_288218_(json.get("ingredient"), false);
            ItemStack result = ShapedRecipe.m_151274_(GsonHelper.m_13930_(json, "result"));
            if (result.m_41619_()) {
                throw new JsonSyntaxException("A star forging recipe needs a part to forge");
            }
            // count and ticks are read as ints, fe and ise as longs.
            return new StarForgeRecipe(id, ingredient, GsonHelper.m_13927_(json, "count"), result,
                    GsonHelper.m_13921_(json, "fe"), GsonHelper.m_13921_(json, "ise"),
                    GsonHelper.m_13927_(json, "ticks"));
        }

        @Override
        public StarForgeRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            // Reads in exactly the order m_6178_ writes: ingredient, count, result, fe, ise,
            // ticks. Changing one side alone makes the reader misread the buffer.
            Ingredient ingredient = Ingredient.m_43940_(buffer);
            int count = buffer.m_130242_();
            ItemStack result = buffer.m_130267_();
            long fe = buffer.m_130258_();
            long ise = buffer.m_130258_();
            int ticks = buffer.m_130242_();
            // The received numbers go through HeavenRules a second time in the constructor.
            return new StarForgeRecipe(id, ingredient, count, result, fe, ise, ticks);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, StarForgeRecipe recipe) {
            recipe.ingredient.m_43923_(buffer);
            buffer.m_130130_(recipe.count);
            buffer.m_130055_(recipe.result);
            buffer.m_130103_(recipe.fe);
            buffer.m_130103_(recipe.ise);
            buffer.m_130130_(recipe.ticks);
        }
    }
}
