/*
 * Registers the cultivation chamber content under the "teldavo_black_tech" namespace through
 * five deferred registers: the core block and its item, five grades each of casing and glass shell
 * blocks with their items, a block entity type tied to the core, a menu type and the seat entity
 * type. Static initialisation only queues suppliers, and they run when the registers fire on the
 * mod bus. Several suppliers call CHAMBER_CORE.get() or block.get(), so they rely on the block
 * registry being filled before items and block entity types are built. register must be called
 * with the mod bus; it also hands a ChamberImage to ShapeImages and adds a listener that fills the
 * shared creative tab.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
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

/**
 * 培养仓的注册：核心方块、各档位的外壳与玻璃、方块实体、菜单与坐垫实体。
 */
public final class BlackTechChamber {

    private BlackTechChamber() { }

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "teldavo_black_tech");

    /** 坐垫的 tracking range 与 update interval。 */
    public static final int SEAT_TRACKING = 10;
    public static final int SEAT_UPDATES = 20;
    /** 坐垫的宽与高。 */
    public static final float SEAT_SIZE = 0.001f;

    public static final RegistryObject<Block> CHAMBER_CORE =
            BLOCKS.register("chamber_core", () -> new CultivationChamberBlock(core()));
    /**
     * The core item uses item(0), so it gets default rarity; the gradeLines method reference is
     * passed on to MachineItem as it stands.
     */
    public static final RegistryObject<Item> CHAMBER_CORE_ITEM = ITEMS.register("chamber_core",
            () -> new MachineItem(CHAMBER_CORE.get(), item(0), CultivationChamberBlockEntity::gradeLines));

    /** 外壳与玻璃，每个档位各一块。 */
    public static final List<RegistryObject<Block>> CASINGS = shells("chamber_casing", false);
    /**
     * Each list holds five entries, and an entry's index equals the grade passed to its shell
     * block, from 0 to 4.
     */
    public static final List<RegistryObject<Block>> GLASSES = shells("chamber_glass", true);

    /**
     * The type is bound to CHAMBER_CORE alone, so CultivationChamberBlockEntity can only be
     * created for placed core blocks, never for casings or glass.
     */
    public static final RegistryObject<BlockEntityType<CultivationChamberBlockEntity>> CHAMBER_TYPE =
            TYPES.register("cultivation_chamber", () -> BlockEntityType.Builder
                    .m_155273_(CultivationChamberBlockEntity::new, CHAMBER_CORE.get()).m_58966_(null));

    /**
     * IForgeMenuType.create takes a factory that also receives a packet buffer, so the client-side
     * menu can be built from extra data sent when the server opens it.
     */
    public static final RegistryObject<MenuType<CultivationChamberMenu>> CHAMBER_MENU =
            MENUS.register("cultivation_chamber", () -> IForgeMenuType.create(CultivationChamberMenu::new));

    /**
     * 仓内使用的坐垫实体。
     */
    public static final RegistryObject<EntityType<ChamberSeat>> SEAT =
            ENTITIES.register("chamber_seat", () -> EntityType.Builder.<ChamberSeat>m_20704_(ChamberSeat::new, MobCategory.MISC)
                    .m_20699_(SEAT_SIZE, SEAT_SIZE).m_20698_()
                    .m_20702_(SEAT_TRACKING).m_20717_(SEAT_UPDATES)
                    .m_20712_("teldavo_black_tech:chamber_seat"));

    /** 核心方块：亮度取自 FacingMachineBlock.light，硬度 5、抗力度 6，需正确工具才掉落。 */
    private static BlockBehaviour.Properties core() {
        // Light comes from FacingMachineBlock::light, a per-state function, so brightness can
        // differ between states of the same core; casing() has no such hook and stays dark.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_).m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56743_).m_60953_(FacingMachineBlock::light)
                .m_60999_();
    }

    /** 外壳与核心同档同材，只是不发光。 */
    private static BlockBehaviour.Properties casing() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_).m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60999_();
    }

    /** 玻璃外壳：不遮挡，不可刷怪，不导红石，不令窒息，不挡视线。 */
    private static BlockBehaviour.Properties glass() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283808_).m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56744_)
                .m_60955_()
                .m_60922_((state, level, pos, type) -> false)
                .m_60924_((state, level, pos) -> false)
                .m_60960_((state, level, pos) -> false)
                .m_60971_((state, level, pos) -> false)
                .m_60999_();
    }

    /**
     * Grades 0 to 2 and any negative grade keep default rarity, 3 gives UNCOMMON, and 4 or higher
     * gives RARE; this is one step lower than BlackTechChassis' plain().
     */
    private static Item.Properties item(int grade) {
        Item.Properties properties = new Item.Properties();
        if (grade == 3) properties.m_41497_(Rarity.UNCOMMON);
        if (grade >= 4) properties.m_41497_(Rarity.RARE);
        return properties;
    }

    /** 0 档沿用裸名，之上加档位字前缀。 */
    public static String shellName(String shell, int grade) {
        // For grade 0 the shell name is returned unchanged; otherwise the grade is first clamped
        // by ChamberRules.grade, and its word from PoweredDoorRules.GRADE_WORDS becomes the
        // prefix, so grade 2 gives that list's clamped-index word plus "_chamber_glass".
        return grade == 0 ? shell : PoweredDoorRules.GRADE_WORDS.get(ChamberRules.grade(grade)) + "_" + shell;
    }

    private static List<RegistryObject<Block>> shells(String shell, boolean glass) {
        List<RegistryObject<Block>> out = new ArrayList<>();
        for (int grade = 0; grade < 5; grade++) {
            // The loop variable changes on every pass, so lambdas cannot capture it; g is a
            // per-pass copy that the block and item suppliers capture.
            int g = grade;
            String name = shellName(shell, grade);
            RegistryObject<Block> block = BLOCKS.register(name,
                    () -> glass ? new ChamberShell.Glass(glass(), g) : new ChamberShell.Casing(casing(), g));
            // block.get() runs only inside the supplier, so the item resolves its block after
            // block registration rather than during static initialisation.
            ITEMS.register(name, () -> new net.minecraft.world.item.BlockItem(block.get(), item(g)));
            out.add(block);
        }
        // List.copyOf returns an unmodifiable list, so callers cannot add or reorder grades.
        return List.copyOf(out);
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // This event fires once per creative tab, so every tab except BlackTechBlocks.TAB is
        // skipped.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // Every item entry of this register is added, including the core item and all ten shell
        // items.
        for (RegistryObject<net.minecraft.world.item.Item> item : ITEMS.getEntries()) event.accept(item);
    }

    public static void register(IEventBus modBus) {
        ShapeImages.chamber(new ChamberImage());
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        ENTITIES.register(modBus);
        // Without this listener none of the chamber items would appear in the tab, even though
        // they are still registered.
        modBus.addListener(BlackTechChamber::fillTab);
    }
}
