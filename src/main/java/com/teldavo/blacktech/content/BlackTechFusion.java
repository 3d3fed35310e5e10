/*
 * Declares the reactor parts (blocks, their items, block entity types and the controller menu) and
 * the turbid qi fluid as deferred entries in the teldavo_black_tech namespace. Nothing is
 * created until register hands the registers to the mod bus; after that, each supplier runs when
 * its registry fires. Item suppliers call the blocks' get(), and the two fluid suppliers refer to
 * each other through RegistryObjects, so both rely on being resolved lazily. The same register
 * call adds the creative tab listener on the mod bus and the missing-mappings listener on the
 * Forge bus, which uses three name tables to redirect old sphere_* entries.
 */
package com.teldavo.blacktech.content;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * 聚变反应堆部件（方块 / 物品 / 方块实体 / 菜单）与浊气流体的注册。
 *
 * <p>所有物品由 {@link #fillTab} 加入黑科技创造标签；旧存档中的 {@code sphere_*} 条目在缺失映射时
 * 重定向到这里的聚变部件。全部注册随 {@link #register(IEventBus)} 一并完成。
 */
public final class BlackTechFusion {
    /**
     * Holds only static registrations, so no instance is ever needed.
     */
    private BlackTechFusion() {
    }

    /**
     * All six registers share this namespace, and joinTheSphere asks for missing mappings under
     * the same string, so changing it in one place only would stop old worlds from being migrated.
     */
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<FluidType> FLUID_TYPES =
        DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<Fluid> FLUIDS =
        DeferredRegister.create(ForgeRegistries.FLUIDS, "teldavo_black_tech");
    /** 容器菜单类型（反应堆控制器界面）。 */
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    // ---- 聚变部件方块 ----

    private static BlockBehaviour.Properties reactor() {
        // Shared base properties for every reactor block; CONTROL and CORE chain further calls on
        // the result.
        return BlockBehaviour.Properties.m_284310_()
            .m_284180_(net.minecraft.world.level.material.MapColor.f_283906_)
            .m_60913_(5.0f, 12.0f).m_60918_(SoundType.f_56725_).m_60999_();
    }

    /**
     * Casing and emitter use the same FusionPartBlock class and differ only in the integer
     * argument, 2 here and 3 for the emitter.
     */
    public static final RegistryObject<Block> CASING =
        BLOCKS.register("fusion_casing", () -> new FusionPartBlock(reactor(), 2));
    /**
     * CASING.get() runs inside the supplier, so the block must already be registered when the item
     * registry fires; the same holds for every BlockItem below.
     */
    public static final RegistryObject<Item> CASING_ITEM =
        ITEMS.register("fusion_casing", () -> new BlockItem(CASING.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Block> EMITTER =
        BLOCKS.register("fusion_laser_emitter", () -> new FusionPartBlock(reactor(), 3));
    public static final RegistryObject<Item> EMITTER_ITEM =
        ITEMS.register("fusion_laser_emitter", () -> new BlockItem(EMITTER.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Block> PORT =
        BLOCKS.register("fusion_port", () -> new FusionPortBlock(reactor()));
    public static final RegistryObject<Item> PORT_ITEM =
        ITEMS.register("fusion_port", () -> new BlockItem(PORT.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<BlockEntityType<FusionPortBlockEntity>> PORT_TYPE =
        TYPES.register("fusion_port", () -> BlockEntityType.Builder.m_155273_(FusionPortBlockEntity::new, PORT.get()).m_58966_(null));

    /** 反应堆控制器方块的恒定亮度 */
    public static final int CONTROL_LIGHT = 6;
    /**
     * The state function ignores its argument, so every state of the controller gets the same
     * value.
     */
    public static final RegistryObject<Block> CONTROL =
        BLOCKS.register("reactor_control", () -> new ReactorControlBlock(reactor().m_60953_(s -> CONTROL_LIGHT)));
    public static final RegistryObject<Item> CONTROL_ITEM =
        ITEMS.register("reactor_control", () -> new BlockItem(CONTROL.get(), new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<BlockEntityType<ReactorControlBlockEntity>> CONTROL_TYPE =
        TYPES.register("reactor_control", () -> BlockEntityType.Builder.m_155273_(ReactorControlBlockEntity::new, CONTROL.get()).m_58966_(null));
    /**
     * IForgeMenuType.create lets ReactorControlMenu's constructor receive a buffer of extra data
     * on the client side.
     */
    public static final RegistryObject<MenuType<ReactorControlMenu>> CONTROL_MENU =
        MENUS.register("reactor_control", () -> IForgeMenuType.create(ReactorControlMenu::new));

    /**
     * Unlike the other parts, this function reads FusionCoreBlock.LIT from the state: a state with
     * LIT true gives 10, otherwise 0.
     */
    public static final RegistryObject<Block> CORE =
        BLOCKS.register("fusion_core", () -> new FusionCoreBlock(
            reactor().m_60955_().m_60953_(s -> s.m_61143_(FusionCoreBlock.LIT) ? 10 : 0)));
    /**
     * The only part item with RARE rarity; the others are UNCOMMON.
     */
    public static final RegistryObject<Item> CORE_ITEM =
        ITEMS.register("fusion_core", () -> new BlockItem(CORE.get(), new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<BlockEntityType<FusionCoreBlockEntity>> CORE_TYPE =
        TYPES.register("fusion_core", () -> BlockEntityType.Builder.m_155273_(FusionCoreBlockEntity::new, CORE.get()).m_58966_(null));

    // ---- 浊气流体 ----

    /** 浊气流体类型的密度（{@value}） */
    public static final int TURBID_QI_DENSITY = 10;
    /** 浊气流体与流体类型的注册名 */
    public static final String TURBID_QI_NAME = "turbid_qi";

    /**
     * A BlackTechOxygen.GasType that shares its registry name with the source fluid, with swimming
     * and drowning turned off.
     */
    public static final RegistryObject<FluidType> TURBID_QI_TYPE =
        FLUID_TYPES.register(TURBID_QI_NAME, () -> new BlackTechOxygen.GasType(TURBID_QI_NAME,
            FluidType.Properties.create()
                .descriptionId("fluid_type.teldavo_black_tech." + TURBID_QI_NAME)
                .density(TURBID_QI_DENSITY)
                .viscosity(100)
                .temperature(300)
                .canSwim(false)
                .canDrown(false)));

    /**
     * Both fluids build their properties from turbidQi(), which passes the RegistryObjects
     * themselves rather than their values, so each fluid can name the other before either exists.
     */
    public static final RegistryObject<FlowingFluid> TURBID_QI =
        FLUIDS.register(TURBID_QI_NAME, () -> new ForgeFlowingFluid.Source(turbidQi()));
    public static final RegistryObject<FlowingFluid> FLOWING_TURBID_QI =
        FLUIDS.register("flowing_" + TURBID_QI_NAME, () -> new ForgeFlowingFluid.Flowing(turbidQi()));

    private static ForgeFlowingFluid.Properties turbidQi() {
        // The argument order is type, source, flowing; swapping the last two would make the source
        // fluid treat the flowing one as its still form.
        return new ForgeFlowingFluid.Properties(TURBID_QI_TYPE, TURBID_QI, FLOWING_TURBID_QI);
    }

    /** 把本类注册的全部物品加入黑科技创造标签 */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, so any other tab returns at once and only
        // BlackTechBlocks.TAB receives these items.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // Walks every entry of ITEMS, so an item added to that register later appears in the tab
        // with no change here.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /** 注册全部 {@code BlackTechFusion} 条目，并挂上创造标签与缺失映射监听。 */
    public static void register(IEventBus modBus) {
        // Each register must be attached before the mod bus fires its registry events; entries of
        // a register attached later are never registered.
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechFusion::fillTab);
        // Missing mappings are posted on the Forge bus, not the mod bus, so this listener goes on
        // a different bus from fillTab.
        MinecraftForge.EVENT_BUS.addListener(BlackTechFusion::joinTheSphere);
    }

    // ---- 存档迁移：旧 sphere_* 条目重定向到聚变部件 ----
    static final Map<String, Supplier<Block>> SPHERE_BLOCKS = Map.of(
        "sphere_casing", CASING,
        "spiritual_containment_field", CASING,
        "sphere_laser", EMITTER,
        "sphere_output_port", PORT,
        "sphere_reactor_heart", CORE);

    /**
     * The tables are keyed by the old name alone, because joinTheSphere already filters by
     * namespace. Map.of rejects duplicate keys, so each old name appears once, while two old names
     * may point to one new entry, as both map to CASING_ITEM here.
     */
    static final Map<String, Supplier<Item>> SPHERE_ITEMS = Map.of(
        "sphere_casing", CASING_ITEM,
        "spiritual_containment_field", CASING_ITEM,
        "sphere_laser", EMITTER_ITEM,
        "sphere_output_port", PORT_ITEM,
        "sphere_reactor_heart", CORE_ITEM);

    /** 旧方块实体类型的重定向；spiritual_containment_field 的方块实体直接忽略 */
    static final Map<String, Supplier<BlockEntityType<?>>> SPHERE_TYPES = Map.of(
        "sphere_output_port", PORT_TYPE::get,
        "sphere_reactor_heart", CORE_TYPE::get);

    /**
     * Runs when a world holds entries of this namespace that the registries no longer contain;
     * each of the three passes looks up the old name and remaps the entry to the new object.
     */
    private static void joinTheSphere(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Block> m : event.getMappings(ForgeRegistries.Keys.BLOCKS, "teldavo_black_tech")) {
            // The lookup uses the string from m_135815_ of the missing key; a name that is not in
            // the table gives null, and its mapping is left to the default handling.
            Supplier<Block> now = SPHERE_BLOCKS.get(m.getKey().m_135815_());
            // get() is called at event time, when the replacement entries are already in their
            // registries.
            if (now != null) m.remap(now.get());
        }
        for (MissingMappingsEvent.Mapping<Item> m : event.getMappings(ForgeRegistries.Keys.ITEMS, "teldavo_black_tech")) {
            Supplier<Item> now = SPHERE_ITEMS.get(m.getKey().m_135815_());
            if (now != null) m.remap(now.get());
        }
        for (MissingMappingsEvent.Mapping<BlockEntityType<?>> m : event.getMappings(ForgeRegistries.Keys.BLOCK_ENTITY_TYPES, "teldavo_black_tech")) {
            String path = m.getKey().m_135815_();
            // SPHERE_TYPES holds method references such as PORT_TYPE::get, because under Java
            // generics a RegistryObject of a specific block entity type is not a
            // Supplier<BlockEntityType<?>>. Any name other than the listed ones and
            // spiritual_containment_field falls through with no action.
            Supplier<BlockEntityType<?>> now = SPHERE_TYPES.get(path);
            if (now != null) m.remap(now.get());
            else if (path.equals("spiritual_containment_field")) m.ignore();
        }
    }
}
