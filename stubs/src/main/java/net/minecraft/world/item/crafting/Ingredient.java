// Stand-in for Minecraft's `Ingredient` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a recipe slot accepts: listed items and/or every item of some item tags. */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(List.of(), List.of()); // EMPTY

    private final List<ItemStack> stacks;
    private final List<TagKey<Item>> tags;

    protected Ingredient(List<ItemStack> stacks, List<TagKey<Item>> tags) {
        this.stacks = List.copyOf(stacks);
        this.tags = List.copyOf(tags);
    }

    public static Ingredient m_43929_(ItemLike... items) { // of(items)
        List<ItemStack> out = new ArrayList<>();
        // Minecraft drops empty stacks such as air here and returns EMPTY when none remain; this
        // stub keeps every stack.
        for (ItemLike item : items) out.add(new ItemStack(item));
        return new Ingredient(out, List.of());
    }

    public static Ingredient m_43927_(ItemStack... stacks) { // of(stacks)
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : stacks) if (!stack.m_41619_()) out.add(stack);
        return out.isEmpty() ? f_43901_ : new Ingredient(out, List.of());
    }

    public static Ingredient m_204132_(TagKey<Item> tag) { // of(tag)
        return new Ingredient(List.of(), List.of(tag));
    }

    /** Every stack this ingredient accepts (tags resolved through the item registry now). */
    public ItemStack[] m_43908_() { // getItems
        // Minecraft resolves and de-duplicates the list once and caches it; this stub rebuilds it
        // on each call, so repeats can appear.
        List<ItemStack> out = new ArrayList<>(stacks);
        for (TagKey<Item> tag : tags)
            for (Item item : BuiltInRegistries.f_257033_.tagged(tag)) out.add(new ItemStack(item));
        return out.toArray(new ItemStack[0]);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (m_43947_()) return stack.m_41619_();
        for (ItemStack one : m_43908_()) if (one.m_150930_(stack.m_41720_())) return true;
        return false;
    }

    public boolean m_43947_() { return stacks.isEmpty() && tags.isEmpty(); } // isEmpty

    /** Writes the accepted stacks: a count, then each stack. */
    public void m_43923_(FriendlyByteBuf buffer) { // toNetwork
        ItemStack[] items = m_43908_();
        buffer.m_130130_(items.length);
        for (ItemStack stack : items) buffer.m_130055_(stack);
    }

    public static Ingredient m_43940_(FriendlyByteBuf buffer) { // fromNetwork
        int count = buffer.m_130242_();
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(buffer.m_130267_());
        return out.isEmpty() ? f_43901_ : new Ingredient(out, List.of());
    }

    public JsonElement m_43942_() { // toJson
        JsonArray out = new JsonArray();
        for (ItemStack stack : stacks) {
            JsonObject one = new JsonObject();
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            one.addProperty("item", String.valueOf(id));
            out.add(one);
        }
        for (TagKey<Item> tag : tags) {
            JsonObject one = new JsonObject();
            one.addProperty("tag", tag.f_203868_().toString());
            out.add(one);
        }
        return out.size() == 1 ? out.get(0) : out;
    }

    public static Ingredient m_43917_(JsonElement json) { return m_288218_(json, true); } // fromJson

    /** Reads {"item": id}, {"tag": id} or an array of those. */
    public static Ingredient m_288218_(JsonElement json, boolean allowEmpty) { // fromJson(json, allowEmpty)
        // Forge's parser also reads custom ingredient types given by a type key; this stub reads
        // only item and tag entries.
        if (json == null || json.isJsonNull()) throw new JsonParseException("Item cannot be null");
        List<ItemStack> stacks = new ArrayList<>();
        List<TagKey<Item>> tags = new ArrayList<>();
        if (json.isJsonObject()) {
            read(json.getAsJsonObject(), stacks, tags);
        } else if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty() && !allowEmpty) throw new JsonParseException("Item array cannot be empty, at least one item must be defined");
            for (JsonElement e : array) read(e.getAsJsonObject(), stacks, tags);
        } else {
            throw new JsonParseException("Expected item to be object or array of objects");
        }
        return stacks.isEmpty() && tags.isEmpty() ? f_43901_ : new Ingredient(stacks, tags);
    }

    private static void read(JsonObject one, List<ItemStack> stacks, List<TagKey<Item>> tags) {
        // Minecraft rejects an entry with both item and tag; this stub takes the item and ignores
        // the tag.
        if (one.has("item")) {
            ResourceLocation id = new ResourceLocation(one.get("item").getAsString());
            Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
            if (item == null) throw new JsonParseException("Unknown item '" + id + "'");
            stacks.add(new ItemStack(item));
        } else if (one.has("tag")) {
            tags.add(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(one.get("tag").getAsString())));
        } else {
            throw new JsonParseException("An ingredient entry needs either a tag or an item");
        }
    }
}
