// Stand-in for Minecraft's `ShapedRecipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crafting recipe with a width x height pattern of ingredients, matched anywhere in the grid (or mirrored). */
public class ShapedRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> recipeItems;
    private final ItemStack result;
    private final boolean showNotification;

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> recipeItems, ItemStack result, boolean showNotification) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.recipeItems = recipeItems;
        this.result = result;
        this.showNotification = showNotification;
    }

    public ShapedRecipe(ResourceLocation id, String group, CraftingBookCategory category, int width, int height,
                        NonNullList<Ingredient> recipeItems, ItemStack result) {
        this(id, group, category, width, height, recipeItems, result, true);
    }

    @Override public ResourceLocation m_6423_() { return id; }

    @Override public String m_6076_() { return group; }

    @Override public CraftingBookCategory m_245232_() { return category; }

    public int m_44220_() { return width; } // getWidth

    public int m_44221_() { return height; } // getHeight

    @Override public NonNullList<Ingredient> m_7527_() { return recipeItems; }

    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }

    public boolean m_271738_() { return showNotification; } // showNotification

    @Override public RecipeSerializer<?> m_7707_() { return RecipeSerializer.f_44076_; }

    @Override public boolean m_8004_(int w, int h) { return w >= width && h >= height; }

    @Override
    public boolean m_5818_(CraftingContainer grid, Level level) {
        for (int x = 0; x <= grid.m_39347_() - width; x++)
            for (int y = 0; y <= grid.m_39346_() - height; y++)
                if (matches(grid, x, y, true) || matches(grid, x, y, false)) return true;
        return false;
    }

    private boolean matches(CraftingContainer grid, int ox, int oy, boolean mirrored) {
        for (int gx = 0; gx < grid.m_39347_(); gx++) {
            for (int gy = 0; gy < grid.m_39346_(); gy++) {
                int px = gx - ox;
                int py = gy - oy;
                Ingredient want = Ingredient.f_43901_;
                if (px >= 0 && py >= 0 && px < width && py < height)
                    want = recipeItems.get(mirrored ? width - px - 1 + py * width : px + py * width);
                if (!want.test(grid.m_8020_(gx + gy * grid.m_39347_()))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess access) { return result.m_41777_(); }

    /** Reads {"item": id, "count": n, "nbt": {...}} into a stack. */
    public static ItemStack m_151274_(JsonObject json) { // itemStackFromJson
        ItemStack stack = itemOf(json.get("item").getAsString(), json.has("count") ? json.get("count").getAsInt() : 1);
        if (json.has("nbt")) {
            JsonElement nbt = json.get("nbt");
            CompoundTag tag = net.minecraft.nbt.TagParser.m_129359_(nbt.isJsonPrimitive() ? nbt.getAsString() : nbt.toString());
            stack.m_41751_(tag);
        }
        return stack;
    }

    static ItemStack itemOf(String id, int count) {
        Item item = BuiltInRegistries.f_257033_.m_6612_(new ResourceLocation(id)).orElse(null);
        if (item == null) throw new JsonParseException("Unknown item '" + id + "'");
        return new ItemStack(item, count);
    }

    /** Reads "pattern", "key", "result", "group", "category" and "show_notification". */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        /**
         * Unlike the game, which trims blank border rows and columns and rejects an empty pattern,
         * more than three rows or columns, or rows of unequal length, this stub uses the pattern
         * as written and pads shorter rows with the empty ingredient.
         */
        @Override
        public ShapedRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Map<String, Ingredient> key = new HashMap<>();
            key.put(" ", Ingredient.f_43901_);
            // A key entry named by a single space replaces the blank cell here, where the game
            // rejects it as a reserved symbol; key symbols that the pattern never uses are also
            // accepted here, while the game rejects them.
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("key").entrySet()) {
                if (e.getKey().length() != 1) throw new JsonParseException("Invalid key entry: '" + e.getKey() + "'");
                key.put(e.getKey(), Ingredient.m_288218_(e.getValue(), false));
            }
            JsonArray rows = json.getAsJsonArray("pattern");
            int height = rows.size();
            int width = 0;
            for (JsonElement row : rows) width = Math.max(width, row.getAsString().length());
            NonNullList<Ingredient> items = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
            for (int y = 0; y < height; y++) {
                String row = rows.get(y).getAsString();
                for (int x = 0; x < row.length(); x++) {
                    Ingredient part = key.get(row.substring(x, x + 1));
                    if (part == null) throw new JsonParseException("Pattern references symbol '" + row.charAt(x) + "' but it's not defined in the key");
                    items.set(x + y * width, part);
                }
            }
            String group = json.has("group") ? json.get("group").getAsString() : "";
            CraftingBookCategory category = CraftingBookCategory.named(json.has("category") ? json.get("category").getAsString() : "misc");
            boolean notify = !json.has("show_notification") || json.get("show_notification").getAsBoolean();
            return new ShapedRecipe(id, group, category, width, height, items, m_151274_(json.getAsJsonObject("result")), notify);
        }

        @Override
        public ShapedRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            int width = buffer.m_130242_();
            int height = buffer.m_130242_();
            String group = buffer.m_130277_();
            CraftingBookCategory category = buffer.m_130066_(CraftingBookCategory.class);
            NonNullList<Ingredient> items = NonNullList.m_122780_(width * height, Ingredient.f_43901_);
            for (int i = 0; i < items.size(); i++) items.set(i, Ingredient.m_43940_(buffer));
            ItemStack result = buffer.m_130267_();
            boolean notify = buffer.readBoolean();
            return new ShapedRecipe(id, group, category, width, height, items, result, notify);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, ShapedRecipe recipe) {
            buffer.m_130130_(recipe.width);
            buffer.m_130130_(recipe.height);
            buffer.m_130070_(recipe.group);
            buffer.m_130068_(recipe.category);
            for (Ingredient part : recipe.recipeItems) part.m_43923_(buffer);
            buffer.m_130055_(recipe.result);
            buffer.writeBoolean(recipe.showNotification);
        }
    }
}
