// Stand-in for Minecraft's `SmeltingRecipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace recipe: one ingredient in slot 0 gives a result after a cooking time. */
public class SmeltingRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final String group;
    private final Ingredient ingredient;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    public SmeltingRecipe(ResourceLocation id, String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.id = id;
        this.group = group;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override public boolean m_5818_(Container container, Level level) { return ingredient.test(container.m_8020_(0)); }

    @Override public ItemStack m_5874_(Container container, RegistryAccess access) { return result.m_41777_(); }

    @Override public boolean m_8004_(int width, int height) { return true; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public String m_6076_() { return group; }

    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44091_; }

    @Override public RecipeType<?> m_6671_() { return RecipeType.f_44108_; }

    @Override
    public net.minecraft.core.NonNullList<Ingredient> m_7527_() {
        net.minecraft.core.NonNullList<Ingredient> out = net.minecraft.core.NonNullList.m_122779_();
        out.add(ingredient);
        return out;
    }

    public float m_43750_() { return experience; } // getExperience

    public int m_43753_() { return cookingTime; } // getCookingTime

    /** Reads "ingredient", "result" (an id or an item object), "experience" and "cookingtime". */
    public static class Serializer implements RecipeSerializer<SmeltingRecipe> {
        /**
         * No "category" is read here, unlike the game's cooking serializer, which reads one and
         * defaults it when absent; this stub's recipe keeps no category at all.
         */
        @Override
        public SmeltingRecipe m_6729_(ResourceLocation id, JsonObject json) {
            String group = json.has("group") ? json.get("group").getAsString() : "";
            Ingredient ingredient = Ingredient.m_288218_(json.get("ingredient"), false);
            ItemStack result = json.get("result").isJsonObject()
                    ? ShapedRecipe.m_151274_(json.getAsJsonObject("result"))
                    : ShapedRecipe.itemOf(json.get("result").getAsString(), 1);
            float xp = json.has("experience") ? json.get("experience").getAsFloat() : 0.0F;
            int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200;
            return new SmeltingRecipe(id, group, ingredient, result, xp, time);
        }

        /**
         * The game's cooking format writes a category enum right after the group, but this stub
         * writes and reads none, so its stream is not laid out as the game's is.
         */
        @Override
        public SmeltingRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            String group = buffer.m_130277_();
            Ingredient ingredient = Ingredient.m_43940_(buffer);
            ItemStack result = buffer.m_130267_();
            float xp = buffer.readFloat();
            int time = buffer.m_130242_();
            return new SmeltingRecipe(id, group, ingredient, result, xp, time);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, SmeltingRecipe recipe) {
            buffer.m_130070_(recipe.group);
            recipe.ingredient.m_43923_(buffer);
            buffer.m_130055_(recipe.result);
            buffer.writeFloat(recipe.experience);
            buffer.m_130130_(recipe.cookingTime);
        }
    }
}
