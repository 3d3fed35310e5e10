/*
 * Declares each sensing device as a run of deferred registrations: a block made from the shared
 * sensor properties, a BlockItem that places it, and a block-entity type bound to that one block.
 * Beside these sit handheld items with no block and an entity type for the tracker dart. Field
 * initializers run in textual order at class load, so every entry is queued before
 * register(modBus) attaches the four registers. The suppliers run later, as Forge fills each
 * registry, which lets item and type suppliers call their block's get(). The tripwire and logic
 * computer add a per-state light function that yields 10 while POWERED or RUNNING is set and 0
 * otherwise.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the sensing devices and their parts: the qi density meter and
 * gauge, the head-count sensor, the laser tripwire, the tracker dart and its
 * receiver, the geophone, the depth sounder, the ground radar, the gas
 * analyzer, the sun sensor, the logic computer with its chip and wafer, and
 * the solar panel.
 */
public final class BlackTechSensors {

    private BlackTechSensors() {}

    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "teldavo_black_tech");

    // Tracker dart hitbox size, tracking range and update interval.
    private static final float DART_SIZE = 0.25F;
    private static final int DART_TRACKING = 4;
    private static final int DART_UPDATES = 10;

    /**
     * Builds a fresh properties object per call, so the extra settings that the tripwire, logic
     * computer and solar panel chain onto it stay on that one block.
     */
    private static BlockBehaviour.Properties sensor() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60913_(3.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60999_();
    }

    // ---- qi density meter: handheld ----------------------------------------

    public static final RegistryObject<Item> QI_METER = ITEMS.register("qi_density_meter",
            () -> new QiDensityMeterItem(new Item.Properties().m_41487_(1)
                    .m_41497_(Rarity.UNCOMMON)));

    // ---- qi density gauge: placed ------------------------------------------

    public static final RegistryObject<Block> QI_GAUGE =
            BLOCKS.register("qi_density_gauge", () -> new QiDensityGaugeBlock(sensor()));

    /**
     * Shares its id with the gauge block, which is allowed because blocks and items are separate
     * registries. The supplier calls QI_GAUGE.get(), which works because blocks are registered
     * before items.
     */
    public static final RegistryObject<Item> QI_GAUGE_ITEM = ITEMS.register("qi_density_gauge",
            () -> new BlockItem(QI_GAUGE.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * Bound only to the gauge block; every placed device below repeats this block, item and type
     * pattern with its own classes and id.
     */
    public static final RegistryObject<BlockEntityType<QiDensityGaugeBlockEntity>> QI_GAUGE_TYPE =
            TYPES.register("qi_density_gauge",
                    () -> BlockEntityType.Builder.m_155273_(
                            QiDensityGaugeBlockEntity::new, QI_GAUGE.get()).m_58966_(null));

    // ---- head-count sensor -------------------------------------------------

    public static final RegistryObject<Block> HEAD_COUNT =
            BLOCKS.register("head_count_sensor", () -> new HeadCountSensorBlock(sensor()));

    public static final RegistryObject<Item> HEAD_COUNT_ITEM = ITEMS.register("head_count_sensor",
            () -> new BlockItem(HEAD_COUNT.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<BlockEntityType<HeadCountSensorBlockEntity>> HEAD_COUNT_TYPE =
            TYPES.register("head_count_sensor",
                    () -> BlockEntityType.Builder.m_155273_(
                            HeadCountSensorBlockEntity::new, HEAD_COUNT.get()).m_58966_(null));

    // ---- laser tripwire: glows while powered -------------------------------

    public static final RegistryObject<Block> TRIPWIRE =
            BLOCKS.register("laser_tripwire", () -> new LaserTripwireBlock(sensor().m_60955_()
                    .m_60953_(s -> s.m_61143_(LaserTripwireBlock.POWERED) ? 10 : 0)));

    public static final RegistryObject<Item> TRIPWIRE_ITEM = ITEMS.register("laser_tripwire",
            () -> new BlockItem(TRIPWIRE.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<BlockEntityType<LaserTripwireBlockEntity>> TRIPWIRE_TYPE =
            TYPES.register("laser_tripwire",
                    () -> BlockEntityType.Builder.m_155273_(
                            LaserTripwireBlockEntity::new, TRIPWIRE.get()).m_58966_(null));

    // ---- beast tracking: tracker dart and receiver -------------------------

    public static final RegistryObject<Item> TRACKER_DART = ITEMS.register("tracker_dart",
            () -> new TrackerDartItem(new Item.Properties().m_41487_(16)
                    .m_41497_(Rarity.UNCOMMON)));

    /**
     * DART_SIZE is passed twice, giving equal width and height. The string passed last repeats
     * this entry's namespaced id.
     */
    public static final RegistryObject<EntityType<TrackerDart>> DART_TYPE = ENTITIES.register(
            "tracker_dart",
            () -> EntityType.Builder.<TrackerDart>m_20704_(TrackerDart::new, MobCategory.MISC)
                    .m_20699_(DART_SIZE, DART_SIZE).m_20702_(DART_TRACKING).m_20717_(DART_UPDATES)
                    .m_20712_("teldavo_black_tech:tracker_dart"));

    public static final RegistryObject<Block> RECEIVER =
            BLOCKS.register("tracker_receiver", () -> new TrackerReceiverBlock(sensor()));

    public static final RegistryObject<Item> RECEIVER_ITEM = ITEMS.register("tracker_receiver",
            () -> new BlockItem(RECEIVER.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<BlockEntityType<TrackerReceiverBlockEntity>> RECEIVER_TYPE =
            TYPES.register("tracker_receiver",
                    () -> BlockEntityType.Builder.m_155273_(
                            TrackerReceiverBlockEntity::new, RECEIVER.get()).m_58966_(null));

    // ---- geophone ------------------------------------------------------------

    public static final RegistryObject<Block> GEOPHONE =
            BLOCKS.register("geophone", () -> new GeophoneBlock(sensor()));

    /**
     * GeophoneBlockEntity also supplies the digging listener that register adds to the game bus.
     */
    public static final RegistryObject<Item> GEOPHONE_ITEM = ITEMS.register("geophone",
            () -> new BlockItem(GEOPHONE.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<BlockEntityType<GeophoneBlockEntity>> GEOPHONE_TYPE =
            TYPES.register("geophone",
                    () -> BlockEntityType.Builder.m_155273_(
                            GeophoneBlockEntity::new, GEOPHONE.get()).m_58966_(null));

    // ---- depth sounder -------------------------------------------------------

    public static final RegistryObject<Block> SOUNDER =
            BLOCKS.register("depth_sounder", () -> new DepthSounderBlock(sensor()));

    public static final RegistryObject<Item> SOUNDER_ITEM = ITEMS.register("depth_sounder",
            () -> new BlockItem(SOUNDER.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<BlockEntityType<DepthSounderBlockEntity>> SOUNDER_TYPE =
            TYPES.register("depth_sounder",
                    () -> BlockEntityType.Builder.m_155273_(
                            DepthSounderBlockEntity::new, SOUNDER.get()).m_58966_(null));

    // ---- ground radar --------------------------------------------------------

    public static final RegistryObject<Item> GROUND_RADAR = ITEMS.register("ground_radar",
            () -> new GroundRadarItem(new Item.Properties().m_41487_(1)
                    .m_41497_(Rarity.UNCOMMON)));

    // ---- gas analyzer: handheld ----------------------------------------------

    public static final RegistryObject<Item> GAS_ANALYZER = ITEMS.register("gas_analyzer",
            () -> new GasAnalyzerItem(new Item.Properties().m_41487_(1)
                    .m_41497_(Rarity.UNCOMMON)));

    // ---- sun sensor ----------------------------------------------------------

    public static final RegistryObject<Block> SUN_SENSOR =
            BLOCKS.register("sun_sensor", () -> new SunSensorBlock(sensor()));

    public static final RegistryObject<Item> SUN_SENSOR_ITEM = ITEMS.register("sun_sensor",
            () -> new BlockItem(SUN_SENSOR.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<BlockEntityType<SunSensorBlockEntity>> SUN_SENSOR_TYPE =
            TYPES.register("sun_sensor",
                    () -> BlockEntityType.Builder.m_155273_(
                            SunSensorBlockEntity::new, SUN_SENSOR.get()).m_58966_(null));

    // ---- silicon wafer + logic chip ------------------------------------------

    public static final RegistryObject<Item> SILICON_WAFER = ITEMS.register("silicon_wafer",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * Unlike the wafer above, which is a plain Item, the chip uses its own LogicChipItem class.
     */
    public static final RegistryObject<Item> LOGIC_CHIP = ITEMS.register("logic_chip",
            () -> new LogicChipItem(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    // ---- logic computer: glows while running ---------------------------------

    public static final RegistryObject<Block> LOGIC_COMPUTER =
            BLOCKS.register("logic_computer", () -> new LogicComputerBlock(sensor()
                    .m_60953_(s -> s.m_61143_(LogicComputerBlock.RUNNING) ? 10 : 0)));

    public static final RegistryObject<Item> LOGIC_COMPUTER_ITEM = ITEMS.register("logic_computer",
            () -> new BlockItem(LOGIC_COMPUTER.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<BlockEntityType<LogicComputerBlockEntity>> LOGIC_COMPUTER_TYPE =
            TYPES.register("logic_computer",
                    () -> BlockEntityType.Builder.m_155273_(
                            LogicComputerBlockEntity::new, LOGIC_COMPUTER.get()).m_58966_(null));

    // ---- solar panel ---------------------------------------------------------

    public static final RegistryObject<Block> SOLAR_PANEL =
            BLOCKS.register("solar_panel", () -> new SolarPanelBlock(sensor().m_60955_()));

    public static final RegistryObject<Item> SOLAR_PANEL_ITEM = ITEMS.register("solar_panel",
            () -> new BlockItem(SOLAR_PANEL.get(),
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<BlockEntityType<SolarPanelBlockEntity>> SOLAR_PANEL_TYPE =
            TYPES.register("solar_panel",
                    () -> BlockEntityType.Builder.m_155273_(
                            SolarPanelBlockEntity::new, SOLAR_PANEL.get()).m_58966_(null));

    /** Adds every sensor item to the mod's creative tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab; only the mod's own tab receives these items.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // Walks every entry of this class's ITEMS, block items included, so an item newly
        // registered here reaches the tab without any change to this method.
        for (RegistryObject<Item> item : ITEMS.getEntries()) event.accept(item);
    }

    /**
     * Call with the mod event bus. The tab listener belongs there, while the beast and geophone
     * listeners go on the game bus, MinecraftForge.EVENT_BUS.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(BlackTechSensors::fillTab);
        // Tracked-beast bookkeeping on the game bus.
        MinecraftForge.EVENT_BUS
                .addListener(TrackedBeasts::onRefreshTrackedBeasts);
        // LOWEST priority makes onTrackedBeastFalls run after listeners of higher priority on the
        // same event, whereas the refresh listener above keeps the default priority.
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                TrackedBeasts::onTrackedBeastFalls);
        // Digging is reported to the geophones near it.
        MinecraftForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                GeophoneBlockEntity::onGeophonesHearDigging);
    }
}
