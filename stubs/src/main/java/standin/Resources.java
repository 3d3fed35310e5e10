// The start's reading of the data and language files on the class path (the host's data pack and resource
// pack loading): tags, recipes, the mods' reload listeners, translations.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;

public final class Resources {
    private Resources() {
    }

    /** What one data load read: counts per kind, and the files it could not use. */
    public record Report(Map<String, Integer> counts, List<String> problems) {
        @Override
        public String toString() {
            return counts + (problems.isEmpty() ? "" : ", " + problems.size() + " problems " + problems);
        }
    }

    /**
     * Loads the server's data as the host does when a world starts: tags, then recipes, then the
     * mods' own reload listeners (from AddReloadListenerEvent), all from data/ on the class path.
     */
    static Report loadData(MinecraftServer server, ResourceManager manager, List<SimplePreparableReloadListener<?>> listeners) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        counts.put("tags", loadTags(manager, problems));

        Map<ResourceLocation, JsonElement> recipes = new LinkedHashMap<>();
        readJson(manager, "recipes", problems).forEach(recipes::put);
        Registry<?> serializers = RegistryManager.registry(ForgeRegistries.Keys.RECIPE_SERIALIZERS);
        List<String> skipped = server.m_129894_().load(recipes, id -> (net.minecraft.world.item.crafting.RecipeSerializer<?>) serializers.m_7745_(id));
        problems.addAll(skipped);
        counts.put("recipes", recipes.size() - skipped.size());

        counts.put("loot tables", loadLoot(server, manager, problems));

        for (SimplePreparableReloadListener<?> listener : listeners) listener.reloadNow(manager);
        counts.put("reload listeners", listeners.size());
        return new Report(counts, problems);
    }

    /**
     * Reads every tag file (`data/<ns>/tags/<folder>/<name>.json`) of each known registry and
     * binds the tags: values are entry ids, `#tag` references or {"id", "required"} objects;
     * unknown optional entries are left out, unknown required ones are reported.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int loadTags(ResourceManager manager, List<String> problems) {
        int count = 0;
        for (ResourceLocation name : RegistryManager.names()) {
            Registry<Object> registry = (Registry<Object>) RegistryManager.byName(name);
            Map<ResourceLocation, JsonElement> files = readJson(manager, tagFolder(name), problems);
            Map<ResourceLocation, Set<Object>> resolved = new LinkedHashMap<>();
            for (ResourceLocation tag : files.keySet()) {
                resolved.put(tag, resolve(registry, tag, files, resolved, new HashSet<>(), problems));
            }
            for (Map.Entry<ResourceLocation, Set<Object>> tag : resolved.entrySet()) {
                registry.bindTag(TagKey.m_203882_((ResourceKey) registry.m_123023_(), tag.getKey()), tag.getValue());
                count++;
            }
        }
        return count;
    }

    private static <T> Set<T> resolve(Registry<T> registry, ResourceLocation tag, Map<ResourceLocation, JsonElement> files,
                                      Map<ResourceLocation, Set<T>> resolved, Set<ResourceLocation> visiting, List<String> problems) {
        if (resolved.containsKey(tag)) return resolved.get(tag);
        Set<T> values = new LinkedHashSet<>();
        JsonElement file = files.get(tag);
        if (file == null) {
            // A tag no data file defines: the ones bound before (by the host's own code) stay.
            values.addAll(registry.tagged(TagKey.m_203882_(registry.m_123023_(), tag)));
            return values;
        }
        if (!visiting.add(tag)) {
            problems.add("tag " + tag + " refers to itself");
            return values;
        }
        JsonObject json = file.getAsJsonObject();
        boolean replace = json.has("replace") && json.get("replace").getAsBoolean();
        if (!replace) values.addAll(registry.tagged(TagKey.m_203882_(registry.m_123023_(), tag)));
        for (JsonElement value : json.getAsJsonArray("values")) {
            String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required") || value.getAsJsonObject().get("required").getAsBoolean();
            if (id.startsWith("#")) {
                values.addAll(resolve(registry, new ResourceLocation(id.substring(1)), files, resolved, visiting, problems));
            } else {
                T entry = registry.m_6612_(new ResourceLocation(id)).orElse(null);
                if (entry != null) values.add(entry);
                else if (required) problems.add("tag " + registry.m_123023_().m_135782_() + " " + tag + ": no " + id);
            }
        }
        visiting.remove(tag);
        return values;
    }

    /** The tag folder of a registry: vanilla's plural names for blocks, items, fluids, entity types, game events. */
    private static String tagFolder(ResourceLocation registry) {
        if (!registry.m_135827_().equals("minecraft")) return "tags/" + registry.m_135827_() + "/" + registry.m_135815_();
        return "tags/" + switch (registry.m_135815_()) {
            case "block" -> "blocks";
            case "item" -> "items";
            case "fluid" -> "fluids";
            case "entity_type" -> "entity_types";
            case "game_event" -> "game_events";
            default -> registry.m_135815_();
        };
    }

    /**
     * Reads the loot tables (`data/<ns>/loot_tables/**.json`) and Forge's global loot modifiers: the
     * entries listed in each `data/<ns>/loot_modifiers/global_loot_modifiers.json`, each decoded from
     * `data/<ns>/loot_modifiers/<path>.json` by the serializer its "type" names. Returns the table count.
     */
    private static int loadLoot(MinecraftServer server, ResourceManager manager, List<String> problems) {
        Map<ResourceLocation, net.minecraft.world.level.storage.loot.LootTable> tables = new LinkedHashMap<>();
        readJson(manager, "loot_tables", problems).forEach((id, json) -> {
            try {
                tables.put(id, net.minecraft.world.level.storage.loot.LootTable.fromJson(json.getAsJsonObject()));
            } catch (RuntimeException e) {
                problems.add("loot_tables " + id + ": " + e.getMessage());
            }
        });
        Map<ResourceLocation, JsonElement> files = readJson(manager, "loot_modifiers", problems);
        Registry<?> serializers = RegistryManager.registry(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        List<net.minecraftforge.common.loot.IGlobalLootModifier> modifiers = new ArrayList<>();
        Set<ResourceLocation> listed = new LinkedHashSet<>();
        files.forEach((id, json) -> {
            if (!id.m_135815_().equals("global_loot_modifiers")) return;
            JsonObject list = json.getAsJsonObject();
            if (list.has("replace") && list.get("replace").getAsBoolean()) listed.clear();
            list.getAsJsonArray("entries").forEach(entry -> listed.add(new ResourceLocation(entry.getAsString())));
        });
        for (ResourceLocation id : listed) {
            JsonElement json = files.get(id);
            if (json == null) {
                problems.add("loot_modifiers " + id + ": no such file");
                continue;
            }
            ResourceLocation type = new ResourceLocation(json.getAsJsonObject().get("type").getAsString());
            if (!(serializers.m_7745_(type) instanceof com.mojang.serialization.Codec<?> codec)) {
                problems.add("loot_modifiers " + id + ": unknown type " + type);
                continue;
            }
            codec.parse(com.mojang.serialization.JsonOps.INSTANCE, json)
                    .resultOrPartial(error -> problems.add("loot_modifiers " + id + ": " + error))
                    .ifPresent(modifier -> modifiers.add((net.minecraftforge.common.loot.IGlobalLootModifier) modifier));
        }
        server.m_278653_().load(tables, modifiers);
        return tables.size();
    }

    /** Every JSON file under data/<ns>/<folder>/ by its id (path without the folder and `.json`). */
    private static Map<ResourceLocation, JsonElement> readJson(ResourceManager manager, String folder, List<String> problems) {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        manager.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.m_215508_()) {
                out.put(id, JsonParser.parseReader(reader));
            } catch (IOException | RuntimeException e) {
                problems.add(folder + " " + id + ": " + e.getMessage());
            }
        });
        return out;
    }

    /** Puts each loaded mod's (and the game's) `assets/<ns>/lang/en_us.json` into the language in use. */
    static void loadLanguage() {
        Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft"));
        namespaces.addAll(ModList.get().getModIds());
        for (String ns : namespaces) {
            Optional<Resource> lang = Minecraft.m_91087_().m_91098_().m_213713_(new ResourceLocation(ns, "lang/en_us.json"));
            if (lang.isEmpty()) continue;
            try (Reader reader = lang.get().m_215508_()) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                        .forEach(e -> Language.m_128107_().put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The data files on the class path (folders and jars holding data/). */
    static ResourceManager dataOnClassPath() {
        Start.classPath();
        return ResourceManager.fromClassPath();
    }
}
