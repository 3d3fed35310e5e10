// Stand-in for Forge's `CraftingHelper` (host): reads ingredients and result stacks from recipe JSON.
package net.minecraftforge.common.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.registries.ForgeRegistries;

public class CraftingHelper {
    public static Ingredient getIngredient(JsonElement json, boolean allowEmpty) {
        return Ingredient.m_288218_(json, allowEmpty);
    }

    /** {"item": id, "count": n, "nbt": "{...}" or object}; readNBT: whether nbt is read. */
    public static ItemStack getItemStack(JsonObject json, boolean readNBT) {
        if (!json.has("item")) throw new JsonSyntaxException("Missing item, expected to find a string");
        String itemName = json.get("item").getAsString();
        ResourceLocation name = new ResourceLocation(itemName);
        if (!ForgeRegistries.ITEMS.containsKey(name)) throw new JsonSyntaxException("Unknown item '" + itemName + "'");
        Item item = ForgeRegistries.ITEMS.getValue(name);
        int count = json.has("count") ? json.get("count").getAsInt() : 1;
        ItemStack stack = new ItemStack(item, count);
        if (readNBT && json.has("nbt")) {
            JsonElement element = json.get("nbt");
            String text = element.isJsonObject() ? element.toString() : element.getAsString();
            try {
                // The whole parsed tag becomes the stack's tag, while Forge first moves any
                // ForgeCaps entry out to the stack's capabilities.
                stack.m_41751_(TagParser.m_129359_(text));
            } catch (Exception e) {
                throw new JsonSyntaxException("Invalid NBT Entry: " + e);
            }
        }
        return stack;
    }
}
