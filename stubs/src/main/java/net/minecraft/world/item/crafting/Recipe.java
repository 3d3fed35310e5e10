// Stand-in for Minecraft's `Recipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe over a container of inputs. */
public interface Recipe<C extends Container> {
    boolean m_5818_(C container, Level level); // matches

    ItemStack m_5874_(C container, RegistryAccess access); // assemble

    boolean m_8004_(int width, int height); // canCraftInDimensions

    ItemStack m_8043_(RegistryAccess access); // getResultItem

    ResourceLocation m_6423_(); // getId

    RecipeSerializer<?> m_7707_(); // getSerializer

    RecipeType<?> m_6671_(); // getType

    default NonNullList<ItemStack> m_7457_(C container) { // getRemainingItems
        NonNullList<ItemStack> out = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < out.size(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.m_41720_().hasCraftingRemainingItem(stack)) out.set(i, stack.m_41720_().getCraftingRemainingItem(stack));
        }
        return out;
    }

    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); } // getIngredients

    default boolean m_5598_() { return false; } // isSpecial

    default String m_6076_() { return ""; } // getGroup

    default boolean m_142505_() { // isIncomplete
        NonNullList<Ingredient> parts = m_7527_();
        if (parts.isEmpty()) return true;
        for (Ingredient part : parts) if (part.m_43908_().length == 0) return true;
        return false;
    }
}
