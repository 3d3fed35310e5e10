/*
 * Registers the qiankun chests (one block and item per grade, all sharing one block entity type),
 * their two menu types, the module items and the void printer. Two static blocks do the per-grade
 * and per-tier registration. Field order matters: CHESTS must exist before the first static block
 * fills it, and that block must finish before CHEST_TYPE reads the list. register attaches
 * everything to the mod bus, registers the qiankun config and network, and hooks level-tick and
 * server-stopping handlers on the game bus.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.QiankunConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Qiankun chests, their modules and the void printer. */
public final class BlackTechQiankun {

    private BlackTechQiankun() {
    }

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /** Registry name of the grade-0 chest; higher grades prefix the grade word. */
    public static final String BASE = "qiankun_chest";

    /**
     * Filled in grade order by the static block below and read only when the block entity type is
     * built; it is declared above that block because Java runs static initializers top to bottom.
     */
    private static final List<RegistryObject<Block>> CHESTS = new ArrayList<>();

    static {
        // Each pass copies its grade into g for the lambdas. The item supplier's cast holds
        // because the block supplier always builds a QiankunChestBlock. Chest items are uncommon
        // below grade 3 and rare from 3 up.
        for (int grade = 0; grade < MachineGrades.count(); grade++) {
            final int g = grade;
            String name = name(g);
            RegistryObject<Block> block = BLOCKS.register(name,
                    () -> new QiankunChestBlock(chest(), g));
            CHESTS.add(block);
            ITEMS.register(name, () -> new QiankunChestItem((QiankunChestBlock) block.get(),
                    new Item.Properties().m_41497_(g >= 3 ? Rarity.RARE : Rarity.UNCOMMON)));
        }
    }

    /**
     * All chest grades share this type; the stream resolves every block in CHESTS only when the
     * supplier runs, after the blocks are registered.
     */
    public static final RegistryObject<BlockEntityType<QiankunChestBlockEntity>> CHEST_TYPE =
            TYPES.register(BASE, () -> BlockEntityType.Builder
                    .m_155273_(QiankunChestBlockEntity::new,
                            CHESTS.stream().map(RegistryObject::get).toArray(Block[]::new))
                    .m_58966_(null));

    public static final RegistryObject<MenuType<QiankunChestMenu>> CHEST_MENU =
            MENUS.register(BASE, () -> IForgeMenuType.create(QiankunChestMenu::new));
    /**
     * A second menu for the chest's module slots, registered as "qiankun_chest_modules" beside the
     * chest menu.
     */
    public static final RegistryObject<MenuType<QiankunModulesMenu>> MODULES_MENU =
            MENUS.register(BASE + "_modules", () -> IForgeMenuType.create(QiankunModulesMenu::new));

    /** Chest registry name for a grade. */
    public static String name(int grade) {
        // Grade 0 or below gives the plain base name, and larger grades are clamped to the last
        // grade. With count() of 5, name(9) gives GRADES.get(4) + "_qiankun_chest", the same as
        // name(4).
        return grade <= 0 ? BASE : MachineGrades.GRADES.get(Math.min(grade, MachineGrades.count() - 1))
                + "_" + BASE;
    }

    /**
     * Every chest gets a fresh property set. The three lambdas answer false for any state, level
     * and position, and PushReaction.BLOCK stops pistons from moving the chest.
     */
    private static BlockBehaviour.Properties chest() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(3f, 6f)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_60924_((s, l, p) -> false)
                .m_60960_((s, l, p) -> false)
                .m_60971_((s, l, p) -> false)
                .m_278166_(PushReaction.BLOCK);
    }

    // ── modules ──

    public static final String STACK_MODULE = "stack_module";
    public static final String MODULE_EXPANSION = "module_expansion";
    public static final String SORTING_MODULE = "sorting_module";
    public static final String REFINING_MODULE = "refining_module";
    public static final String GATHERING_MODULE = "gathering_module";
    public static final String RANGE_MODULE = "range_module";
    public static final String VOID_MODULE_NAME = "void_module";
    public static final String VOID_PRINTER_NAME = "void_printer";

    /** Module items; tiered modules get one item per tier. */
    public static final List<RegistryObject<Item>> STACK_MODULES = new ArrayList<>();
    public static final List<RegistryObject<Item>> MODULE_EXPANSIONS = new ArrayList<>();
    public static final List<RegistryObject<Item>> WORKING_MODULES = new ArrayList<>();
    /**
     * Blank finals: each is assigned exactly once in the static block below.
     */
    public static final RegistryObject<Item> VOID_MODULE;
    public static final RegistryObject<Item> VOID_PRINTER;

    /** Module registry name: the plain base at grade 0, otherwise prefixed by the grade word. */
    public static String moduleName(String base, int grade) {
        // Same clamping as name: moduleName(RANGE_MODULE, 0) is "range_module", and a tier past
        // the last grade reuses the last grade word.
        return grade <= 0 ? base
                : MachineGrades.GRADES.get(Math.min(grade, MachineGrades.count() - 1)) + "_" + base;
    }

    static {
        // Tier counts follow the ladders in QiankunRules; the first argument is the module kind.
        for (int grade = 0; grade < QiankunRules.STACK_PERCENT.size(); grade++) {
            final int g = grade;
            // The number of stack module items equals the size of QiankunRules.STACK_PERCENT, so a
            // longer ladder adds items here; rarity switches from uncommon to rare at tier 3.
            STACK_MODULES.add(ITEMS.register(moduleName(STACK_MODULE, g), () -> new QiankunModuleItem(
                    0, g, new Item.Properties().m_41497_(g >= 3 ? Rarity.RARE : Rarity.UNCOMMON))));
        }
        for (int tier = 0; tier < QiankunRules.EXPANSION_SLOTS.size(); tier++) {
            final int t = tier;
            MODULE_EXPANSIONS.add(ITEMS.register(moduleName(MODULE_EXPANSION, t), () -> new QiankunModuleItem(
                    1, t, new Item.Properties().m_41497_(t >= 3 ? Rarity.RARE : Rarity.UNCOMMON))));
        }
        // WORKING_MODULES keeps registration order: sorting, the refining tiers, gathering, then
        // the range tiers. Sorting and gathering have one tier each, so their names carry no grade
        // prefix.
        WORKING_MODULES.add(ITEMS.register(SORTING_MODULE, () -> new QiankunModuleItem(
                2, 0, new Item.Properties().m_41497_(Rarity.UNCOMMON))));
        for (int grade = 0; grade < QiankunRules.REFINE_ITEMS.size(); grade++) {
            final int g = grade;
            WORKING_MODULES.add(ITEMS.register(moduleName(REFINING_MODULE, g), () -> new QiankunModuleItem(
                    3, g, new Item.Properties().m_41497_(g >= 3 ? Rarity.RARE : Rarity.UNCOMMON))));
        }
        WORKING_MODULES.add(ITEMS.register(GATHERING_MODULE, () -> new QiankunModuleItem(
                4, 0, new Item.Properties().m_41497_(Rarity.UNCOMMON))));
        for (int grade = 0; grade < QiankunRules.RANGE_BLOCKS.size(); grade++) {
            final int g = grade;
            WORKING_MODULES.add(ITEMS.register(moduleName(RANGE_MODULE, g), () -> new QiankunModuleItem(
                    5, g, new Item.Properties().m_41497_(g >= 3 ? Rarity.RARE : Rarity.UNCOMMON))));
        }
        VOID_MODULE = ITEMS.register(VOID_MODULE_NAME, () -> new QiankunModuleItem(
                6, 0, new Item.Properties().m_41497_(Rarity.EPIC)));
        VOID_PRINTER = ITEMS.register(VOID_PRINTER_NAME, () -> new VoidPrinterItem(
                new Item.Properties().m_41497_(Rarity.RARE)));
    }

    /**
     * True only once registration has bound the chest type and both menus; before that, calling
     * get() on them would fail.
     */
    public static boolean registered() {
        return CHEST_TYPE.isPresent() && CHEST_MENU.isPresent() && MODULES_MENU.isPresent();
    }

    /**
     * Adds only this class's items, meaning chests, modules and the void printer, to the mod tab.
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechQiankun::fillTab);
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, QiankunConfig.SPEC, "teldavo_black_tech-qiankun.toml");
        QiankunNetwork.register();
        // These handlers go on the game event bus rather than the mod bus, because level ticks and
        // server stopping are game events.
        MinecraftForge.EVENT_BUS.addListener(QiankunChests::onQiankunLevelTick);
        MinecraftForge.EVENT_BUS.addListener(QiankunChests::onQiankunServerStopping);
    }
}
