/*
 * Registers the logistics content under the "teldavo_black_tech" namespace: five grades (0 to 4)
 * each of item pipes, digital storage, akashic readers and liquid storage, along with pipe parts,
 * filters, drives, block entity types and menus. Every block and item is queued on a
 * DeferredRegister by static field initializers, so all entries exist once the class loads. They
 * only become real objects after register(IEventBus) attaches the four registers to the mod bus
 * and the registry events run. The shared graded helpers derive each entry's name and item
 * properties from its grade. A creative-tab listener then adds every queued item to the mod's tab.
 */
package com.teldavo.blacktech.content;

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
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Logistics line: item pipes, pipe parts, filters, digital and liquid storage, drives and akashic
 * readers, each graded 0-4, plus their block entity types and menus.
 */
public final class BlackTechLogistics {
    /**
     * Only static members; never instantiated.
     */
    private BlackTechLogistics() {}

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * Same list object as MachineGrades.GRADES, exposed here so logistics code can reach it.
     */
    public static final List<String> GRADES = MachineGrades.GRADES;

    /** item properties for a logistics item of the given grade — rarity climbs with grade. */
    static Item.Properties graded(int grade) {
        // Grades 0 to 2 and negative grades keep the default properties. Grade 3 gets UNCOMMON,
        // and any grade of 4 or more gets RARE.
        Item.Properties properties = new Item.Properties();
        if (grade == 3) properties.m_41497_(Rarity.UNCOMMON);
        if (grade >= 4) properties.m_41497_(Rarity.RARE);
        return properties;
    }

    /** name of a graded logistics item: plain for grade 0, prefixed with the grade word after. */
    static String graded(String name, int grade) {
        // For example, ("item_pipe", 0) gives "item_pipe" and ("item_pipe", 2) gives
        // MachineGrades.word(2) + "_item_pipe". Any grade at or below zero keeps the bare name.
        return grade <= 0 ? name : MachineGrades.word(grade) + "_" + name;
    }

    // ---- item pipe ----------------------------------------------------------
    /** props for any pipe grade. */
    private static BlockBehaviour.Properties pipe() {
        // Builds a fresh Properties each call, so no two pipe blocks share one builder instance.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283772_)
                .m_60913_(2.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_60988_()
                .m_278166_(PushReaction.BLOCK)
                .m_60999_();
    }

    private static RegistryObject<Block> pipe(int grade) {
        // The block and its item share this registry name, so the block item matches the block.
        String name = graded("item_pipe", grade);
        RegistryObject<Block> block = BLOCKS.register(name, () -> new ItemPipeBlock(pipe(), grade));
        // The item supplier calls block.get() lazily. Forge fills the block registry before the
        // item registry, so the block exists by the time this runs. Only the block is returned;
        // the item is reachable through ITEMS.getEntries().
        ITEMS.register(name, () -> new ItemPipeItem(block.get(), grade, graded(grade)));
        return block;
    }

    /**
     * Static initialization order is registration order, so grades are queued 0 through 4.
     */
    public static final RegistryObject<Block> ITEM_PIPE = pipe(0);
    public static final RegistryObject<Block> MID_ITEM_PIPE = pipe(1);
    public static final RegistryObject<Block> HIGH_ITEM_PIPE = pipe(2);
    public static final RegistryObject<Block> SUPREME_ITEM_PIPE = pipe(3);
    public static final RegistryObject<Block> IMMORTAL_ITEM_PIPE = pipe(4);
    public static final List<RegistryObject<Block>> PIPES = List.of(ITEM_PIPE, MID_ITEM_PIPE, HIGH_ITEM_PIPE,
            SUPREME_ITEM_PIPE, IMMORTAL_ITEM_PIPE);
    /**
     * One block entity type serves all five pipe grades. The blocks are resolved inside the
     * supplier, which runs only after the blocks are registered; the grade itself travels through
     * each block's constructor.
     */
    public static final RegistryObject<BlockEntityType<ItemPipeBlockEntity>> PIPE_TYPE = TYPES.register("item_pipe",
            () -> BlockEntityType.Builder.m_155273_(ItemPipeBlockEntity::new,
                    ITEM_PIPE.get(), MID_ITEM_PIPE.get(), HIGH_ITEM_PIPE.get(),
                    SUPREME_ITEM_PIPE.get(), IMMORTAL_ITEM_PIPE.get()).m_58966_(null));

    // ---- pipe parts: kind × grade ------------------------------------------
    private static RegistryObject<Item> part(int kind, int grade) {
        // The name comes from ItemRules.KIND_WORDS[kind] run through graded, so grade 0 keeps the
        // plain kind word. An index outside that array throws while the class initializes.
        return ITEMS.register(graded(ItemRules.KIND_WORDS[kind], grade), () ->
                new PipePartItem(kind, grade, graded(grade)));
    }

    /** one list per part kind (1 extractor, 2 inserter, 3 adapter), each by grade 0..4. */
    public static final List<RegistryObject<Item>> EXTRACTORS = List.of(
            part(1, 0), part(1, 1), part(1, 2),
            part(1, 3), part(1, 4));
    public static final List<RegistryObject<Item>> INSERTERS = List.of(
            part(2, 0), part(2, 1), part(2, 2),
            part(2, 3), part(2, 4));
    public static final List<RegistryObject<Item>> ADAPTERS = List.of(
            part(3, 0), part(3, 1), part(3, 2),
            part(3, 3), part(3, 4));

    /** the part item of a given kind and grade. */
    public static Item partItem(int kind, int grade) {
        // Kind 1 selects extractors and kind 2 inserters. Every other kind, including 0 or 5,
        // falls through to adapters.
        List<RegistryObject<Item>> all = kind == 1 ? EXTRACTORS
                : kind == 2 ? INSERTERS : ADAPTERS;
        // The grade and the list size (5) are passed to MachineGrades.Rules.clamp before indexing.
        // The final get() requires item registration to have finished.
        return all.get(MachineGrades.Rules.clamp(grade, all.size())).get();
    }

    public static final RegistryObject<net.minecraft.world.inventory.MenuType<PipePartMenu>> PART_MENU =
            MENUS.register("item_pipe_part", () -> IForgeMenuType.create(PipePartMenu::new));

    // ---- item filter --------------------------------------------------------
    public static final RegistryObject<Item> ITEM_FILTER = ITEMS.register("item_filter",
            () -> new ItemFilterItem(false, new Item.Properties().m_41487_(1)));
    /**
     * The two filters differ only in the boolean passed to ItemFilterItem and the extra UNCOMMON
     * rarity on the advanced one.
     */
    public static final RegistryObject<Item> ADVANCED_ITEM_FILTER = ITEMS.register("advanced_item_filter",
            () -> new ItemFilterItem(true, new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<net.minecraft.world.inventory.MenuType<ItemFilterMenu>> FILTER_MENU =
            MENUS.register("item_filter", () -> IForgeMenuType.create(ItemFilterMenu::new));

    // ---- digital storage ----------------------------------------------------
    /** props shared by the storage and reader blocks. */
    private static BlockBehaviour.Properties store() {
        // Shared by the digital storage, akashic reader and liquid storage blocks. They get a far
        // higher second strength value than pipes (1200 against 6).
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283743_)
                .m_60913_(5.0F, 1200.0F)
                .m_60918_(SoundType.f_56743_)
                .m_278166_(PushReaction.BLOCK);
    }

    private static RegistryObject<Block> storage(int grade) {
        String name = graded("digital_storage", grade);
        RegistryObject<Block> block = BLOCKS.register(name, () -> new DigitalStorageBlock(store(), grade));
        // Same lazy block.get() pattern as the pipes; the grade picks both the block's behaviour
        // and the item's rarity.
        ITEMS.register(name, () -> new DigitalStorageItem(block.get(), grade, graded(grade)));
        return block;
    }

    public static final RegistryObject<Block> DIGITAL_STORAGE = storage(0);
    public static final RegistryObject<Block> MID_DIGITAL_STORAGE = storage(1);
    public static final RegistryObject<Block> HIGH_DIGITAL_STORAGE = storage(2);
    public static final RegistryObject<Block> SUPREME_DIGITAL_STORAGE = storage(3);
    public static final RegistryObject<Block> IMMORTAL_DIGITAL_STORAGE = storage(4);
    public static final List<RegistryObject<Block>> STORES = List.of(DIGITAL_STORAGE, MID_DIGITAL_STORAGE,
            HIGH_DIGITAL_STORAGE, SUPREME_DIGITAL_STORAGE, IMMORTAL_DIGITAL_STORAGE);
    /**
     * One block entity type covers every digital storage grade, mirroring PIPE_TYPE.
     */
    public static final RegistryObject<BlockEntityType<DigitalStorageBlockEntity>> STORE_TYPE = TYPES.register("digital_storage",
            () -> BlockEntityType.Builder.m_155273_(DigitalStorageBlockEntity::new,
                    DIGITAL_STORAGE.get(), MID_DIGITAL_STORAGE.get(), HIGH_DIGITAL_STORAGE.get(),
                    SUPREME_DIGITAL_STORAGE.get(), IMMORTAL_DIGITAL_STORAGE.get()).m_58966_(null));

    public static final RegistryObject<net.minecraft.world.inventory.MenuType<DigitalStorageMenu>> STORE_MENU =
            MENUS.register("digital_storage", () -> IForgeMenuType.create(DigitalStorageMenu::new));

    private static RegistryObject<Item> itemDrive(int size) {
        // Unlike the graded blocks, the name always carries a size word, even at size 0:
        // "item_drive_" + DriveRules.SIZE_WORDS[0]. The size also doubles as the grade for rarity,
        // so size 3 is UNCOMMON and size 4 RARE.
        return ITEMS.register("item_drive_" + DriveRules.SIZE_WORDS[size],
                () -> new ItemDriveItem(size, graded(size)));
    }

    public static final List<RegistryObject<Item>> ITEM_DRIVES = List.of(
            itemDrive(0), itemDrive(1), itemDrive(2), itemDrive(3), itemDrive(4));

    private static RegistryObject<Item> liquidDrive(int size) {
        // Follows the same naming and rarity scheme as item drives, but for LiquidDriveItem.
        return ITEMS.register("liquid_drive_" + DriveRules.SIZE_WORDS[size],
                () -> new LiquidDriveItem(size, graded(size)));
    }

    /** size 0 keeps the plain name "power_drive". */
    private static RegistryObject<Item> powerDrive(int size) {
        // Here the name goes through graded, so only size 0 is plain. Size 1 becomes
        // MachineGrades.word(1) + "_power_drive".
        return ITEMS.register(graded("power_drive", size), () -> new PowerDriveItem(size, graded(size)));
    }

    public static final List<RegistryObject<Item>> POWER_DRIVES = List.of(
            powerDrive(0), powerDrive(1), powerDrive(2), powerDrive(3), powerDrive(4));

    /**
     * Ungraded drive with default item properties.
     */
    public static final RegistryObject<Item> MEMORY_DRIVE = ITEMS.register("memory_drive",
            () -> new MemoryDriveItem(new Item.Properties()));

    /**
     * Declared after the power and memory drives, so these entries are queued after them.
     */
    public static final List<RegistryObject<Item>> LIQUID_DRIVES = List.of(
            liquidDrive(0), liquidDrive(1), liquidDrive(2), liquidDrive(3), liquidDrive(4));

    // ---- akashic reader ------------------------------------------------------
    private static RegistryObject<Block> reader(int grade) {
        String name = graded("akashic_reader", grade);
        // Uses the storage block properties rather than pipe properties.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new AkashicReaderBlock(store(), grade));
        ITEMS.register(name, () -> new AkashicReaderItem(block.get(), grade, graded(grade)));
        return block;
    }

    public static final RegistryObject<Block> AKASHIC_READER = reader(0);
    public static final RegistryObject<Block> MID_AKASHIC_READER = reader(1);
    public static final RegistryObject<Block> HIGH_AKASHIC_READER = reader(2);
    public static final RegistryObject<Block> SUPREME_AKASHIC_READER = reader(3);
    public static final RegistryObject<Block> IMMORTAL_AKASHIC_READER = reader(4);
    public static final List<RegistryObject<Block>> READERS = List.of(AKASHIC_READER, MID_AKASHIC_READER,
            HIGH_AKASHIC_READER, SUPREME_AKASHIC_READER, IMMORTAL_AKASHIC_READER);
    /**
     * One block entity type spans all five reader grades.
     */
    public static final RegistryObject<BlockEntityType<AkashicReaderBlockEntity>> READER_TYPE = TYPES.register("akashic_reader",
            () -> BlockEntityType.Builder.m_155273_(AkashicReaderBlockEntity::new,
                    AKASHIC_READER.get(), MID_AKASHIC_READER.get(), HIGH_AKASHIC_READER.get(),
                    SUPREME_AKASHIC_READER.get(), IMMORTAL_AKASHIC_READER.get()).m_58966_(null));
    public static final RegistryObject<net.minecraft.world.inventory.MenuType<AkashicReaderMenu>> READER_MENU =
            MENUS.register("akashic_reader", () -> IForgeMenuType.create(AkashicReaderMenu::new));

    // ---- liquid storage ------------------------------------------------------
    private static RegistryObject<Block> liquidStorage(int grade) {
        String name = graded("liquid_storage", grade);
        // Same block-plus-item registration as digital storage, with LiquidStorageBlock and
        // LiquidStorageItem.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new LiquidStorageBlock(store(), grade));
        ITEMS.register(name, () -> new LiquidStorageItem(block.get(), grade, graded(grade)));
        return block;
    }

    public static final RegistryObject<Block> LIQUID_STORAGE = liquidStorage(0);
    public static final RegistryObject<Block> MID_LIQUID_STORAGE = liquidStorage(1);
    public static final RegistryObject<Block> HIGH_LIQUID_STORAGE = liquidStorage(2);
    public static final RegistryObject<Block> SUPREME_LIQUID_STORAGE = liquidStorage(3);
    public static final RegistryObject<Block> IMMORTAL_LIQUID_STORAGE = liquidStorage(4);
    public static final List<RegistryObject<Block>> LIQUID_STORES = List.of(LIQUID_STORAGE, MID_LIQUID_STORAGE,
            HIGH_LIQUID_STORAGE, SUPREME_LIQUID_STORAGE, IMMORTAL_LIQUID_STORAGE);
    /**
     * One block entity type spans all five liquid storage grades.
     */
    public static final RegistryObject<BlockEntityType<LiquidStorageBlockEntity>> LIQUID_TYPE = TYPES.register("liquid_storage",
            () -> BlockEntityType.Builder.m_155273_(LiquidStorageBlockEntity::new,
                    LIQUID_STORAGE.get(), MID_LIQUID_STORAGE.get(), HIGH_LIQUID_STORAGE.get(),
                    SUPREME_LIQUID_STORAGE.get(), IMMORTAL_LIQUID_STORAGE.get()).m_58966_(null));
    public static final RegistryObject<net.minecraft.world.inventory.MenuType<LiquidStorageMenu>> LIQUID_MENU =
            MENUS.register("liquid_storage", () -> IForgeMenuType.create(LiquidStorageMenu::new));

    /** whether every block entity type and menu of the line has been registered. */
    public static boolean registered() {
        // isPresent turns true only once the registry has filled the entry. The check covers block
        // entity types and menus only, not the blocks or items.
        return PART_MENU.isPresent() && FILTER_MENU.isPresent() && STORE_MENU.isPresent()
                && PIPE_TYPE.isPresent() && STORE_TYPE.isPresent()
                && READER_TYPE.isPresent() && READER_MENU.isPresent()
                && LIQUID_TYPE.isPresent() && LIQUID_MENU.isPresent();
    }

    // ---- creative tab ----------------------------------------------------------
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The mod-bus event fires once per creative tab, so every other tab is skipped by
        // comparing keys against BlackTechBlocks.TAB.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // every item registered by this line goes into the tab
        for (RegistryObject<Item> item : ITEMS.getEntries()) event.accept(item);
    }

    /**
     * Call once while the mod is being constructed, before the registry events fire. Touching this
     * class has already run the static initializers, so every entry is queued before the registers
     * attach.
     */
    public static void register(IEventBus modBus) {
        // Runs before any register is attached to the bus.
        LogisticsNetwork.register();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        // The tab listener goes on the mod bus, while the right-click handlers below go on the
        // Forge game bus.
        modBus.addListener(BlackTechLogistics::fillTab);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(DigitalStorageBlock::onRightClick);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(LiquidStorageBlock::onRightClick);
    }
}
