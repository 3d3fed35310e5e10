/*
 * Declares the machine block entity types, one field per type and eighteen in all, on a single
 * deferred register in the teldavo_black_tech namespace. Each type's supplier fetches from
 * BlackTechBlocks the blocks that type may sit in. Twelve types list five tier blocks, the
 * teleporter type lists two blocks, and five types list a single block. The suppliers only run
 * when the registry event fires, so the types can refer to blocks held in another class. register
 * must bind the register to the mod event bus for any of these types to exist.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the block entity types for every machine.
 *
 * <p>One entity type can serve several blocks — each graded machine, battery, energy cube
 * and relay is a single type spanning its five tiers.
 */
public final class BlackTechMachines {
    private BlackTechMachines() {}

    /**
     * Shares its namespace with BlackTechHalls.TYPES but is a separate register, so no type name
     * here may repeat sliding_door.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /**
     * The machine tiers are the unprefixed block (UNWINDER) followed by MID, HIGH, SUPREME and
     * IMMORTAL. A new tier block must be added to this array, or the type will not list it as a
     * valid block.
     */
    public static final RegistryObject<BlockEntityType<UnwinderBlockEntity>> UNWINDER =
            TYPES.register("unwinder", () -> BlockEntityType.Builder
                    .m_155273_(UnwinderBlockEntity::new, new Block[]{
                            BlackTechBlocks.UNWINDER.get(),
                            BlackTechBlocks.MID_UNWINDER.get(),
                            BlackTechBlocks.HIGH_UNWINDER.get(),
                            BlackTechBlocks.SUPREME_UNWINDER.get(),
                            BlackTechBlocks.IMMORTAL_UNWINDER.get()})
                    .m_58966_(null));

    /**
     * Distinct from HEAVENLY_CONDENSER, which has its own single-block type further down.
     */
    public static final RegistryObject<BlockEntityType<CondenserBlockEntity>> CONDENSER =
            TYPES.register("condenser", () -> BlockEntityType.Builder
                    .m_155273_(CondenserBlockEntity::new, new Block[]{
                            BlackTechBlocks.CONDENSER.get(),
                            BlackTechBlocks.MID_CONDENSER.get(),
                            BlackTechBlocks.HIGH_CONDENSER.get(),
                            BlackTechBlocks.SUPREME_CONDENSER.get(),
                            BlackTechBlocks.IMMORTAL_CONDENSER.get()})
                    .m_58966_(null));

    /**
     * Five tiers in the same unprefixed-then-MID-to-IMMORTAL order; the void gatherer below is a
     * separate type with no tiers.
     */
    public static final RegistryObject<BlockEntityType<SunGathererBlockEntity>> SUN_GATHERER =
            TYPES.register("sun_gatherer", () -> BlockEntityType.Builder
                    .m_155273_(SunGathererBlockEntity::new, new Block[]{
                            BlackTechBlocks.SUN_GATHERER.get(),
                            BlackTechBlocks.MID_SUN_GATHERER.get(),
                            BlackTechBlocks.HIGH_SUN_GATHERER.get(),
                            BlackTechBlocks.SUPREME_SUN_GATHERER.get(),
                            BlackTechBlocks.IMMORTAL_SUN_GATHERER.get()})
                    .m_58966_(null));

    /**
     * Only one block, so unlike the sun gatherer there is no tier list to keep in step.
     */
    public static final RegistryObject<BlockEntityType<VoidGathererBlockEntity>> VOID_GATHERER =
            TYPES.register("void_gatherer", () -> BlockEntityType.Builder
                    .m_155273_(VoidGathererBlockEntity::new, new Block[]{BlackTechBlocks.VOID_GATHERER.get()})
                    .m_58966_(null));

    /**
     * Standard five-tier list; renaming a tier field in BlackTechBlocks means changing the
     * matching name here as well.
     */
    public static final RegistryObject<BlockEntityType<SpiritGrinderBlockEntity>> SPIRIT_GRINDER =
            TYPES.register("spirit_grinder", () -> BlockEntityType.Builder
                    .m_155273_(SpiritGrinderBlockEntity::new, new Block[]{
                            BlackTechBlocks.SPIRIT_GRINDER.get(),
                            BlackTechBlocks.MID_SPIRIT_GRINDER.get(),
                            BlackTechBlocks.HIGH_SPIRIT_GRINDER.get(),
                            BlackTechBlocks.SUPREME_SPIRIT_GRINDER.get(),
                            BlackTechBlocks.IMMORTAL_SPIRIT_GRINDER.get()})
                    .m_58966_(null));

    /**
     * Same five-tier pattern as the grinder; each .get() runs only when this supplier is called,
     * after the blocks are registered.
     */
    public static final RegistryObject<BlockEntityType<SpiritStoneGeneratorBlockEntity>> SPIRIT_STONE_GENERATOR =
            TYPES.register("spirit_stone_generator", () -> BlockEntityType.Builder
                    .m_155273_(SpiritStoneGeneratorBlockEntity::new, new Block[]{
                            BlackTechBlocks.SPIRIT_STONE_GENERATOR.get(),
                            BlackTechBlocks.MID_SPIRIT_STONE_GENERATOR.get(),
                            BlackTechBlocks.HIGH_SPIRIT_STONE_GENERATOR.get(),
                            BlackTechBlocks.SUPREME_SPIRIT_STONE_GENERATOR.get(),
                            BlackTechBlocks.IMMORTAL_SPIRIT_STONE_GENERATOR.get()})
                    .m_58966_(null));

    /** One entity type for every Qi Battery tier. */
    public static final RegistryObject<BlockEntityType<QiBatteryBlockEntity>> QI_BATTERY =
            TYPES.register("qi_battery", () -> BlockEntityType.Builder
                    .m_155273_(QiBatteryBlockEntity::new, new Block[]{
                            BlackTechBlocks.LOW_QI_BATTERY.get(),
                            BlackTechBlocks.MID_QI_BATTERY.get(),
                            BlackTechBlocks.HIGH_QI_BATTERY.get(),
                            BlackTechBlocks.SUPREME_QI_BATTERY.get(),
                            BlackTechBlocks.IMMORTAL_QI_BATTERY.get()})
                    .m_58966_(null));

    /**
     * Like the battery type above, the lowest tier carries an explicit LOW_ prefix, unlike the
     * unprefixed lowest tier of the machine types.
     */
    public static final RegistryObject<BlockEntityType<EnergyCubeBlockEntity>> ENERGY_CUBE =
            TYPES.register("energy_cube", () -> BlockEntityType.Builder
                    .m_155273_(EnergyCubeBlockEntity::new, new Block[]{
                            BlackTechBlocks.LOW_ENERGY_CUBE.get(),
                            BlackTechBlocks.MID_ENERGY_CUBE.get(),
                            BlackTechBlocks.HIGH_ENERGY_CUBE.get(),
                            BlackTechBlocks.SUPREME_ENERGY_CUBE.get(),
                            BlackTechBlocks.IMMORTAL_ENERGY_CUBE.get()})
                    .m_58966_(null));

    /** One entity type for every energy relay tier. */
    public static final RegistryObject<BlockEntityType<EnergyRelayBlockEntity>> ENERGY_RELAY =
            TYPES.register("energy_relay", () -> BlockEntityType.Builder
                    .m_155273_(EnergyRelayBlockEntity::new, new Block[]{
                            BlackTechBlocks.LOW_ENERGY_RELAY.get(),
                            BlackTechBlocks.MID_ENERGY_RELAY.get(),
                            BlackTechBlocks.HIGH_ENERGY_RELAY.get(),
                            BlackTechBlocks.SUPREME_ENERGY_RELAY.get(),
                            BlackTechBlocks.IMMORTAL_ENERGY_RELAY.get()})
                    .m_58966_(null));

    /**
     * Each listed block is fetched with .get() inside the supplier; doing it at class load instead
     * would fail, because the blocks are not yet created then.
     */
    public static final RegistryObject<BlockEntityType<ElectricSpiritFurnaceBlockEntity>> ELECTRIC_SPIRIT_FURNACE =
            TYPES.register("electric_spirit_furnace", () -> BlockEntityType.Builder
                    .m_155273_(ElectricSpiritFurnaceBlockEntity::new, new Block[]{
                            BlackTechBlocks.ELECTRIC_SPIRIT_FURNACE.get(),
                            BlackTechBlocks.MID_ELECTRIC_SPIRIT_FURNACE.get(),
                            BlackTechBlocks.HIGH_ELECTRIC_SPIRIT_FURNACE.get(),
                            BlackTechBlocks.SUPREME_ELECTRIC_SPIRIT_FURNACE.get(),
                            BlackTechBlocks.IMMORTAL_ELECTRIC_SPIRIT_FURNACE.get()})
                    .m_58966_(null));

    /**
     * Built exactly like the other tiered types; only the constructor reference and the five block
     * fields change from one field to the next.
     */
    public static final RegistryObject<BlockEntityType<QiBoilerBlockEntity>> QI_BOILER =
            TYPES.register("qi_boiler", () -> BlockEntityType.Builder
                    .m_155273_(QiBoilerBlockEntity::new, new Block[]{
                            BlackTechBlocks.QI_BOILER.get(),
                            BlackTechBlocks.MID_QI_BOILER.get(),
                            BlackTechBlocks.HIGH_QI_BOILER.get(),
                            BlackTechBlocks.SUPREME_QI_BOILER.get(),
                            BlackTechBlocks.IMMORTAL_QI_BOILER.get()})
                    .m_58966_(null));

    /**
     * Five tiers again, so every tier of the engine gets its own SpiritVeinEngineBlockEntity of
     * this one type.
     */
    public static final RegistryObject<BlockEntityType<SpiritVeinEngineBlockEntity>> SPIRIT_VEIN_ENGINE =
            TYPES.register("spirit_vein_engine", () -> BlockEntityType.Builder
                    .m_155273_(SpiritVeinEngineBlockEntity::new, new Block[]{
                            BlackTechBlocks.SPIRIT_VEIN_ENGINE.get(),
                            BlackTechBlocks.MID_SPIRIT_VEIN_ENGINE.get(),
                            BlackTechBlocks.HIGH_SPIRIT_VEIN_ENGINE.get(),
                            BlackTechBlocks.SUPREME_SPIRIT_VEIN_ENGINE.get(),
                            BlackTechBlocks.IMMORTAL_SPIRIT_VEIN_ENGINE.get()})
                    .m_58966_(null));

    /**
     * A single block, kept apart from the tiered CONDENSER type above, with its own entity class.
     */
    public static final RegistryObject<BlockEntityType<HeavenlyCondenserBlockEntity>> HEAVENLY_CONDENSER =
            TYPES.register("heavenly_condenser", () -> BlockEntityType.Builder
                    .m_155273_(HeavenlyCondenserBlockEntity::new,
                            new Block[]{BlackTechBlocks.HEAVENLY_CONDENSER.get()})
                    .m_58966_(null));

    /**
     * The only type shared by two different kinds of block: both the teleporter and the anchor get
     * a HeavenlyTeleporterBlockEntity.
     */
    public static final RegistryObject<BlockEntityType<HeavenlyTeleporterBlockEntity>> HEAVENLY_TELEPORTER =
            TYPES.register("heavenly_teleporter", () -> BlockEntityType.Builder
                    .m_155273_(HeavenlyTeleporterBlockEntity::new, new Block[]{
                            BlackTechBlocks.HEAVENLY_TELEPORTER.get(),
                            BlackTechBlocks.HEAVENLY_ANCHOR.get()})
                    .m_58966_(null));

    /**
     * A single block with no tiers.
     */
    public static final RegistryObject<BlockEntityType<StarForgeBlockEntity>> STAR_FORGE =
            TYPES.register("star_forge", () -> BlockEntityType.Builder
                    .m_155273_(StarForgeBlockEntity::new, new Block[]{BlackTechBlocks.STAR_FORGE.get()})
                    .m_58966_(null));

    /**
     * A single block with no tiers, like the star forge above.
     */
    public static final RegistryObject<BlockEntityType<CelestialFocusBlockEntity>> CELESTIAL_FOCUS =
            TYPES.register("celestial_focus", () -> BlockEntityType.Builder
                    .m_155273_(CelestialFocusBlockEntity::new, new Block[]{BlackTechBlocks.CELESTIAL_FOCUS.get()})
                    .m_58966_(null));

    /**
     * Unlike ENERGY_RELAY, the Qi relay has one block and no tiers.
     */
    public static final RegistryObject<BlockEntityType<QiRelayBlockEntity>> QI_RELAY =
            TYPES.register("qi_relay", () -> BlockEntityType.Builder
                    .m_155273_(QiRelayBlockEntity::new, new Block[]{BlackTechBlocks.QI_RELAY.get()})
                    .m_58966_(null));

    /** One entity type for every battlesuit bay tier. */
    public static final RegistryObject<BlockEntityType<BattlesuitBayBlockEntity>> BATTLESUIT_BAY =
            TYPES.register("battlesuit_bay", () -> BlockEntityType.Builder
                    .m_155273_(BattlesuitBayBlockEntity::new, new Block[]{
                            BlackTechBlocks.BATTLESUIT_BAY.get(),
                            BlackTechBlocks.MID_BATTLESUIT_BAY.get(),
                            BlackTechBlocks.HIGH_BATTLESUIT_BAY.get(),
                            BlackTechBlocks.SUPREME_BATTLESUIT_BAY.get(),
                            BlackTechBlocks.IMMORTAL_BATTLESUIT_BAY.get()})
                    .m_58966_(null));

    /**
     * Call once with the mod event bus; without it none of the eighteen types are registered, and
     * RegistryObject.get() on these fields fails.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
