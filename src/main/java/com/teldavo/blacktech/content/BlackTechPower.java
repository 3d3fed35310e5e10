/*
 * Registers the power machines through deferred registers under the mod id: for each of four
 * machine kinds, one block and one block item per grade, one block entity type shared by all
 * grades of that kind, and one menu type. The per-grade block lists are filled during static
 * initialization, and the block entity suppliers read them later, so the lists must stay declared
 * above the types. register wires the power config, the four registers and a creative-tab listener
 * onto the mod event bus and must run once during mod construction.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.PowerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Power machines: SE and FE generators, ISE unwinder and joule cell, one block per grade. */
public final class BlackTechPower {

    private BlackTechPower() {
    }

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * Called inside each block supplier, so every grade gets its own property set; the last step
     * hands FacingMachineBlock::light to the properties as a per-state function.
     */
    private static BlockBehaviour.Properties litMachine() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5f, 6f)
                .m_60918_(SoundType.f_56743_)
                .m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    /** Item properties with a rarity by grade. */
    private static Item.Properties item(int grade) {
        // Grades 0 to 2 keep the default rarity of a new Item.Properties, grade 3 is set to
        // uncommon, and grade 4 or higher fails the first test and is set to rare.
        Item.Properties p = new Item.Properties();
        if (grade == 3) {
            p.m_41497_(Rarity.UNCOMMON);
        }
        if (grade >= 4) {
            p.m_41497_(Rarity.RARE);
        }
        return p;
    }

    // ── one block and item per grade ──────────────

    /** Registry name: the plain kind at grade 0, otherwise prefixed by the grade word. */
    public static String blockName(String kind, int grade) {
        // Example: blockName("se_generator", 0) gives "se_generator", while grade 2 gives
        // MachineGrades.word(2) followed by "_se_generator"; the block and its item share this
        // name because they sit in separate registries.
        return grade == 0 ? kind : MachineGrades.word(grade) + "_" + kind;
    }

    /**
     * Registers one block and one item for every grade from 0 to MachineGrades.count() minus 1 and
     * returns an unmodifiable list indexed by grade. Each pass copies the grade into at for the
     * lambdas, and the item supplier calls block.get() lazily, which works because Forge registers
     * blocks before items.
     */
    private static List<RegistryObject<Block>> five(String kind,
            BiFunction<BlockPos, BlockState, MachineBlockEntity> maker,
            MachineItem.Figures figures) {
        List<RegistryObject<Block>> blocks = new ArrayList<>();
        for (int grade = 0; grade < MachineGrades.count(); grade++) {
            final int at = grade;
            String name = blockName(kind, grade);
            RegistryObject<Block> block = BLOCKS.register(name,
                    () -> new FacingMachineBlock(litMachine(), maker, at));
            ITEMS.register(name, () -> new MachineItem(block.get(), item(at), figures));
            blocks.add(block);
        }
        return List.copyOf(blocks);
    }

    public static final List<String> KINDS = List.of(
            "se_generator", "fe_generator", "ise_unwinder", "joule_cell");

    /**
     * These four lists are filled here, during class loading, before any block entity type
     * supplier below can ask for them.
     */
    public static final List<RegistryObject<Block>> SE_GENERATORS =
            five("se_generator", SeGeneratorBlockEntity::new, SeGeneratorBlockEntity::gradeLines);
    public static final List<RegistryObject<Block>> FE_GENERATORS =
            five("fe_generator", FeGeneratorBlockEntity::new, FeGeneratorBlockEntity::gradeLines);
    public static final List<RegistryObject<Block>> ISE_UNWINDERS =
            five("ise_unwinder", IseUnwinderBlockEntity::new, IseUnwinderBlockEntity::gradeLines);
    public static final List<RegistryObject<Block>> JOULE_CELLS =
            five("joule_cell", JouleCellBlockEntity::new, JouleCellBlockEntity::gradeLines);

    /**
     * Resolves every block of one kind into the array the type builder needs; get() fails for an
     * unregistered block, so this is only called from the type suppliers, which run after the
     * blocks exist.
     */
    private static Block[] blocks(List<RegistryObject<Block>> five) {
        Block[] out = new Block[five.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = five.get(i).get();
        }
        return out;
    }

    /**
     * One type serves every grade of the kind because all its grade blocks are passed as valid
     * blocks; the grade itself goes to each block's constructor instead.
     */
    public static final RegistryObject<BlockEntityType<SeGeneratorBlockEntity>> SE_GENERATOR_TYPE =
            TYPES.register("se_generator", () -> BlockEntityType.Builder
                    .<SeGeneratorBlockEntity>m_155273_(SeGeneratorBlockEntity::new, blocks(SE_GENERATORS))
                    .m_58966_(null));
    public static final RegistryObject<BlockEntityType<FeGeneratorBlockEntity>> FE_GENERATOR_TYPE =
            TYPES.register("fe_generator", () -> BlockEntityType.Builder
                    .<FeGeneratorBlockEntity>m_155273_(FeGeneratorBlockEntity::new, blocks(FE_GENERATORS))
                    .m_58966_(null));
    public static final RegistryObject<BlockEntityType<IseUnwinderBlockEntity>> ISE_UNWINDER_TYPE =
            TYPES.register("ise_unwinder", () -> BlockEntityType.Builder
                    .<IseUnwinderBlockEntity>m_155273_(IseUnwinderBlockEntity::new, blocks(ISE_UNWINDERS))
                    .m_58966_(null));
    public static final RegistryObject<BlockEntityType<JouleCellBlockEntity>> JOULE_CELL_TYPE =
            TYPES.register("joule_cell", () -> BlockEntityType.Builder
                    .<JouleCellBlockEntity>m_155273_(JouleCellBlockEntity::new, blocks(JOULE_CELLS))
                    .m_58966_(null));

    /**
     * Menu types are keyed by the plain kind name; IForgeMenuType.create lets the menu constructor
     * read extra data the server sends when the screen opens.
     */
    public static final RegistryObject<MenuType<SeGeneratorMenu>> SE_GENERATOR_MENU =
            MENUS.register("se_generator", () -> IForgeMenuType.create(SeGeneratorMenu::new));
    public static final RegistryObject<MenuType<FeGeneratorMenu>> FE_GENERATOR_MENU =
            MENUS.register("fe_generator", () -> IForgeMenuType.create(FeGeneratorMenu::new));
    public static final RegistryObject<MenuType<IseUnwinderMenu>> ISE_UNWINDER_MENU =
            MENUS.register("ise_unwinder", () -> IForgeMenuType.create(IseUnwinderMenu::new));
    public static final RegistryObject<MenuType<JouleCellMenu>> JOULE_CELL_MENU =
            MENUS.register("joule_cell", () -> IForgeMenuType.create(JouleCellMenu::new));

    /**
     * Adds every item from this class's item register, all grades of all four kinds, only to the
     * mod's own tab; every other tab returns early.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * The mod bus delivers loading events for every config the mod registers, so the spec check
     * keeps PowerConfig.publish from running for the prefab, qiankun or traffic files.
     */
    private static void onConfigLoad(ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == PowerConfig.SPEC) {
            PowerConfig.publish();
        }
    }

    /**
     * Same filter on reload, so edits to the power file are published again while reloads of the
     * other files are ignored.
     */
    private static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == PowerConfig.SPEC) {
            PowerConfig.publish();
        }
    }

    /**
     * The config has to be registered before its loading event fires, and each deferred register
     * must reach the bus before registry events fire, or its entries are never created.
     */
    public static void register(IEventBus modBus) {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, PowerConfig.SPEC, "teldavo_black_tech-power.toml");
        modBus.addListener(BlackTechPower::onConfigLoad);
        modBus.addListener(BlackTechPower::onConfigReload);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechPower::fillTab);
    }
}
