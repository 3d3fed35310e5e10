/*
 * Keeps a merged table of block blast grades built from datapack JSON files and answers grade
 * lookups for blocks. On each reload a Loader reads every JSON file under the folder in id order,
 * drops files whose mod_loaded conditions name a mod that is not loaded, parses the rest with
 * Rules.parse and combines them with Rules.merge. The merged table replaces the volatile table
 * field, and the per-block answer cache is cleared right after. Lookups go through gradeOf(Block),
 * which resolves the registry id once per block, asks Rules.gradeOf and caches the answer, -1
 * included.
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
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The blast grades of blocks, read from the JSON files in the {@value #FOLDER} data folder.
 * A file grades whole id prefixes of a namespace or single block ids, and may name the mods it
 * needs with {@code forge:mod_loaded} conditions; a file whose mods are missing is skipped.
 * Files merge in id order, a later exact id overwriting an earlier one.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlastGrades {

    /** The folder the tables live in, relative to the datapack root. */
    public static final String FOLDER = "blast_grades";

    private BlastGrades() {
    }

    /** The grades read, replaced whole by each reload and never mutated. */
    private static volatile Rules.Table table = Rules.Table.EMPTY;

    /** Grade answers already given, cleared whenever {@link #table} is replaced. */
    private static final Map<Block, Integer> KNOWN = new ConcurrentHashMap<>();

    /** What the grade files say, parsed and looked up without touching the game. */
    public static final class Rules {

        private Rules() {
        }

        /** One prefix of block paths in a namespace, graded as a whole. */
        public record Prefix(String namespace, String prefix, int grade) {
        }

        /**
         * One read-out of the grade files.
         *
         * <p>{@link #prefixes} is kept longest prefix first, so the first prefix that fits a path
         * is the most specific one; exact ids in {@link #blocks} take precedence over prefixes.
         */
        public static final class Table {

            /** No file read at all: nothing is graded. */
            public static final Table EMPTY = new Table(List.of(), Map.of());

            /**
             * Longest prefix first; List.sort is stable, so prefixes of equal length keep the
             * order they were given in, and of two identical prefixes in one namespace the one
             * merged first is found first.
             */
            public final List<Prefix> prefixes;
            /**
             * Keys are full ids as namespace:path, matched exactly and case-sensitively against
             * the id text built in gradeOf.
             */
            public final Map<String, Integer> blocks;

            /**
             * @param prefixes the graded prefixes; re-sorted longest prefix first here
             * @param blocks   the exact ids; copied here
             */
            public Table(List<Prefix> prefixes, Map<String, Integer> blocks) {
                List<Prefix> sorted = new ArrayList<>(prefixes);
                // Negated length gives descending order: with prefixes ore and ore_deep, a path
                // ore_deep_iron meets ore_deep first. Lengths are never negative, so the negation
                // cannot overflow.
                sorted.sort(Comparator.comparingInt((Prefix p) -> -p.prefix().length()));
                this.prefixes = Collections.unmodifiableList(sorted);
                // Copying detaches the table from the argument map and keeps its insertion order;
                // the unmodifiable wrappers keep a published table from being changed.
                this.blocks = Collections.unmodifiableMap(new LinkedHashMap<>(blocks));
            }
        }

        /**
         * Read one JSON file body into a table.
         *
         * <p>Malformed entries are skipped one by one, and a file that is not a JSON object
         * grades nothing.
         *
         * @param json the file's text
         * @return what it graded, possibly nothing
         */
        public static Table parse(String json) {
            List<Prefix> prefixes = new ArrayList<>();
            Map<String, Integer> blocks = new LinkedHashMap<>();
            // A null body grades nothing, the same as text that is not JSON.
            if (json == null) return Table.EMPTY;

            JsonElement root;
            // Gson signals malformed text with a RuntimeException subtype; catching it means one
            // broken file yields an empty table instead of failing the whole reload.
            try {
                root = JsonParser.parseString(json);
            } catch (RuntimeException notJson) {
                return Table.EMPTY;
            }
            // A top-level array or primitive is valid JSON but has no sections to read, so it
            // grades nothing.
            if (!root.isJsonObject()) return Table.EMPTY;

            JsonObject file = root.getAsJsonObject();
            // A missing prefixes key or a non-array value gives no entries; non-object items are
            // dropped by objects().
            for (JsonObject entry : objects(file.get("prefixes"))) {
                String namespace = text(entry.get("namespace"));
                String prefix = text(entry.get("prefix"));
                // The grade is read as text and turned into a number by SpiritRules.blockGrade; a
                // grade that is not a string reaches it as null, and any negative result makes the
                // entry skipped below.
                int grade = SpiritRules.blockGrade(text(entry.get("grade")));
                // Blank checks run on the raw text, so a padded value like " ore " passes and is
                // stored trimmed as ore.
                if (namespace == null || namespace.isBlank()
                    || prefix == null || prefix.isBlank() || grade < 0) {
                    continue;
                }
                prefixes.add(new Prefix(namespace.trim(), prefix.trim(), grade));
            }
            for (JsonObject entry : objects(file.get("blocks"))) {
                String id = text(entry.get("block"));
                int grade = SpiritRules.blockGrade(text(entry.get("grade")));
                // An exact id must contain a colon, because lookups build their keys as
                // namespace:path; a bare stone is skipped rather than given a default namespace.
                if (id == null || id.isBlank() || !id.contains(":") || grade < 0) continue;
                // Within one file a repeated id ends with its last grade, put overwriting the
                // earlier value while the key keeps its first position.
                blocks.put(id.trim(), grade);
            }
            // Returned even when both collections are empty, giving a table with no entries but a
            // different instance from EMPTY.
            return new Table(prefixes, blocks);
        }

        /**
         * The mods a grade file is written against, by its {@code forge:mod_loaded} conditions.
         * Conditions of any other type are ignored.
         *
         * @param json the file's text
         * @return the mod ids its conditions name, in the file's order with repeats kept; empty
         * for a file that needs no mod
         */
        public static List<String> asksFor(String json) {
            // Every path returns this fresh list, so callers always get a non-null, mutable
            // result.
            List<String> out = new ArrayList<>();
            if (json == null) return out;
            JsonElement root;
            try {
                root = JsonParser.parseString(json);
            } catch (RuntimeException notJson) {
                return out;
            }
            if (!root.isJsonObject()) return out;
            for (JsonObject condition : objects(root.getAsJsonObject().get("conditions"))) {
                String modid = text(condition.get("modid"));
                // Both type and modid must be strings; a mod_loaded condition with a missing or
                // blank modid is skipped, so it never stops a file from loading.
                if ("forge:mod_loaded".equals(text(condition.get("type"))) && modid != null && !modid.isBlank()) {
                    // Trimmed so a padded id still matches the loaded mod list.
                    out.add(modid.trim());
                }
            }
            return out;
        }

        /**
         * Lay the files over one another: prefixes are appended, and a later exact id overwrites
         * an earlier one.
         *
         * @param files in reading order
         * @return the one merged table
         */
        public static Table merge(List<Table> files) {
            List<Prefix> prefixes = new ArrayList<>();
            Map<String, Integer> blocks = new LinkedHashMap<>();
            for (Table file : files) {
                // Prefixes from every file accumulate, repeats included; the constructor's sort
                // then orders them by length regardless of file.
                prefixes.addAll(file.prefixes);
                // A later file's exact id replaces an earlier grade: a:x graded 2 in the first
                // file and 5 in the second ends at 5.
                blocks.putAll(file.blocks);
            }
            // The constructor re-sorts the prefixes longest first.
            return new Table(prefixes, blocks);
        }

        /**
         * The grade one block has on this table: exact id first, then the longest prefix that
         * fits.
         *
         * @param table     the table to read; {@code null} grades nothing
         * @param namespace the id's namespace
         * @param path      the id's path
         * @return the grade; {@code -1} when the table says nothing
         */
        public static int gradeOf(Table table, String namespace, String path) {
            // Any null argument answers -1 instead of throwing, the same answer as a block the
            // table does not mention.
            if (table == null || namespace == null || path == null) return -1;
            Integer exact = table.blocks.get(namespace + ":" + path);
            // An exact id wins even over a longer matching prefix.
            if (exact != null) return exact;
            // Walked in stored order, so the first prefix of the same namespace that starts the
            // path is the longest one; with minecraft prefix ore graded 3, path ore_gold gives 3
            // and path iron_ore gives -1, since only the start of the path is compared.
            for (Prefix p : table.prefixes) {
                if (p.namespace().equals(namespace) && path.startsWith(p.prefix())) return p.grade();
            }
            return -1;
        }

        /** The JSON objects of an array; anything else in it is skipped. */
        private static List<JsonObject> objects(JsonElement list) {
            List<JsonObject> out = new ArrayList<>();
            if (list == null || !list.isJsonArray()) return out;
            JsonArray array = list.getAsJsonArray();
            for (JsonElement entry : array) {
                // Strings, numbers, nested arrays and nulls in the array are skipped without
                // notice.
                if (entry.isJsonObject()) out.add(entry.getAsJsonObject());
            }
            return out;
        }

        /** The text of a field, or {@code null} when the field is not a string. */
        private static String text(JsonElement element) {
            // Numbers and booleans are primitives too, so the isString check is what turns a grade
            // written as 3 rather than "3" into null.
            if (element == null || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()) {
                return null;
            }
            return element.getAsString();
        }
    }

    /**
     * The grade of one block by its registry id; {@code -1} for anything no file grades.
     * Answers are cached until the next reload.
     *
     * @param block the block
     * @return its grade, or {@code -1}
     */
    public static int gradeOf(Block block) {
        // Answered directly because a ConcurrentHashMap cannot hold a null key.
        if (block == null) return -1;
        // computeIfAbsent runs the lookup once per block until KNOWN is cleared; -1 is stored as
        // well, so ungraded blocks are also answered from the cache.
        return KNOWN.computeIfAbsent(block, b -> {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
            // A block with no registry id grades -1; otherwise its namespace and path go to
            // Rules.gradeOf against the table current at that moment.
            return id == null ? -1 : Rules.gradeOf(table, id.m_135827_(), id.m_135815_());
        });
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        // A new Loader is added on every event, so each datapack reload reruns the read and
        // replaces the table.
        event.addListener(new Loader());
    }

    /**
     * Reads every {@code .json} file under {@value FOLDER} on reload. A file that cannot be read
     * is skipped with a warning.
     */
    static final class Loader extends SimplePreparableReloadListener<Rules.Table> {

        @Override
        protected Rules.Table m_5944_(ResourceManager manager, ProfilerFiller profiler) {
            // Collects every resource under the folder whose path ends in .json; other files there
            // are ignored.
            Map<ResourceLocation, Resource> found = manager.m_214159_(FOLDER, file -> file.m_135815_().endsWith(".json"));
            List<ResourceLocation> order = new ArrayList<>(found.keySet());
            // The found map promises no order, so this sort is what makes the same file win a
            // repeated exact id on every reload.
            order.sort(null); // by id, so the files merge in a fixed order
            List<Rules.Table> files = new ArrayList<>();
            for (ResourceLocation location : order) {
                // try-with-resources closes the reader even when reading or a later step throws.
                try (Reader reader = found.get(location).m_215508_()) {
                    StringBuilder text = new StringBuilder();
                    char[] buffer = new char[4096];
                    // Reads the whole file into memory in 4096-character chunks until read returns
                    // -1.
                    for (int read; (read = reader.read(buffer)) >= 0; ) text.append(buffer, 0, read);
                    // A file that asks for a mod which is not loaded is skipped.
                    if (!Rules.asksFor(text.toString()).stream().allMatch(ModList.get()::isLoaded)) continue;
                    // Reached only when allMatch held, which it does for an empty list, so a file
                    // without conditions is always parsed.
                    files.add(Rules.parse(text.toString()));
                } catch (Exception unreadable) {
                    // Any exception while opening or reading skips only this file; the other files
                    // still merge.
                    TeldavoBlackTech.LOGGER.warn(
                        "Blast grades: {} could not be read and is passed over", location);
                }
            }
            // With no file found or kept, merge gives an empty table, so a reload without files
            // clears every grade.
            return Rules.merge(files);
        }

        @Override
        protected void m_5787_(Rules.Table read, ResourceManager manager, ProfilerFiller profiler) {
            // The table handed in is the one the preparing method above returned; lookups see it
            // from the next gradeOf call.
            table = read;
            // Cleared after the swap so no answer computed from the old table survives the reload;
            // cached -1 answers are dropped too.
            KNOWN.clear();
            TeldavoBlackTech.LOGGER.info(
                "Blast grades: {} prefix(es) and {} block(s) graded by their files",
                read.prefixes.size(), read.blocks.size());
        }
    }
}
