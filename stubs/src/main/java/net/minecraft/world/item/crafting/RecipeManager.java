// Stand-in for Minecraft's `RecipeManager` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

/** The loaded recipes by id; answers which recipe of a type matches a container. */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();

    /** Replaces every recipe with the given ones. */
    public void m_44024_(Iterable<Recipe<?>> recipes) { // replaceRecipes
        byId.clear();
        for (Recipe<?> r : recipes) byId.put(r.m_6423_(), r);
    }

    /** Host side: adds one recipe (replacing one with the same id). */
    public void add(Recipe<?> recipe) { byId.put(recipe.m_6423_(), recipe); }

    /**
     * Host side: reads recipe JSON files (id -> file) with the serializer each names in "type"
     * (looked up by id; the vanilla shaped and smelting ones need no lookup). Files that cannot be
     * read are skipped and named in the returned list.
     */
    public List<String> load(Map<ResourceLocation, JsonElement> files, Function<ResourceLocation, RecipeSerializer<?>> serializers) {
        List<String> skipped = new ArrayList<>();
        files.forEach((id, json) -> {
            try {
                byId.put(id, m_44045_(id, json.getAsJsonObject(), serializers));
            } catch (RuntimeException e) {
                skipped.add(id + ": " + e.getMessage());
            }
        });
        return skipped;
    }

    public static Recipe<?> m_44045_(ResourceLocation id, JsonObject json, Function<ResourceLocation, RecipeSerializer<?>> serializers) { // fromJson
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        RecipeSerializer<?> serializer = switch (type.toString()) {
            case "minecraft:crafting_shaped" -> RecipeSerializer.f_44076_;
            case "minecraft:crafting_shapeless" -> RecipeSerializer.f_44077_;
            case "minecraft:smelting" -> RecipeSerializer.f_44091_;
            case "minecraft:smithing_transform" -> RecipeSerializer.SMITHING_TRANSFORM;
            default -> serializers.apply(type);
        };
        if (serializer == null) throw new IllegalArgumentException("Invalid or unsupported recipe type '" + type + "'");
        return serializer.m_6729_(id, json);
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) { // getRecipeFor
        for (Recipe<?> r : byId.values())
            if (r.m_6671_() == type && ((T) r).m_5818_(container, level)) return Optional.of((T) r);
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) { // getAllRecipesFor
        List<T> out = new ArrayList<>();
        for (Recipe<?> r : byId.values()) if (r.m_6671_() == type) out.add((T) r);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44056_(RecipeType<T> type, C container, Level level) { // getRecipesFor
        List<T> out = new ArrayList<>();
        for (T r : this.<C, T>m_44013_(type)) if (r.m_5818_(container, level)) out.add(r);
        return out;
    }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); } // byKey

    public Collection<Recipe<?>> m_44051_() { return List.copyOf(byId.values()); } // getRecipes

    public java.util.stream.Stream<ResourceLocation> m_44073_() { return byId.keySet().stream(); } // getRecipeIds
}
