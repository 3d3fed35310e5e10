/*
 * Registers, through Forge deferred registers, the blocks, items, block entity types, menu types,
 * recipe type and serializer of the production lines, and fills the mod's creative tab with their
 * items. Static fields create the entries in declaration order when the class loads: one single
 * machine per kind and grade, one controller per kind, the casing and port blocks, then one stage
 * row per valid line of a tab-separated table on the classpath, with an item for each row. Block
 * entity suppliers resolve the block maps only when Forge fills that registry, after the blocks
 * exist. Nothing reaches the game until register hands every deferred register the mod bus.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.TeldavoBlackTech;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the line machines at every grade, the works controllers, casing and ports, their menus, the line recipe
 * type and serializer, and the stage items read from {@code lines.tsv}.
 */
public final class BlackTechLines {
    /* package */ static final String TABLE = "/com/teldavo/blacktech/lines/lines.tsv";

    private BlackTechLines() {
    }

    /**
     * All six registers use the same mod id namespace, so every name registered below becomes
     * teldavo_black_tech:name.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(ForgeRegistries.RECIPE_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "teldavo_black_tech");

    /**
     * The type's own location matches its registry name, so the recipe type and its registry entry
     * share one id.
     */
    public static final RegistryObject<RecipeType<LineRecipe>> LINE =
            RECIPE_TYPES.register("line", () -> RecipeType.simple(new ResourceLocation("teldavo_black_tech", "line")));
    public static final RegistryObject<RecipeSerializer<LineRecipe>> LINE_SERIALIZER =
            SERIALIZERS.register("line", LineRecipe.Serializer::new);

    /**
     * Shared by single machines and controllers; the light level comes from
     * FacingMachineBlock::light for each block state rather than from a constant.
     */
    static BlockBehaviour.Properties litMachine() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    /**
     * The item properties for a grade: uncommon at grade three, rare from grade four on, common below.
     */
    static Item.Properties item(int grade) {
        Item.Properties properties = new Item.Properties();
        // The two checks never both match: grade 3 gets UNCOMMON, grade 4 and above get RARE, and
        // grades 0 to 2 keep the default; item(5), for example, skips this check and takes RARE
        // from the next one.
        if (grade == 3) properties = properties.m_41497_(Rarity.UNCOMMON);
        if (grade >= 4) properties = properties.m_41497_(Rarity.RARE);
        return properties;
    }

    /** The registry name of a single's block at a grade; grade 0 is the bare kind. */
    public static String blockName(String kind, int grade) {
        // For kind k, grade 0 gives k unchanged and grade 2 gives MachineGrades.word(2) + "_k", so
        // the grades of one kind never share a registry name.
        return grade == 0 ? kind : MachineGrades.word(grade) + "_" + kind;
    }

    /** Every single, at every grade, keyed by kind. */
    public static final Map<String, List<RegistryObject<Block>>> SINGLE_BLOCKS = singles();

    /**
     * Runs during static initialisation; each kind in LineRules.SINGLE gets MachineGrades.count()
     * blocks, grade 0 first, so a block's index in its list equals its grade.
     */
    private static Map<String, List<RegistryObject<Block>>> singles() {
        Map<String, List<RegistryObject<Block>>> out = new LinkedHashMap<>();
        for (String kind : LineRules.SINGLE) {
            List<RegistryObject<Block>> five = new ArrayList<>();
            for (int grade = 0; grade < MachineGrades.count(); grade++) {
                // The loop counter is copied into a final local because the registration lambdas
                // capture it and run only later, at registration time.
                final int at = grade;
                String name = blockName(kind, grade);
                RegistryObject<Block> block = BLOCKS.register(name, () -> new LineMachineBlock(litMachine(), kind, at));
                // block.get() sits inside the supplier because Forge registers blocks before
                // items; calling it now, during class loading, would fail.
                ITEMS.register(name, () -> new MachineItem(block.get(), item(at),
                        (g, tooltip) -> LineMachineBlockEntity.gradeLines(kind, g, tooltip)));
                five.add(block);
            }
            // The lists and the map are unmodifiable, so callers cannot add or drop machines after
            // their registration.
            out.put(kind, List.copyOf(five));
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Calls get() on every single, so it may run only once blocks are registered, as it does
     * inside the LINE_MACHINE supplier.
     */
    private static Block[] singleBlocks() {
        List<Block> out = new ArrayList<>();
        for (List<RegistryObject<Block>> five : SINGLE_BLOCKS.values())
            for (RegistryObject<Block> block : five) out.add(block.get());
        return out.toArray(new Block[0]);
    }

    /** The block entity type shared by every single at every grade. */
    public static final RegistryObject<BlockEntityType<LineMachineBlockEntity>> LINE_MACHINE =
            TYPES.register("line_machine",
                    () -> BlockEntityType.Builder.m_155273_(LineMachineBlockEntity::new, singleBlocks()).m_58966_(null));

    /** The properties of the works' casing and port blocks. */
    static BlockBehaviour.Properties worksPlate() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60999_();
    }

    /** The controller's registry name; controllers carry no grade. */
    public static String controllerName(String kind) {
        return kind + "_controller";
    }

    /** Every controller, keyed by kind. */
    public static final Map<String, RegistryObject<Block>> WORKS_BLOCKS = worksControllers();

    private static Map<String, RegistryObject<Block>> worksControllers() {
        Map<String, RegistryObject<Block>> out = new LinkedHashMap<>();
        // Only kinds in LineRules.WORKS get a controller; its tooltip still comes from
        // LineMachineBlockEntity.gradeLines, given the kind.
        for (String kind : LineRules.WORKS) {
            String name = controllerName(kind);
            RegistryObject<Block> block = BLOCKS.register(name, () -> new WorksControllerBlock(litMachine(), kind));
            // Controllers have no grade, so their item takes grade 0's properties.
            ITEMS.register(name, () -> new MachineItem(block.get(), item(0),
                    (g, tooltip) -> LineMachineBlockEntity.gradeLines(kind, g, tooltip)));
            out.put(kind, block);
        }
        return Collections.unmodifiableMap(out);
    }

    /** The works casing. */
    public static final RegistryObject<Block> WORKS_CASING = BLOCKS.register("works_casing", () -> new WorksCasingBlock(worksPlate()));
    public static final RegistryObject<Item> WORKS_CASING_ITEM =
            ITEMS.register("works_casing", () -> new BlockItem(WORKS_CASING.get(), new Item.Properties()));

    /**
     * The port. One block placed by two items, which stamp whether it is meant as an input ("in") or an output
     * ("out") port.
     */
    public static final RegistryObject<Block> WORKS_PORT = BLOCKS.register("works_port", () -> new WorksPortBlock(worksPlate()));
    public static final RegistryObject<Item> WORKS_PORT_ITEM =
            ITEMS.register("works_port", () -> new WorksPortItem(WORKS_PORT.get(), new Item.Properties(), "in"));
    public static final RegistryObject<Item> WORKS_OUTPUT_PORT_ITEM =
            ITEMS.register("works_output_port", () -> new WorksPortItem(WORKS_PORT.get(), new Item.Properties(), "out"));
    /** The duplex port, serving both directions ("both") from one block. */
    public static final RegistryObject<Block> WORKS_DUPLEX_PORT =
            BLOCKS.register("works_duplex_port", () -> new WorksPortBlock(worksPlate(), true));
    public static final RegistryObject<Item> WORKS_DUPLEX_PORT_ITEM =
            ITEMS.register("works_duplex_port", () -> new WorksPortItem(WORKS_DUPLEX_PORT.get(), new Item.Properties(), "both"));

    /**
     * Like singleBlocks, this resolves each controller and is called only from inside the
     * WORKS_CONTROLLER supplier.
     */
    private static Block[] worksBlocks() {
        List<Block> out = new ArrayList<>();
        for (RegistryObject<Block> block : WORKS_BLOCKS.values()) out.add(block.get());
        return out.toArray(new Block[0]);
    }

    /** A controller's one entity type, for every kind. */
    public static final RegistryObject<BlockEntityType<WorksControllerBlockEntity>> WORKS_CONTROLLER =
            TYPES.register("works_controller",
                    () -> BlockEntityType.Builder.m_155273_(WorksControllerBlockEntity::new, worksBlocks()).m_58966_(null));

    /** The port's entity type, shared by the plain and the duplex port. */
    public static final RegistryObject<BlockEntityType<WorksPortBlockEntity>> WORKS_PORT_TYPE =
            TYPES.register("works_port",
                    () -> BlockEntityType.Builder.m_155273_(WorksPortBlockEntity::new,
                            WORKS_PORT.get(), WORKS_DUPLEX_PORT.get()).m_58966_(null));

    /** Each kind's menu type, keyed by its kind. */
    public static final Map<String, RegistryObject<MenuType<LineMenu>>> MENU_TYPES = menus();

    private static Map<String, RegistryObject<MenuType<LineMenu>>> menus() {
        Map<String, RegistryObject<MenuType<LineMenu>>> out = new LinkedHashMap<>();
        // Every kind in LineRules.KINDS gets a menu under its bare kind name; the factory passes
        // that kind to LineMenu along with the window id, player inventory and extra data buffer
        // that IForgeMenuType supplies.
        for (String kind : LineRules.KINDS)
            out.put(kind, MENUS.register(kind,
                    () -> IForgeMenuType.create((id, inventory, data) -> new LineMenu(kind, id, inventory, data))));
        return Collections.unmodifiableMap(out);
    }

    public static MenuType<LineMenu> menu(String kind) {
        // A kind with no menu yields null; a known kind calls get(), which needs the menu registry
        // to be filled already.
        RegistryObject<MenuType<LineMenu>> found = MENU_TYPES.get(kind);
        return found == null ? null : found.get();
    }

    /**
     * One stage row of the lines' table.
     *
     * @param id     the name the item is registered under
     * @param form   the form column of the row
     * @param colour the colour, read as hexadecimal
     */
    public record Stage(String id, String form, int colour) {
    }

    /** Every stage, keyed by id, in file order. */
    public static final Map<String, Stage> STAGES = stages();
    /** Every stage's item, keyed by the same id. */
    public static final Map<String, RegistryObject<Item>> STAGE_ITEMS = stageItems();

    private static Map<String, Stage> stages() {
        Map<String, Stage> out = new LinkedHashMap<>();
        // A missing resource is logged and yields an empty map, so no stage items are registered
        // and the tab gets none.
        try (InputStream in = BlackTechLines.class.getResourceAsStream(TABLE)) {
            if (in == null) {
                TeldavoBlackTech.LOGGER.warn("[{}] The lines' table is missing from the mod: no line can pass anything on.",
                        "teldavo_black_tech");
                return Collections.unmodifiableMap(out);
            }
            // Rows are read as UTF-8, one stage per line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                Stage stage = parse(line);
                // A repeated id replaces the earlier stage's value but, in a LinkedHashMap, keeps
                // the position of its first row.
                if (stage != null) out.put(stage.id(), stage);
            }
        } catch (IOException unread) {
            TeldavoBlackTech.LOGGER.warn("[{}] The lines' table could not be read: {}", "teldavo_black_tech", unread.getMessage());
        }
        return Collections.unmodifiableMap(out);
    }

    /** Parses one row of {@code lines.tsv}, or {@code null} for anything that is not a valid {@code I} row. */
    static Stage parse(String line) {
        // Empty lines and lines starting with # are skipped before any split.
        if (line == null || line.isEmpty() || line.startsWith("#")) return null;
        // split drops trailing empty cells, so a row like "I\ta\tb\t" has three cells and is
        // rejected by the check below; cells after the fourth are ignored.
        String[] cells = line.split("\t");
        if (cells.length < 4 || !"I".equals(cells[0])) return null;
        try {
            // The row "I\tore\tdust\tFF8800" gives Stage("ore", "dust", 0xFF8800); the colour is
            // hexadecimal without a 0x prefix.
            return new Stage(cells[1], cells[2], Integer.parseInt(cells[3], 16));
        } catch (NumberFormatException notAColour) {
            // A bad or prefixed colour rejects the row, as does a value above 7FFFFFFF such as
            // FFFFFFFF, which overflows parseInt.
            return null;
        }
    }

    /**
     * Reads STAGES, so it depends on STAGES being declared, and thus initialised, before
     * STAGE_ITEMS.
     */
    private static Map<String, RegistryObject<Item>> stageItems() {
        Map<String, RegistryObject<Item>> out = new LinkedHashMap<>();
        for (Stage stage : STAGES.values())
            out.put(stage.id(), ITEMS.register(stage.id(), () -> new Item(new Item.Properties())));
        return Collections.unmodifiableMap(out);
    }

    /** The colour of this stage item, or white for anything that is not a stage item. */
    public static int colourOf(Item item) {
        // A linear scan over every stage item; isPresent skips entries not yet registered, so
        // calling this early returns white and does not throw.
        for (Map.Entry<String, RegistryObject<Item>> entry : STAGE_ITEMS.entrySet())
            if (entry.getValue().isPresent() && entry.getValue().get() == item) return STAGES.get(entry.getKey()).colour();
        return 0xFFFFFF;
    }

    /** Every present stage item, in the table's order. */
    public static List<Item> stageItemList() {
        // Builds a fresh list on each call, leaving out items not yet present, so callers may
        // change it freely.
        List<Item> out = new ArrayList<>();
        for (RegistryObject<Item> item : STAGE_ITEMS.values()) if (item.isPresent()) out.add(item.get());
        return out;
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab; every tab other than BlackTechBlocks.TAB is left
        // untouched.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // Singles go in kind order with grade rising inside each kind, then controllers, casing,
        // the three ports and the stages in table order.
        for (List<RegistryObject<Block>> five : SINGLE_BLOCKS.values())
            for (RegistryObject<Block> block : five) event.m_246326_(block.get());
        for (RegistryObject<Block> block : WORKS_BLOCKS.values()) event.m_246326_(block.get());
        // These accept calls take the RegistryObject itself, which the event resolves when it adds
        // the entry.
        event.accept(WORKS_CASING_ITEM);
        event.accept(WORKS_PORT_ITEM);
        event.accept(WORKS_OUTPUT_PORT_ITEM);
        event.accept(WORKS_DUPLEX_PORT_ITEM);
        for (RegistryObject<Item> stage : STAGE_ITEMS.values()) event.accept(stage);
    }

    /** Attaches every register and the creative tab listener to the mod bus. */
    public static void register(IEventBus modBus) {
        // Each register must be attached before the registry events fire, or its entries are never
        // added; the order of these calls does not change the order in which Forge fills the
        // registries.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        RECIPE_TYPES.register(modBus);
        SERIALIZERS.register(modBus);
        // The tab listener is added to the mod bus too, since fillTab's event is posted there.
        modBus.addListener(BlackTechLines::fillTab);
    }
}
