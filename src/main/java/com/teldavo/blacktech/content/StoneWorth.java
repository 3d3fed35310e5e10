/*
 * Works out what an item stack is worth as fuel in Qi, and which grade it carries. SpiritStoneItem
 * and DenseStoneItem answer from the item itself. Every other item is looked up in two maps built
 * from data files. On each reload a Loader reads every .json under the stone_worth folder in
 * sorted order, parses each file once for worths and once for grades, merges them per key with
 * later files winning, resolves the keys against the item registry and swaps in new maps. qiOf and
 * gradeOf feed iseOf and isStone, so one reload changes all four answers together.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.TeldavoBlackTech;
import com.teldavo.cultivation.item.SpiritStoneItem;

import java.io.Reader;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * How much Qi the fuel this mod's machines burn is worth, and which grade it carries.
 *
 * <p>Official spirit stones read their Qi and grade from their item, and the Dense Spirit Stone reads its
 * Qi from its item; everything else reads {@code .json} documents under {@code data/<namespace>/stone_worth/},
 * merged in location order with later files overriding earlier ones per key:
 * <pre>
 *   {
 *     "stones": [
 *       { "item": "namespace:path", "qi": 1000000, "grade": "immortal" }
 *     ]
 *   }</pre>
 *
 * <p>Anything bearing the item tag {@link #LISTED} counts as a stone as well.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StoneWorth {

    private StoneWorth() {
    }

    /**
     * Resource folder listed on every reload; only names ending in .json inside it are read.
     */
    public static final String FOLDER = "stone_worth";

    /** The item tag marking every spirit stone. */
    public static final net.minecraft.tags.TagKey<Item> LISTED =
            net.minecraft.tags.ItemTags.create(new net.minecraft.resources.ResourceLocation(
                    "teldavo_realm_expansion", "spirit_stones"));

    /**
     * Item to Qi worth from the files, replaced whole by the Loader's apply step. It starts empty,
     * so before the first reload only the two item classes have any worth. Being volatile, a
     * reader always gets one complete map.
     */
    private static volatile Map<Item, Long> worths = Collections.emptyMap();

    /**
     * Item to lower-cased grade from the files, replaced the same way as worths. SpiritStoneItem
     * never consults it.
     */
    private static volatile Map<Item, String> grades = Collections.emptyMap();

    /** Per-file parsing and overlaying. */
    public static final class Rules {
        private Rules() {
        }

        /** One file's worths. Bad JSON, a missing list, or a malformed entry is ignored, never fatal;
         *  only a positive count holds anything, keyed by its trimmed {@code namespace:path}. */
        public static java.util.Map<String, Long> parse(String json) {
            // Insertion order follows the file. If one file lists an item twice, the key keeps its
            // first position but takes the last value; qi 5 then qi 9 for the same item leaves 9.
            java.util.Map<String, Long> out = new java.util.LinkedHashMap<>();
            if (json == null) return out;
            com.google.gson.JsonElement root;
            try {
                // Any parse failure, such as malformed syntax, yields an empty map instead of
                // propagating, so the file contributes nothing.
                root = com.google.gson.JsonParser.parseString(json);
            } catch (RuntimeException notJson) {
                return out;
            }
            if (!root.isJsonObject()) return out;
            com.google.gson.JsonElement stones = root.getAsJsonObject().get("stones");
            if (stones == null || !stones.isJsonArray()) return out;
            for (com.google.gson.JsonElement entry : stones.getAsJsonArray()) {
                if (!entry.isJsonObject()) continue;
                com.google.gson.JsonObject o = entry.getAsJsonObject();
                String item = text(o.get("item"));
                // whole returns 0 for a missing, non-numeric, fractional or out-of-range qi, so
                // the positive check below drops the entry. For example, 2.5 and 1e30 are ignored,
                // while 1000000 and 1.0 are kept.
                long qi = whole(o.get("qi"));
                // The key is only trimmed here, not checked as a resource location; that check
                // happens when the apply step looks it up in the registry.
                if (item != null && !item.isBlank() && qi > 0L) out.put(item.trim(), qi);
            }
            return out;
        }

        /** One file's grades: a stone's key mapped to its grade, trimmed and lower-cased. Same laxness as
         *  {@link #parse}. */
        public static java.util.Map<String, String> parseGrades(String json) {
            // Same walk as parse, but keyed on grade. An entry may carry a grade with no usable
            // qi, which leaves the item graded but without a worth from the files.
            java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
            if (json == null) return out;
            com.google.gson.JsonElement root;
            try {
                root = com.google.gson.JsonParser.parseString(json);
            } catch (RuntimeException notJson) {
                return out;
            }
            if (!root.isJsonObject()) return out;
            com.google.gson.JsonElement stones = root.getAsJsonObject().get("stones");
            if (stones == null || !stones.isJsonArray()) return out;
            for (com.google.gson.JsonElement entry : stones.getAsJsonArray()) {
                if (!entry.isJsonObject()) continue;
                com.google.gson.JsonObject o = entry.getAsJsonObject();
                String item = text(o.get("item"));
                String grade = text(o.get("grade"));
                if (item != null && !item.isBlank() && grade != null && !grade.isBlank())
                    out.put(item.trim(), grade.trim().toLowerCase(Locale.ROOT));
            }
            return out;
        }

        /** Overlay per-key, later files winning; keys absent from a later file survive. */
        public static java.util.Map<String, String> mergeGrades(
                java.util.List<java.util.Map<String, String>> files) {
            java.util.Map<String, String> merged = new java.util.LinkedHashMap<>();
            // putAll in list order lets a later file replace a key's value while the key keeps its
            // first position. For example, [{a=fine}, {b=low}, {a=immortal}] merges to
            // {a=immortal, b=low}.
            for (java.util.Map<String, String> f : files) merged.putAll(f);
            return merged;
        }

        /** Overlay, later files winning per key; keys absent from a later file survive. */
        public static java.util.Map<String, Long> merge(java.util.List<java.util.Map<String, Long>> files) {
            java.util.Map<String, Long> merged = new java.util.LinkedHashMap<>();
            // Same overlay for worths: [{a=1, b=2}, {a=5}] merges to {a=5, b=2}.
            for (java.util.Map<String, Long> f : files) merged.putAll(f);
            return merged;
        }

        private static String text(com.google.gson.JsonElement e) {
            // Only a JSON string counts. A number or boolean given as item or grade reads as null,
            // and the entry is skipped.
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                    ? e.getAsString() : null;
        }

        private static long whole(com.google.gson.JsonElement e) {
            if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return 0L;
            try {
                // longValueExact throws on any nonzero fraction or on a value beyond long range;
                // the catch below turns that into 0.
                return e.getAsBigDecimal().longValueExact();
            } catch (ArithmeticException notWhole) {
                return 0L;
            }
        }
    }

    /** The Qi a stack burns as, or 0 if it burns nothing. */
    public static long qiOf(ItemStack stack) {
        // Answers 0 before any lookup when the stack is null or fails the check.
        if (stack == null || stack.m_41619_()) return 0L;
        var item = stack.m_41720_();
        // Official stones answer from the item itself.
        if (item instanceof SpiritStoneItem spirit) return Math.max(0L, spirit.qiAmount());
        // The Dense Spirit Stone answers from its own item as well.
        if (item instanceof DenseStoneItem dense) return Math.max(0L, dense.qi());
        // Any other item falls back to the file map. File values are always positive because parse
        // keeps only qi > 0; the clamps above guard only the two item classes.
        Long worth = worths.get(item);
        return worth == null ? 0L : Math.max(0L, worth);
    }

    /** The grade a stack carries ({@code null} if it is not graded). Official stones answer from their
     *  own tier; everything else from the loaded files. */
    public static String gradeOf(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        var item = stack.m_41720_();
        // An official stone's grade comes from its tier id, lower-cased, and files are never
        // consulted for it, even if they list it. A DenseStoneItem, by contrast, takes its Qi from
        // the item but its grade only from the files.
        if (item instanceof SpiritStoneItem spirit) return spirit.tier().id().toLowerCase(java.util.Locale.ROOT);
        return grades.get(item);
    }

    /** The whole ISE units a stack's Qi makes, for Immortal-grade stones only; 0 for everything else. */
    public static long iseOf(ItemStack stack) {
        String grade = gradeOf(stack);
        // Any grade string starting with immortal converts; every other grade, and no grade, gives
        // 0.
        if (grade == null || !grade.startsWith("immortal")) return 0L;
        // Each setting is floored at 1 so the division cannot be by zero. With qiPerImmortalChi
        // 1000 and immortalChiPerIse 10 the divisor is 10000: 1000000 Qi makes 100 units, and 9999
        // Qi makes 0 because integer division truncates.
        long divisor = Math.max(1L, Energies.qiPerImmortalChi)
                * Math.max(1L, Energies.immortalChiPerIse);
        return qiOf(stack) / divisor;
    }

    /** Whether this mod's machines burn the stack at all. */
    public static boolean isStone(ItemStack stack) {
        // A stack counts as a stone either with positive Qi or with the LISTED tag, so a tagged
        // item with no worth anywhere still counts.
        return stack != null && !stack.m_41619_() && (qiOf(stack) > 0L || stack.m_204117_(LISTED));
    }

    /** How many kinds the loaded files give a Qi worth. */
    public static int known() {
        // Counts only items resolved from the files at the last reload, not the two item classes
        // that answer from themselves.
        return worths.size();
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // A fresh Loader joins every reload, so each reload rebuilds both maps from nothing.
        event.addListener(new Loader());
    }

    /** What the files say, handed from the read step to the apply step. */
    record Read(java.util.Map<String, Long> worths, java.util.Map<String, String> grades) {
    }

    /**
     * Reads, parses and merges the files as text first, then resolves the keys to items and
     * publishes the result; the Read record carries the data between the two steps.
     */
    static final class Loader extends SimplePreparableReloadListener<Read> {
        @Override
        protected Read m_5944_(ResourceManager resources, ProfilerFiller profiler) {
            var found = resources.m_214159_(FOLDER, name -> name.m_135815_().endsWith(".json"));
            java.util.List<ResourceLocation> order = new java.util.ArrayList<>(found.keySet());
            // Sorting the locations by their natural order fixes which file wins a conflict, since
            // merge gives the last file the final word.
            order.sort(null);
            java.util.List<java.util.Map<String, Long>> files = new java.util.ArrayList<>();
            java.util.List<java.util.Map<String, String>> gradeFiles = new java.util.ArrayList<>();
            for (ResourceLocation location : order) {
                // Each file is read whole into one string and parsed for both maps. A read error
                // skips the file for worths and grades alike.
                try (Reader reader = found.get(location).m_215508_()) {
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[4096];
                    int n;
                    while ((n = reader.read(buf)) >= 0) sb.append(buf, 0, n);
                    files.add(Rules.parse(sb.toString()));
                    gradeFiles.add(Rules.parseGrades(sb.toString()));
                } catch (Exception unreadable) {
                    // One broken file is passed over; the others still load.
                    TeldavoBlackTech.LOGGER.warn(
                            "Spirit stone worths: {} could not be read and is passed over", location);
                }
            }
            // The merged maps are still keyed by text; nothing touches the item registry before
            // the apply step.
            return new Read(Rules.merge(files), Rules.mergeGrades(gradeFiles));
        }

        @Override
        protected void m_5787_(Read read, ResourceManager resources, ProfilerFiller profiler) {
            // New maps are filled aside and assigned only once complete, so readers keep the old
            // maps until then.
            java.util.Map<Item, Long> next = new java.util.HashMap<>();
            for (var file : read.worths().entrySet()) {
                Item item = item(file.getKey());
                if (item != null) next.put(item, file.getValue()); // an unknown namespace:path is skipped
            }
            java.util.Map<Item, String> nextGrades = new java.util.HashMap<>();
            for (var file : read.grades().entrySet()) {
                Item item = item(file.getKey());
                if (item != null) nextGrades.put(item, file.getValue()); // likewise skipped when unknown
            }
            // Unmodifiable wrappers keep callers from changing the published maps.
            worths = java.util.Collections.unmodifiableMap(next);
            grades = java.util.Collections.unmodifiableMap(nextGrades);
            // The logged figure counts resolved worths only; items that have just a grade are not
            // included.
            TeldavoBlackTech.LOGGER.info(
                    "Spirit stone worths: {} stone(s) burn in this mod's machines by their files", next.size());
        }

        private static Item item(String key) {
            // A null id, or one not present in the item registry, gives null, and the callers drop
            // that key.
            ResourceLocation id = ResourceLocation.m_135820_(key);
            return id != null && ForgeRegistries.ITEMS.containsKey(id)
                    ? ForgeRegistries.ITEMS.getValue(id) : null;
        }
    }
}
