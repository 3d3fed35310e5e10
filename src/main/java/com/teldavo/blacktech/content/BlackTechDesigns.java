/*
 * Provides an operator command that lists saved building designs and places one beneath the
 * calling player, spread over server ticks. Placement first checks the name and loads the JSON
 * from the config folder or from data. It reads the design through DesignRules and checks its
 * footprint against the configured limit twice: once on the drawn area and again after pieces are
 * sized. A Plan collects blocks, structure pieces and Codex multiblocks as an ordered list of
 * steps, which go into the shared static STEPS queue along with the target level and the asking
 * player. Each server tick then lays steps up to a block budget, and a closing Done step reports
 * the result.
 */
package com.teldavo.blacktech.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.teldavo.blacktech.TeldavoBlackTech;
import com.teldavo.blacktech.config.PrefabConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Lists and places saved designs through {@code /blacktechdesign}. A placement is
 * planned at once and then laid a budget of blocks per server tick; only one
 * placement runs at a time.
 *
 * <p>Designs are read from {@code CONFIGDIR/teldavo_black_tech/designs/<name>.json}
 * and from data, {@code data/<ns>/designs/<name>.json}. A design wider than the
 * configured largest side is refused.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech")
public final class BlackTechDesigns {

    /**
     * Only static members; the class is never instantiated.
     */
    private BlackTechDesigns() {
    }

    /** Name of the designs folder, in the config folder and in data. */
    public static final String FOLDER = "designs";

    /** The Codex entry and the index of its multiblock page for each multiblock id. */
    static final Map<String, String> MULTIBLOCKS = Map.ofEntries(
            Map.entry("spirit_turbine", "formations/spirit_turbine.json#0"),
            Map.entry("formations/spirit_turbine_largest", "formations/spirit_turbine.json#1"),
            Map.entry("qi_reservoir", "formations/qi_reservoir.json#0"),
            Map.entry("formations/qi_reservoir_largest", "formations/qi_reservoir.json#1"),
            Map.entry("celestial_array", "formations/celestial_array.json#0"),
            Map.entry("formations/celestial_array_largest", "formations/celestial_array.json#1"),
            Map.entry("grand_qi_battery", "formations/grand_qi_battery.json#0"),
            Map.entry("cultivation_chamber", "chamber/cultivation_chamber.json#0"),
            Map.entry("blast_furnace", "lines/blast_furnace.json#0"),
            Map.entry("electrolysis_hall", "lines/electrolysis_hall.json#0"),
            Map.entry("arc_furnace", "lines/arc_furnace.json#0"),
            Map.entry("distillation_column", "lines/distillation_column.json#0"),
            Map.entry("spirit_fusion_reactor", "formations/spirit_fusion_reactor.json#0"),
            Map.entry("spirit_sun_reactor", "power/spirit_sun_reactor.json#0"));

    /** File ending of design files in the config folder. */
    public static final String SUFFIX = ".xiao-design.json";

    /** @return the config folder designs are read from. */
    static java.nio.file.Path folder() {
        // Resolves to CONFIGDIR/teldavo_black_tech/designs; the folder may not exist, and
        // callers test for it.
        return net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("teldavo_black_tech").resolve(FOLDER);
    }

    /** Allowed design names, optionally as {@code namespace:path}. */
    static final java.util.regex.Pattern NAME =
            java.util.regex.Pattern.compile("[A-Za-z0-9 _.-]{1,80}([:/][A-Za-z0-9 _./-]{1,120})?");

    @SubscribeEvent
    public static void onDesignCommand(RegisterCommandsEvent event) {
        // Needs permission level 2; the name argument is greedy, so it takes the rest of the line,
        // spaces included, which NAME also allows.
        event.getDispatcher().register(Commands.m_82127_("blacktechdesign")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list").executes(context ->
                        list(context.getSource())))
                .then(Commands.m_82127_("place")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                                        names(context.getSource().m_81377_()), builder))
                                .executes(context -> place(context.getSource(),
                                        StringArgumentType.getString(context, "name"))))));
    }

    private static String key(String what) {
        // Builds the translation key for a design message, e.g. "busy" becomes
        // message.teldavo_black_tech.design.busy.
        return "message.teldavo_black_tech.design." + what;
    }

    /** The design names from the config folder and from data, sorted. */
    static List<String> names(net.minecraft.server.MinecraftServer server) {
        // A TreeSet both sorts the names and merges a design found in the folder and in data under
        // the same name.
        java.util.TreeSet<String> out = new java.util.TreeSet<>();
        var dir = folder();
        if (java.nio.file.Files.isDirectory(dir)) {
            try (var files = java.nio.file.Files.list(dir)) {
                // Either ending is cut off, so "hall.xiao-design.json" and "hall.json" both list
                // as "hall"; the longer SUFFIX is tested first because it also ends in ".json".
                files.map(path -> path.getFileName().toString())
                        .filter(name -> name.endsWith(".json"))
                        .map(name -> name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length())
                                : name.substring(0, name.length() - 5)).forEach(out::add);
            } catch (Exception unreadable) {
                // An unreadable folder only loses the folder names; names from data are still
                // listed.
                TeldavoBlackTech.LOGGER.warn("Designs: the designs folder could not be read");
            }
        }
        for (var found : server.m_177941_().m_214159_(FOLDER,
                rl -> rl.m_135815_().endsWith(".json")).keySet()) {
            // Cuts "designs/" off the front and ".json" off the back, so designs/walls/tower.json
            // becomes "walls/tower".
            var path = found.m_135815_().substring(FOLDER.length() + 1,
                    found.m_135815_().length() - 5);
            // This mod's own designs list without a namespace, matching how find looks them up
            // when the name has no colon; other namespaces keep "ns:" in front.
            out.add(found.m_135827_().equals("teldavo_black_tech") ? path : found.m_135827_() + ":" + path);
        }
        return new ArrayList<>(out);
    }

    /** @return the named design's json from the config folder or from data, or null when there is none. */
    static JsonObject find(net.minecraft.server.MinecraftServer server, String name) throws Exception {
        // Only names without a colon look in the config folder, trying NAME.xiao-design.json
        // before NAME.json, so the longer ending wins when both files exist.
        if (!name.contains(":")) for (String ending : new String[] {SUFFIX, ".json"}) {
            var file = folder().resolve(name + ending);
            if (java.nio.file.Files.isRegularFile(file)) {
                try (var reader = java.nio.file.Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(reader).getAsJsonObject();
                }
            }
        }
        // "mymod:walls/tower" maps to mymod:designs/walls/tower.json, and a plain "tower" to
        // teldavo_black_tech:designs/tower.json.
        ResourceLocation id = name.contains(":")
                ? ResourceLocation.m_135820_(name.substring(0, name.indexOf(':')) + ":"
                + FOLDER + "/" + name.substring(name.indexOf(':') + 1) + ".json")
                : ResourceLocation.m_135820_("teldavo_black_tech:" + FOLDER + "/" + name + ".json");
        // A name that does not make a valid resource location is treated as missing.
        if (id == null) return null;
        var resource = server.m_177941_().m_213713_(id);
        if (resource.isEmpty()) return null;
        // Parse errors, or JSON that is not an object, propagate to the caller, which handles them
        // in place.
        try (var in = resource.get().m_215507_()) {
            return JsonParser.parseReader(new java.io.InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    // ------------------------------------------------------------------ list / place

    private static int list(CommandSourceStack source) {
        List<String> names = names(source.m_81377_());
        if (names.isEmpty()) source.m_288197_(() -> Component.m_237115_(key("none")), false);
        else source.m_288197_(() -> Component.m_237110_(key("list"), String.join(", ", names)), false);
        // The result is the number of names, so zero when there are none.
        return names.size();
    }

    private static int place(CommandSourceStack source, String asked) throws CommandSyntaxException {
        // Throws when the command does not come from a player, since the design is placed relative
        // to the player.
        ServerPlayer player = source.m_81375_();
        String name = asked.trim();
        // Rejecting ".." keeps a name from resolving to a file above the designs folder.
        if (!NAME.matcher(name).matches() || name.contains("..")) {
            source.m_81352_(Component.m_237115_(key("bad_name")));
            return 0;
        }
        // Only one placement runs at a time; this is checked before loading, so a busy server
        // reads no file.
        if (!STEPS.isEmpty()) {
            source.m_81352_(Component.m_237115_(key("busy")));
            return 0;
        }
        JsonObject json;
        // A file that cannot be read or parsed becomes an empty object rather than null, so it
        // goes on to DesignRules.read and is not reported as missing.
        try {
            json = find(source.m_81377_(), name);
        } catch (Exception unreadable) {
            json = new JsonObject();
        }
        if (json == null) {
            source.m_81352_(Component.m_237110_(key("missing"), name));
            return 0;
        }
        DesignRules.Design design;
        try {
            design = DesignRules.read(json);
        } catch (RuntimeException notOne) {
            source.m_81352_(Component.m_237110_(key("unreadable"), name));
            return 0;
        }
        // This first check uses only the area DesignRules draws, before any piece has been loaded
        // and sized.
        int most = PrefabConfig.designMostSide();
        int[] drawn = DesignRules.ground(design);
        if (across(drawn) > most) {
            source.m_81352_(Component.m_237110_(key("too_large"), name, across(drawn), most));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        // The origin is one block below the player's position, and all design coordinates are
        // offsets from it.
        BlockPos origin = player.m_20183_().m_7495_();
        Plan plan = new Plan(level, origin);
        DesignRules.lay(design, plan);
        // Queues any blocks still collected after the last piece, so every block is counted before
        // the second size check.
        plan.flush();
        // Merges the drawn area with the footprints of templates and multiblocks, known only once
        // they are loaded; a design that is too large is refused here, before anything is queued.
        int[] ground = plan.ground(drawn);
        if (across(ground) > most) {
            source.m_81352_(Component.m_237110_(key("too_large"), name, across(ground), most));
            return 0;
        }
        // The level, asker and steps are set together; from now on STEPS is not empty, so later
        // calls report busy until the tick handler has emptied it.
        world = level;
        asker = player.m_20148_();
        STEPS.addAll(plan.steps);
        // Done goes last so the report follows every block and piece; left is copied into a list.
        STEPS.add(new Done(name, plan.blocks, plan.pieces, new ArrayList<>(plan.left)));
        int blocks = plan.blocks, pieces = plan.pieces;
        source.m_288197_(() -> Component.m_237110_(key("started"), name, blocks, pieces), true);
        return 1;
    }

    static int across(int[] ground) {
        // For the box {0, 0, 9, 4} this gives max(9, 4) + 1 = 10; a null box, meaning nothing was
        // drawn, gives 0 and always passes.
        return ground == null ? 0 : Math.max(ground[2] - ground[0], ground[3] - ground[1]) + 1;
    }

    /** Collects a design's blocks and pieces as steps placed relative to the origin. */
    static final class Plan implements DesignRules.Sink {
        final ServerLevel level;
        final BlockPos origin;
        final List<Step> steps = new ArrayList<>();
        /**
         * Block ids and piece refs that could not be resolved, kept sorted and without duplicates
         * for the final report.
         */
        final TreeSet<String> left = new TreeSet<>();
        /**
         * Resolved states keyed by "block|props"; computeIfAbsent stores no null result, so an
         * unknown block is looked up again each time and added to left again, which the set
         * absorbs.
         */
        final Map<String, BlockState> states = new HashMap<>();

        /**
         * Single blocks waiting to become Put steps, keyed by packed relative position; a second
         * block at the same position replaces the first but keeps the first one's place in the
         * order.
         */
        final java.util.LinkedHashMap<Long, BlockState> stretch = new java.util.LinkedHashMap<>();
        int blocks, pieces;
        /**
         * Bounding box {minX, minZ, maxX, maxZ} of pieces and multiblocks in design coordinates,
         * null until the first one.
         */
        int[] pieceGround;

        Plan(ServerLevel level, BlockPos origin) {
            this.level = level;
            this.origin = origin;
        }

        @Override
        public void put(int x, int y, int z, String block, String props) {
            BlockState state = states.computeIfAbsent(block + "|" + props,
                    spec -> BlackTechDesigns.state(block, props));
            if (state == null) {
                left.add(block);
                return;
            }
            stretch.put(BlockPos.m_121882_(x, y, z), state);
        }

        @Override
        public void piece(DesignRules.Shape shape) {
            // Flushing first keeps order: blocks collected before this piece are queued ahead of
            // it.
            flush();
            if (shape.type().equals("multi")) {
                multiblock(shape);
                // Multiblock blocks go through stretch too and are flushed right away, so they
                // come before anything collected later.
                flush();
                return;
            }
            // A ref that is not a valid location or names no loadable structure template is
            // skipped and listed in left.
            ResourceLocation id = ResourceLocation.m_135820_(shape.ref());
            Optional<StructureTemplate> template = id == null ? Optional.empty()
                    : level.m_215082_().m_230407_(id);
            if (template.isEmpty()) {
                left.add(shape.ref());
                return;
            }
            Vec3i size = template.get().m_163801_();
            // DesignRules.corner gets the unturned x and z size and returns the x and z offset at
            // which the template is placed.
            int[] corner = DesignRules.corner(shape, size.m_123341_(), size.m_123343_());
            // The volume, at least 1 so an empty template still uses budget, is charged against
            // the tick budget when the piece is laid.
            steps.add(new Piece(template.get(), origin.m_7918_(corner[0], shape.y(), corner[1]),
                    BlackTechDesigns.rotation(shape.rot()),
                    Math.max(1, size.m_123341_() * size.m_123342_() * size.m_123343_())));
            pieces++;
            // At 90 or 270 degrees, including -90 through floorMod, the x and z sizes swap: a
            // 5x3x7 template turned 90 covers 7 along x and 5 along z, from (x, z) to (x + 6, z +
            // 4).
            int across = Math.floorMod(shape.rot(), 180) == 90 ? size.m_123343_() : size.m_123341_();
            int along = Math.floorMod(shape.rot(), 180) == 90 ? size.m_123341_() : size.m_123343_();
            pieceGround = grow(pieceGround, shape.x(), shape.z(),
                    shape.x() + across - 1, shape.z() + along - 1);
        }

        /** Lays a multiblock from the pattern on its Codex page, turned by {@code rot}. */
        void multiblock(DesignRules.Shape shape) {
            ResourceLocation id = ResourceLocation.m_135820_(shape.ref());
            // Only refs in this mod's namespace whose path is a MULTIBLOCKS key have a pattern;
            // any other ref goes into left.
            String page = id == null || !id.m_135827_().equals("teldavo_black_tech") ? null
                    : BlackTechDesigns.MULTIBLOCKS.get(id.m_135815_());
            JsonObject multiblock = page == null ? null : codexPicture(page);
            if (multiblock == null) {
                left.add(shape.ref());
                return;
            }
            Map<Character, BlockState> mapping = new HashMap<>();
            for (var entry : multiblock.getAsJsonObject("mapping").entrySet()) {
                // The first character of each key stands for the block; an empty key has no
                // character and is skipped.
                if (entry.getKey().isEmpty()) continue;
                String value = entry.getValue().getAsString();
                // A value such as "mod:block[facing=north]" is split at '[', and its last
                // character, the closing bracket, is dropped from the property list.
                int open = value.indexOf('[');
                BlockState state = open < 0 ? state(value, "")
                        : BlackTechDesigns.state(value.substring(0, open), value.substring(open + 1, value.length() - 1));
                if (state == null) continue;
                // Rotor shafts are placed with BLADES set to 2 rather than their default.
                if (state.m_60734_() instanceof RotorShaftBlock) {
                    state = state.m_61124_(RotorShaftBlock.BLADES, 2);
                }
                mapping.put(entry.getKey().charAt(0), state);
            }
            JsonArray layers = multiblock.getAsJsonArray("pattern");
            // rows and letters come from the first layer only, its number of strings and its
            // longest string, and they size both the turn and the footprint.
            int high = layers.size(), rows = layers.get(0).getAsJsonArray().size(), letters = 0;
            for (JsonElement row : layers.get(0).getAsJsonArray()) letters = Math.max(letters, row.getAsString().length());
            for (int layer = 0; layer < high; layer++) {
                JsonArray lines = layers.get(layer).getAsJsonArray();
                for (int x = 0; x < lines.size(); x++) {
                    String line = lines.get(x).getAsString();
                    for (int z = 0; z < line.length(); z++) {
                        // Characters without a mapping, such as spaces or a letter whose block was
                        // unknown, leave that position empty.
                        BlockState state = mapping.get(line.charAt(z));
                        if (state == null) continue;
                        int[] at = DesignRules.turned(shape.rot(), x, z, rows, letters);
                        // The first layer is the top: with three layers, layer 0 goes at y + 2 and
                        // layer 2 at y; x runs down the strings and z along each string before
                        // turning.
                        stretch.put(BlockPos.m_121882_(
                                shape.x() + at[0], shape.y() + high - 1 - layer, shape.z() + at[1]), state);
                    }
                }
            }
            pieces++;
            // The footprint swaps rows and letters at 90 or 270 degrees, as for templates.
            int across = Math.floorMod(shape.rot(), 180) == 90 ? letters : rows;
            int along = Math.floorMod(shape.rot(), 180) == 90 ? rows : letters;
            pieceGround = grow(pieceGround, shape.x(), shape.z(),
                    shape.x() + across - 1, shape.z() + along - 1);
        }

        /** Turns the collected blocks into put steps, in the order they were collected. */
        void flush() {
            for (var entry : stretch.entrySet()) {
                // Unpacks the stored relative position and offsets it from the origin to get the
                // world position.
                BlockPos at = BlockPos.m_122022_(entry.getKey());
                steps.add(new Put(origin.m_7918_(at.m_123341_(), at.m_123342_(), at.m_123343_()),
                        entry.getValue()));
                blocks++;
            }
            stretch.clear();
        }

        int[] ground(int[] drawn) {
            // With only one of the two boxes present, that one is returned; with neither, null.
            if (drawn == null) return pieceGround;
            if (pieceGround == null) return drawn;
            // Cloned so the drawn box passed in, which place also uses, is not altered.
            return grow(drawn.clone(), pieceGround[0], pieceGround[1], pieceGround[2], pieceGround[3]);
        }

        /**
         * Widens b in place to take in the given rectangle, or makes a new box when b is null.
         */
        private static int[] grow(int[] b, int x0, int z0, int x1, int z1) {
            if (b == null) return new int[] {x0, z0, x1, z1};
            b[0] = Math.min(b[0], x0);
            b[1] = Math.min(b[1], z0);
            b[2] = Math.max(b[2], x1);
            b[3] = Math.max(b[3], z1);
            return b;
        }
    }

    static JsonObject codexPicture(String where) {
        int hash = where.indexOf('#');
        String entry = where.substring(0, hash);
        int which = Integer.parseInt(where.substring(hash + 1));
        // The entry is read from the mod's own class path under PAGES, not through the server's
        // resource manager, so data packs do not change it.
        try (var in = BlackTechDesigns.class.getResourceAsStream(PAGES + entry)) {
            if (in == null) return null;
            JsonObject page = JsonParser.parseReader(new java.io.InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            int seen = 0;
            for (JsonElement each : page.getAsJsonArray("pages")) {
                JsonObject one = each.getAsJsonObject();
                if (!one.has("multiblock")) continue;
                // seen rises only for pages with a multiblock, so index 0 is the first such page
                // wherever it sits in the entry.
                if (seen++ == which) return one.getAsJsonObject("multiblock");
            }
            return null;
        } catch (Exception unreadable) {
            TeldavoBlackTech.LOGGER.warn("Designs: the Codex page {} could not be read", entry);
            return null;
        }
    }

    static final String PAGES =
            "/assets/teldavo_black_tech/patchouli_books/codex/en_us/entries/";

    /** @return the block's default state with the listed properties set, or null when the block is unknown. */
    static BlockState state(String id, String props) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        Block block = location == null ? null : ForgeRegistries.BLOCKS.getValue(location);
        // An id absent from the registry comes back as air, so air counts as unknown unless
        // "minecraft:air" was asked for by name.
        if (block == null || block == Blocks.f_50016_ && !id.equals("minecraft:air")) return null;
        BlockState state = block.m_49966_();
        if (props == null || props.isEmpty()) return state;
        // props is a comma list like "facing=north,half=top"; pairs without '=' and property names
        // the block does not have are skipped.
        for (String pair : props.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            Property<?> property = block.m_49965_().m_61081_(pair.substring(0, eq).trim());
            if (property != null) state = with(state, property, pair.substring(eq + 1).trim());
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // A value the property cannot parse leaves the state as it was.
        return property.m_6215_(value).map(resolved -> state.m_61124_(property, resolved)).orElse(state);
    }

    static Rotation rotation(int degrees) {
        // floorMod brings any angle into 0 to 359, so -90 turns counterclockwise like 270; angles
        // that are not a multiple of 90 are not turned.
        return switch (Math.floorMod(degrees, 360)) {
            case 90 -> Rotation.CLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    // ------------------------------------------------------------------ build / lie down

    /** One unit of work in the placement queue. */
    sealed interface Step permits Put, Piece, Done {
    }

    /**
     * Sets one block; costs 1 of the tick budget.
     */
    record Put(BlockPos at, BlockState state) implements Step {
    }

    /**
     * Places a whole structure template in one step; costs its volume.
     */
    record Piece(StructureTemplate template, BlockPos at, Rotation rotation, int volume) implements Step {
    }

    /**
     * Reports to the asker and closes the placement; costs 1.
     */
    record Done(String name, int blocks, int pieces, List<String> left) implements Step {
    }

    /** the steps still to lay, the world they go in, and the player who asked for them. */
    private static final Deque<Step> STEPS = new ArrayDeque<>();

    private static ServerLevel world;
    /**
     * Kept as an id, so the report goes to whichever player has that id when Done is reached, or
     * to nobody if they are offline.
     */
    private static UUID asker;

    @SubscribeEvent
    public static void onDesignTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END || STEPS.isEmpty() || world == null) return;
        int budget = PrefabConfig.designBlocksPerTick();
        try {
            // The budget is checked only before each step, so a piece larger than the budget still
            // goes in whole: with a budget of 64, a 500-block template is placed and the tick ends
            // at -436.
            while (!STEPS.isEmpty() && budget > 0) {
                budget -= lay(STEPS.poll());
            }
        } catch (RuntimeException failed) {
            TeldavoBlackTech.LOGGER.warn("Designs: laying it failed and the rest is dropped", failed);
            // The rest of the placement is dropped, which frees the queue for a new one.
            STEPS.clear();
        }
    }

    /** @return how much of the tick's budget this step used. */
    private static int lay(Step step) {
        if (step instanceof Put put) {
            world.m_7731_(put.at(), put.state(), 2);
            return 1;
        }
        if (step instanceof Piece piece) {
            // piece.at() is passed twice, as the position and as the pivot, with the piece's
            // rotation and the level's random source.
            piece.template().m_230328_(world, piece.at(), piece.at(),
                    new StructurePlaceSettings().m_74379_(piece.rotation()), world.m_213780_(), 2);
            return piece.volume();
        }
        Done done = (Done) step;
        // If the asker has left, the report is dropped but the placement still ends.
        ServerPlayer who = asker == null ? null
                : world.m_7654_().m_6846_().m_11259_(asker);
        if (who != null) {
            who.m_213846_(Component.m_237110_(key("done"), done.name(), done.blocks(), done.pieces()));
            if (!done.left().isEmpty()) {
                who.m_213846_(Component.m_237110_(key("left"), String.join(", ", done.left())));
            }
        }
        // Only asker is cleared here; world stays until the next placement replaces it or the
        // server stops.
        asker = null;
        return 1;
    }

    @SubscribeEvent
    public static void onDesignStopping(ServerStoppingEvent event) {
        // The queue and references are static and would otherwise outlive this server, for example
        // into the next world opened in the same game session.
        STEPS.clear();
        world = null;
        asker = null;
    }
}
