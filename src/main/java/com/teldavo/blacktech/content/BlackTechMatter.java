package com.teldavo.blacktech.content;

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
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BlackTechMatter {

    private BlackTechMatter() {}

    /**
     * All four registers use the same namespace. A name can appear in more than one of them, as
     * atomic_matter_storage does for a block, item, block entity type and menu, because each
     * register targets a different registry.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
            ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    /**
     * Shares the menu registry and namespace with the separate BlackTechMenus.MENUS, so menu names
     * here must not repeat names used there.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    // grade 3 is uncommon, grade 4 and above rare
    private static Item.Properties graded(final int grade) {
        // Each call returns a new Properties object, so a rarity set here is never shared between
        // items. Grades 0 to 2, and any negative grade, get no rarity call, and the two ifs can
        // never both match.
        Item.Properties properties = new Item.Properties();
        if (grade == 3) {
            properties.m_41497_(Rarity.UNCOMMON);
        }
        if (grade >= 4) {
            properties.m_41497_(Rarity.RARE);
        }
        return properties;
    }

    //--- the atomic matter storage vessels ---//
    public static final float VESSEL_RESISTANCE = 1200.0f;

    private static BlockBehaviour.Properties vessel() {
        // Builds a new properties object on every call, so each vessel block gets its own. It
        // differs from machine() in map colour, sound and second float, and it has no
        // FacingMachineBlock::light function.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283889_)
                .m_60913_(5.0f, VESSEL_RESISTANCE)
                .m_60918_(SoundType.f_56744_)
                .m_60999_();
    }

    private static RegistryObject<Block> vessel(final String name, final int grade) {
        // The item supplier calls block.get() only when it runs, during item registration. Calling
        // get() here, at queue time, would fail because the block does not exist yet. The same
        // grade goes to both block and item.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new MatterVesselBlock(vessel(), grade));
        ITEMS.register(name, () -> new MatterVesselItem(block.get(), grade, graded(grade)));
        return block;
    }

    /**
     * Static initializers run top to bottom, so these fields must stay below BLOCKS and ITEMS.
     * VESSELS must stay below them, or it would hold nulls.
     */
    public static final RegistryObject<Block> ATOMIC_MATTER_STORAGE = vessel("atomic_matter_storage", 0);
    public static final RegistryObject<Block> MID_ATOMIC_MATTER_STORAGE = vessel("mid_atomic_matter_storage", 1);
    public static final RegistryObject<Block> HIGH_ATOMIC_MATTER_STORAGE = vessel("high_atomic_matter_storage", 2);
    public static final RegistryObject<Block> SUPREME_ATOMIC_MATTER_STORAGE = vessel("supreme_atomic_matter_storage", 3);
    public static final RegistryObject<Block> IMMORTAL_ATOMIC_MATTER_STORAGE = vessel("immortal_atomic_matter_storage", 4);

    /**
     * Kept in grade order, so VESSELS.get(g) is the grade-g vessel; for example, get(4) is the
     * immortal one.
     */
    public static final List<RegistryObject<Block>> VESSELS = List.of(
            ATOMIC_MATTER_STORAGE, MID_ATOMIC_MATTER_STORAGE, HIGH_ATOMIC_MATTER_STORAGE,
            SUPREME_ATOMIC_MATTER_STORAGE, IMMORTAL_ATOMIC_MATTER_STORAGE);

    /**
     * One type serves all five grades because every vessel block is passed in. A new grade needs
     * its block added here too, or it cannot carry this block entity. The get() calls sit inside
     * the supplier for the same timing reason as in vessel().
     */
    public static final RegistryObject<BlockEntityType<MatterVesselBlockEntity>> VESSEL_TYPE = TYPES.register(
            "atomic_matter_storage", () -> BlockEntityType.Builder.m_155273_(MatterVesselBlockEntity::new,
                    ATOMIC_MATTER_STORAGE.get(), MID_ATOMIC_MATTER_STORAGE.get(), HIGH_ATOMIC_MATTER_STORAGE.get(),
                    SUPREME_ATOMIC_MATTER_STORAGE.get(), IMMORTAL_ATOMIC_MATTER_STORAGE.get())
                    .m_58966_(null));

    /**
     * IForgeMenuType.create takes a factory of window id, player inventory and network buffer, so
     * MatterVesselMenu::new must resolve to a constructor of that shape.
     */
    public static final RegistryObject<MenuType<MatterVesselMenu>> VESSEL_MENU = MENUS.register(
            "atomic_matter_storage", () -> IForgeMenuType.create(MatterVesselMenu::new));

    //--- the machines share one set of block properties ---//
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    private static RegistryObject<Block> decompiler(final String name, final int grade) {
        RegistryObject<Block> block = BLOCKS.register(name,
                () -> new FacingMachineBlock(machine(), MatterDecompilerBlockEntity::new, grade));
        ITEMS.register(name,
                () -> new MachineItem(block.get(), graded(grade), MatterDecompilerBlockEntity::gradeLines));
        return block;
    }

    public static final RegistryObject<Block> MATTER_DECOMPILER = decompiler("matter_decompiler", 0);
    public static final RegistryObject<Block> MID_MATTER_DECOMPILER = decompiler("mid_matter_decompiler", 1);
    public static final RegistryObject<Block> HIGH_MATTER_DECOMPILER = decompiler("high_matter_decompiler", 2);
    public static final RegistryObject<Block> SUPREME_MATTER_DECOMPILER = decompiler("supreme_matter_decompiler", 3);
    public static final RegistryObject<Block> IMMORTAL_MATTER_DECOMPILER = decompiler("immortal_matter_decompiler", 4);

    public static final List<RegistryObject<Block>> DECOMPILERS = List.of(
            MATTER_DECOMPILER, MID_MATTER_DECOMPILER, HIGH_MATTER_DECOMPILER,
            SUPREME_MATTER_DECOMPILER, IMMORTAL_MATTER_DECOMPILER);

    public static final RegistryObject<BlockEntityType<MatterDecompilerBlockEntity>> DECOMPILER_TYPE = TYPES.register(
            "matter_decompiler", () -> BlockEntityType.Builder.m_155273_(MatterDecompilerBlockEntity::new,
                    MATTER_DECOMPILER.get(), MID_MATTER_DECOMPILER.get(), HIGH_MATTER_DECOMPILER.get(),
                    SUPREME_MATTER_DECOMPILER.get(), IMMORTAL_MATTER_DECOMPILER.get())
                    .m_58966_(null));

    public static final RegistryObject<MenuType<MatterDecompilerMenu>> DECOMPILER_MENU = MENUS.register(
            "matter_decompiler", () -> IForgeMenuType.create(MatterDecompilerMenu::new));

    private static RegistryObject<Block> compiler(final String name, final int grade) {
        RegistryObject<Block> block = BLOCKS.register(name,
                () -> new FacingMachineBlock(machine(), MatterCompilerBlockEntity::new, grade));
        ITEMS.register(name,
                () -> new MachineItem(block.get(), graded(grade), MatterCompilerBlockEntity::gradeLines));
        return block;
    }

    public static final RegistryObject<Block> MATTER_COMPILER = compiler("matter_compiler", 0);
    public static final RegistryObject<Block> MID_MATTER_COMPILER = compiler("mid_matter_compiler", 1);
    public static final RegistryObject<Block> HIGH_MATTER_COMPILER = compiler("high_matter_compiler", 2);
    public static final RegistryObject<Block> SUPREME_MATTER_COMPILER = compiler("supreme_matter_compiler", 3);
    public static final RegistryObject<Block> IMMORTAL_MATTER_COMPILER = compiler("immortal_matter_compiler", 4);

    public static final List<RegistryObject<Block>> COMPILERS = List.of(
            MATTER_COMPILER, MID_MATTER_COMPILER, HIGH_MATTER_COMPILER,
            SUPREME_MATTER_COMPILER, IMMORTAL_MATTER_COMPILER);

    public static final RegistryObject<BlockEntityType<MatterCompilerBlockEntity>> COMPILER_TYPE = TYPES.register(
            "matter_compiler", () -> BlockEntityType.Builder.m_155273_(MatterCompilerBlockEntity::new,
                    MATTER_COMPILER.get(), MID_MATTER_COMPILER.get(), HIGH_MATTER_COMPILER.get(),
                    SUPREME_MATTER_COMPILER.get(), IMMORTAL_MATTER_COMPILER.get())
                    .m_58966_(null));

    public static final RegistryObject<MenuType<MatterCompilerMenu>> COMPILER_MENU = MENUS.register(
            "matter_compiler", () -> IForgeMenuType.create(MatterCompilerMenu::new));

    private static RegistryObject<Block> port(final String name, final int grade) {
        // Unlike the other machines, the block class is MatterPortBlock and gets no block entity
        // constructor, yet PORT_TYPE below still binds MatterPortBlockEntity to all five port
        // blocks.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new MatterPortBlock(machine(), grade));
        ITEMS.register(name,
                () -> new MachineItem(block.get(), graded(grade), MatterPortBlockEntity::gradeLines));
        return block;
    }

    public static final RegistryObject<Block> MATTER_ENERGY_PORT = port("matter_energy_port", 0);
    public static final RegistryObject<Block> MID_MATTER_ENERGY_PORT = port("mid_matter_energy_port", 1);
    public static final RegistryObject<Block> HIGH_MATTER_ENERGY_PORT = port("high_matter_energy_port", 2);
    public static final RegistryObject<Block> SUPREME_MATTER_ENERGY_PORT = port("supreme_matter_energy_port", 3);
    public static final RegistryObject<Block> IMMORTAL_MATTER_ENERGY_PORT = port("immortal_matter_energy_port", 4);

    public static final List<RegistryObject<Block>> PORTS = List.of(
            MATTER_ENERGY_PORT, MID_MATTER_ENERGY_PORT, HIGH_MATTER_ENERGY_PORT,
            SUPREME_MATTER_ENERGY_PORT, IMMORTAL_MATTER_ENERGY_PORT);

    public static final RegistryObject<BlockEntityType<MatterPortBlockEntity>> PORT_TYPE = TYPES.register(
            "matter_energy_port", () -> BlockEntityType.Builder.m_155273_(MatterPortBlockEntity::new,
                    MATTER_ENERGY_PORT.get(), MID_MATTER_ENERGY_PORT.get(), HIGH_MATTER_ENERGY_PORT.get(),
                    SUPREME_MATTER_ENERGY_PORT.get(), IMMORTAL_MATTER_ENERGY_PORT.get())
                    .m_58966_(null));

    public static final RegistryObject<MenuType<MatterPortMenu>> PORT_MENU = MENUS.register(
            "matter_energy_port", () -> IForgeMenuType.create(MatterPortMenu::new));

    //--- the atomic matter drives ---//
    private static RegistryObject<Item> drive(final int size) {
        // size indexes MatterRules.DRIVE_WORDS, so that array needs at least four entries for
        // drive(0) to drive(3), or loading this class throws. Rarity uses grade size + 1: size 2
        // gives grade 3, uncommon; size 3 gives grade 4, rare; sizes 0 and 1 get none.
        return ITEMS.register("atomic_matter_drive_" + MatterRules.DRIVE_WORDS[size],
                () -> new MatterDriveItem(size, graded(size + 1)));
    }

    public static final List<RegistryObject<Item>> DRIVES = List.of(drive(0), drive(1), drive(2), drive(3));

    //--- the compiled ores, one item per ore index ---//
    public static final List<RegistryObject<Item>> COMPILED_ORES = compiledOres();

    /**
     * Runs while COMPILED_ORES is initialized, which works only because ITEMS is declared and set
     * earlier in the class. It loops over each index from 0 to MatterRules.ores() minus 1, and
     * returns an empty list when ores() is 0. The names from MatterRules.compiledOre must be
     * distinct within ITEMS.
     */
    private static List<RegistryObject<Item>> compiledOres() {
        List<RegistryObject<Item>> out = new ArrayList<>();
        for (int ore = 0; ore < MatterRules.ores(); ore++) {
            // A lambda can capture only an effectively final variable, and ore changes each pass.
            // which holds this pass's index, so each supplier builds its own ore; an ore of grade
            // 2 gets graded(3), uncommon.
            final int which = ore;
            out.add(ITEMS.register(MatterRules.compiledOre(ore),
                    () -> new CompiledOreItem(which, graded(MatterRules.oreGrade(which) + 1))));
        }
        // Returns an unmodifiable copy, so callers cannot add or remove entries after loading.
        return List.copyOf(out);
    }

    //--- the spirit-ore extractors ---//
    private static RegistryObject<Block> extractor(final String name, final int grade) {
        RegistryObject<Block> block = BLOCKS.register(name,
                () -> new FacingMachineBlock(machine(), SpiritOreExtractorBlockEntity::new, grade));
        ITEMS.register(name,
                () -> new MachineItem(block.get(), graded(grade), SpiritOreExtractorBlockEntity::gradeLines));
        return block;
    }

    public static final RegistryObject<Block> SPIRIT_ORE_EXTRACTOR = extractor("spirit_ore_extractor", 0);
    public static final RegistryObject<Block> MID_SPIRIT_ORE_EXTRACTOR = extractor("mid_spirit_ore_extractor", 1);
    public static final RegistryObject<Block> HIGH_SPIRIT_ORE_EXTRACTOR = extractor("high_spirit_ore_extractor", 2);
    public static final RegistryObject<Block> SUPREME_SPIRIT_ORE_EXTRACTOR = extractor("supreme_spirit_ore_extractor", 3);
    public static final RegistryObject<Block> IMMORTAL_SPIRIT_ORE_EXTRACTOR = extractor("immortal_spirit_ore_extractor", 4);

    public static final List<RegistryObject<Block>> EXTRACTORS = List.of(
            SPIRIT_ORE_EXTRACTOR, MID_SPIRIT_ORE_EXTRACTOR, HIGH_SPIRIT_ORE_EXTRACTOR,
            SUPREME_SPIRIT_ORE_EXTRACTOR, IMMORTAL_SPIRIT_ORE_EXTRACTOR);

    public static final RegistryObject<BlockEntityType<SpiritOreExtractorBlockEntity>> EXTRACTOR_TYPE = TYPES.register(
            "spirit_ore_extractor", () -> BlockEntityType.Builder.m_155273_(SpiritOreExtractorBlockEntity::new,
                    SPIRIT_ORE_EXTRACTOR.get(), MID_SPIRIT_ORE_EXTRACTOR.get(), HIGH_SPIRIT_ORE_EXTRACTOR.get(),
                    SUPREME_SPIRIT_ORE_EXTRACTOR.get(), IMMORTAL_SPIRIT_ORE_EXTRACTOR.get())
                    .m_58966_(null));

    public static final RegistryObject<MenuType<SpiritOreExtractorMenu>> EXTRACTOR_MENU = MENUS.register(
            "spirit_ore_extractor", () -> IForgeMenuType.create(SpiritOreExtractorMenu::new));

    //--- every item of this class goes on the mod's tab ---//
    private static void fillTab(final BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab. Only the tab whose key equals
        // BlackTechBlocks.TAB's key gets entries; every other tab is left untouched.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Walks every entry ITEMS holds, so any item added through this class, drives and compiled
        // ores included, reaches the tab without edits here.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    public static void register(final IEventBus modBus) {
        // Calling this method loads the class first, so every static registration above is already
        // queued before the registers are attached. MatterNetwork.register runs before any of
        // them.
        MatterNetwork.register();
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        // The listener is static and reads only ITEMS, so it needs no instance.
        modBus.addListener(BlackTechMatter::fillTab);
    }
}
