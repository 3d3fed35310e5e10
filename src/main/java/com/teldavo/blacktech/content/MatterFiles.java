/*
 * Loads matter data from every JSON file under the matter_lines folder on each server data reload,
 * and publishes it through three volatile static fields. The Loader's first step reads the files
 * in sorted id order and parses each one with parse. It concatenates lines and made-of rules, and
 * merges counted recipe kinds into an insertion-ordered set. Its second step then replaces all
 * three fields with unmodifiable collections, so a reader never sees a list that is still being
 * built.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.blacktech.TeldavoBlackTech;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * The matter data, read from <code>data/&lt;namespace&gt;/matter_lines/*.json</code>.  A file whose
 * mod-loaded conditions fail contributes nothing.
 *
 * <h3>format</h3>
 * <pre>{@code
 * { "conditions": [{"type": "forge:mod_loaded", "modid": "examplemod"}],
 *   "lines": [ "..." ],
 *   "counted_recipes": [ "thermal:pulverizer" ],
 *   "made_of": [ {"match": "<regex>", "of": "...", "plus": "..."} ] }
 * }</pre>
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MatterFiles {

    public static final String FOLDER = "matter_lines";

    private MatterFiles() {}

    /** The lines read from the matter files. */
    public static volatile List<String> lines = List.of();

    /** The recipe kinds the matter files list as counted. */
    public static volatile Set<String> countedRecipes = Set.of();

    /** The made-of rules read from the matter files — see {@link MatterRules.MadeOf}. */
    public static volatile List<MatterRules.MadeOf> madeOf = List.of();

    /**
     * The same record holds one file's results in parse and the whole load's results in the
     * loader.
     */
    static record Read(List<String> lines, Set<String> counted, List<MatterRules.MadeOf> madeOf) {}

    /** What one file holds, or nothing at all when a mod its conditions name is not loaded. */
    static Read parse(String text, Predicate<String> modLoaded) {
        // Malformed JSON, or a root that is not an object, throws here; parse does not catch it,
        // so the loader's catch passes over that file.
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        // One forge:mod_loaded condition naming an unloaded mod empties the whole file; conditions
        // of other types and entries that are not objects are ignored.
        if (root.get("conditions") instanceof JsonArray conds) {
            for (JsonElement el : conds) {
                if (el instanceof JsonObject co
                        && "forge:mod_loaded".equals(text(co, "type"))
                        && !modLoaded.test(text(co, "modid"))) {
                    return new Read(List.of(), Set.of(), List.of());
                }
            }
        }
        List<MatterRules.MadeOf> madeOf = new ArrayList<>();
        if (root.get("made_of") instanceof JsonArray mo) {
            for (JsonElement el : mo) {
                // An entry missing match, of or plus is skipped; a bad regex or a value that is
                // not a string throws inside the try and is skipped the same way.
                if (!(el instanceof JsonObject o) || !o.has("match") || !o.has("of") || !o.has("plus")) continue;
                try {
                    madeOf.add(new MatterRules.MadeOf(
                            Pattern.compile(o.get("match").getAsString()),
                            o.get("of").getAsString(), o.get("plus").getAsString()));
                } catch (RuntimeException ignored) {
                    // A rule that cannot be read is skipped.
                }
            }
        }
        // Lines keep file order and repeats; counted kinds go into a LinkedHashSet, so repeats
        // collapse and first-seen order is kept.
        return new Read(strings(root.get("lines")),
                new LinkedHashSet<>(strings(root.get("counted_recipes"))), madeOf);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An absent key, an array or an object reads as an empty string, so the caller's equals
        // test against "forge:mod_loaded" fails.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static List<String> strings(JsonElement element) {
        List<String> out = new ArrayList<>();
        if (element instanceof JsonArray array) {
            for (JsonElement el : array) {
                // Nested arrays and objects are dropped; numbers and booleans are kept in their
                // string form.
                if (el.isJsonPrimitive()) out.add(el.getAsString());
            }
        }
        return out;
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // A fresh Loader is added each time the server gathers its reload listeners.
        event.addListener(new Loader());
    }

    /** The loader.  It reads every matter file again on each server reload. */
    static final class Loader extends SimplePreparableReloadListener<Read> {

        @Override
        protected Read m_5944_(ResourceManager manager, ProfilerFiller profiler) {
            Map<ResourceLocation, Resource> found =
                    manager.m_214159_(FOLDER, rl -> rl.m_135815_().endsWith(".json"));

            // Read in sorted order, so the result does not depend on the order of the listing.
            List<ResourceLocation> order = new ArrayList<>(found.keySet());
            // A null comparator sorts by ResourceLocation's own natural order.
            order.sort(null);

            List<String> lines = new ArrayList<>();
            Set<String> counted = new LinkedHashSet<>();
            List<MatterRules.MadeOf> madeOf = new ArrayList<>();
            for (ResourceLocation rl : order) {
                try (Reader reader = found.get(rl).m_215508_()) {
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[4096];
                    // Reads the whole file in 4096-char chunks until read returns -1;
                    // try-with-resources closes the reader even when parsing throws.
                    for (int n; (n = reader.read(buffer)) >= 0; ) text.append(buffer, 0, n);
                    // Conditions are tested against the mods loaded at this moment, so the same
                    // file can count on one server and not on another.
                    Read file = parse(text.toString(), ModList.get()::isLoaded);
                    lines.addAll(file.lines());
                    // Each file adds to what earlier files gave rather than replacing it; repeated
                    // lines and made-of rules stay, repeated counted kinds do not.
                    counted.addAll(file.counted());
                    madeOf.addAll(file.madeOf());
                } catch (Exception unreadable) {
                    // One bad file must not lose the rest, and must not take the reload down with it.
                    TeldavoBlackTech.LOGGER.warn("Matter: {} could not be read and is passed over", rl);
                }
            }
            // Wrapping before the return means callers cannot change the published collections.
            return new Read(Collections.unmodifiableList(lines),
                    Collections.unmodifiableSet(counted),
                    Collections.unmodifiableList(madeOf));
        }

        @Override
        protected void m_5787_(Read data, ResourceManager manager, ProfilerFiller profiler) {
            // The fields are replaced whole and never edited in place, so a reader holding an old
            // list keeps an unchanged copy.
            lines = data.lines();
            countedRecipes = data.counted();
            madeOf = data.madeOf();
            TeldavoBlackTech.LOGGER.info("Matter: {} line(s), {} counted recipe kind(s) and {} made-of rule(s) from the matter files",
                    data.lines().size(), data.counted().size(), data.madeOf().size());
        }
    }
}
