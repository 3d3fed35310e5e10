// Stand-in for Minecraft's `SmithingTransformRecipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A smithing recipe: template + base + addition in slots 0-2 give the result (keeping the base's tag). */
public class SmithingTransformRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    final Ingredient template;
    final Ingredient base;
    final Ingredient addition;
    final ItemStack result;

    public SmithingTransformRecipe(ResourceLocation id, Ingredient template, Ingredient base, Ingredient addition, ItemStack result) {
        this.id = id;
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return template.test(container.m_8020_(0)) && base.test(container.m_8020_(1)) && addition.test(container.m_8020_(2));
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        ItemStack out = result.m_41777_();
        if (container.m_8020_(1).m_41783_() != null) out.m_41751_(container.m_8020_(1).m_41783_().m_6426_());
        return out;
    }

    @Override public boolean m_8004_(int width, int height) { return width * height >= 3; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.SMITHING_TRANSFORM; }

    @Override public RecipeType<?> m_6671_() { return RecipeType.f_44113_; }

    /**
     * m_142505_ is not overridden here, so the inherited check sees the empty default m_7527_ and
     * reports every smithing recipe as incomplete; the game's smithing-transform recipe overrides
     * it and checks the template, base and addition instead.
     */
    @Override public boolean m_5598_() { return true; }

    /** On the network: template, base, addition (ingredients) then the result stack. */
    public static class Serializer implements RecipeSerializer<SmithingTransformRecipe> {
        @Override
        public SmithingTransformRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return new SmithingTransformRecipe(id,
                    Ingredient.m_288218_(json.get("template"), true),
                    Ingredient.m_288218_(json.get("base"), true),
                    Ingredient.m_288218_(json.get("addition"), true),
                    ShapedRecipe.m_151274_(json.getAsJsonObject("result")));
        }

        @Override
        public SmithingTransformRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            Ingredient template = Ingredient.m_43940_(buffer);
            Ingredient base = Ingredient.m_43940_(buffer);
            Ingredient addition = Ingredient.m_43940_(buffer);
            return new SmithingTransformRecipe(id, template, base, addition, buffer.m_130267_());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, SmithingTransformRecipe recipe) {
            recipe.template.m_43923_(buffer);
            recipe.base.m_43923_(buffer);
            recipe.addition.m_43923_(buffer);
            buffer.m_130055_(recipe.result);
        }
    }
}
