/*
 * Declares the mod's oxygen content through Forge deferred registers: gas and liquid fluid types,
 * their source and flowing fluids, fluid tags, and, for every Machine constant, one block and
 * block item per grade plus a shared block entity type and menu. Field initializers and the static
 * block only queue suppliers, and nothing is built until register attaches the registers to the
 * mod bus and Forge fires its registry events. That is why suppliers may read fields declared
 * further down. EnumMaps filled at class load back the lookups in Machine, and fillTab lists the
 * machine items and extras in the shared creative tab.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Oxygen slice registry for fluids, blocks, block entities, items, and menus. */
public final class BlackTechOxygen {
    private BlackTechOxygen() {
    }

    /**
     * Every register here uses the same mod namespace; a name may repeat across registries, as
     * "oxygen" does for both a fluid type and a fluid, but not within one.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister.create(
            ForgeRegistries.Keys.FLUID_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(
            ForgeRegistries.FLUIDS, "teldavo_black_tech");

    /** A fluid type whose still and flowing textures are the mod's "block/<name>" texture. */
    static final class GasType extends FluidType {
        private final String name;
        /**
         * Written by picture on first use; volatile makes a value written by one thread visible to
         * the others.
         */
        private volatile ResourceLocation texture;

        GasType(String name, Properties properties) {
            super(properties);
            this.name = name;
        }

        @Override
        public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
            consumer.accept(new IClientFluidTypeExtensions() {
                @Override
                public ResourceLocation getStillTexture() {
                    return picture();
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return picture();
                }
            });
        }

        private ResourceLocation picture() {
            // Built lazily once and cached.
            ResourceLocation found = texture;
            if (found == null) {
                // For the type named "nitrogen" this yields teldavo_black_tech:block/nitrogen.
                found = new ResourceLocation("teldavo_black_tech",
                        "block/" + name);
                texture = found;
            }
            return found;
        }
    }
    /**
     * Reads fields declared further down, which works because it is only called from fluid
     * suppliers that run after class initialization has finished.
     */
    private static ForgeFlowingFluid.Properties liquidOxygen() {
        return new ForgeFlowingFluid.Properties(LIQUID_OXYGEN_TYPE, LIQUID_OXYGEN, FLOWING_LIQUID_OXYGEN);
    }

    /**
     * Each constant pairs the id used for its block entity type, its menu and, through blockName,
     * its per-grade block names with the constructor of its block entity.
     */
    public enum Machine {
        TANK("oxygen_tank", OxygenTankBlockEntity::new),
        SPLITTER("water_splitter", WaterSplitterBlockEntity::new),
        ENGINE("hydrogen_engine", HydrogenEngineBlockEntity::new),
        VENT("oxygen_vent", OxygenVentBlockEntity::new),
        DETECTOR("oxygen_detector", OxygenDetectorBlockEntity::new),
        GATHERER("oxygen_gatherer", OxygenGathererBlockEntity::new),
        REFINER("oxygen_refiner", OxygenRefinerBlockEntity::new),
        DEATOMIZER("deatomizer", DeatomizerBlockEntity::new),
        REATOMIZER("reatomizer", ReatomizerBlockEntity::new),
        LIQUEFIER("oxygen_liquefier", OxygenLiquefierBlockEntity::new),
        HEATER("room_heater", RoomHeaterBlockEntity::new),
        COOLER("room_cooler", RoomCoolerBlockEntity::new),
        PURIFIER("water_purifier", WaterPurifierBlockEntity::new),
        MIXER("gas_mixer", GasMixerBlockEntity::new),
        RADIATOR("radiator", RadiatorBlockEntity::new),
        EXCHANGER("heat_exchanger", HeatExchangerBlockEntity::new),
        PUMP("gas_pump", GasPumpBlockEntity::new),
        LITHOGRAPHY("lithography_machine", LithographyMachineBlockEntity::new),
        CRYO("cryogenic_liquefier", CryogenicLiquefierBlockEntity::new),
        VAPORIZER("vaporizer", VaporizerBlockEntity::new),
        CRUCIBLE("crucible", CrucibleBlockEntity::new),
        COLUMN("rare_gas_column", RareGasColumnBlockEntity::new);

        public final String id;
        /**
         * Passed both to every grade's block and to the block entity type builder, so all grades
         * of a machine create the same kind of block entity.
         */
        final BiFunction<BlockPos, BlockState, MachineBlockEntity> maker;
        Machine(String id, BiFunction<BlockPos, BlockState, MachineBlockEntity> maker) {
            this.id = id;
            this.maker = maker;
        }
        /** The registered block of this machine at the given grade, clamped to the known grades. */
        public Block block(int grade) {
            // Reads the map filled by the static block, and get() only returns a block once Forge
            // has run the blocks registry.
            return MACHINE_BLOCKS.get(this).get(MachineGrades.Rules.clamp(grade,
                    MachineGrades.count())).get();
        }

        /**
         * Like block, both lookups are usable only after the matching registry event has filled
         * the RegistryObject.
         */
        public BlockEntityType<?> type() { return MACHINE_TYPES.get(this).get(); }
        public MenuType<OxygenMenu> menu() { return MACHINE_MENUS.get(this).get(); }
    }

    /**
     * Every gas type goes through gasType with a density of -10, except hydrogen, which gets -100.
     */
    public static final RegistryObject<FluidType> OXYGEN_TYPE = gasType("oxygen", -10);
    public static final RegistryObject<FluidType> HYDROGEN_TYPE = gasType("hydrogen", -100);
    /**
     * The code 1 has no case of its own in gas, so oxygen's properties come from the default
     * branch.
     */
    public static final RegistryObject<FlowingFluid> OXYGEN = FLUIDS.register("oxygen",
            () -> new ForgeFlowingFluid.Source(gas(1)));
    public static final RegistryObject<FlowingFluid> FLOWING_OXYGEN = FLUIDS.register("flowing_oxygen",
            () -> new ForgeFlowingFluid.Flowing(gas(1)));
    public static final RegistryObject<FlowingFluid> HYDROGEN = FLUIDS.register("hydrogen",
            () -> new ForgeFlowingFluid.Source(gas(2)));
    public static final RegistryObject<FlowingFluid> FLOWING_HYDROGEN = FLUIDS.register("flowing_hydrogen",
            () -> new ForgeFlowingFluid.Flowing(gas(2)));
    public static final RegistryObject<FluidType> RAW_AIR_TYPE = gasType("raw_air", -10);
    public static final RegistryObject<FluidType> NITROGEN_TYPE = gasType("nitrogen", -10);
    public static final RegistryObject<FluidType> ARGON_TYPE = gasType("argon", -10);
    public static final RegistryObject<FluidType> CARBON_DIOXIDE_TYPE = gasType("carbon_dioxide", -10);

    public static final RegistryObject<FlowingFluid> RAW_AIR = FLUIDS.register("raw_air",
            () -> new ForgeFlowingFluid.Source(gas(3)));
    public static final RegistryObject<FlowingFluid> FLOWING_RAW_AIR = FLUIDS.register("flowing_raw_air",
            () -> new ForgeFlowingFluid.Flowing(gas(3)));
    public static final RegistryObject<FlowingFluid> NITROGEN = FLUIDS.register("nitrogen",
            () -> new ForgeFlowingFluid.Source(gas(4)));
    public static final RegistryObject<FlowingFluid> FLOWING_NITROGEN = FLUIDS.register("flowing_nitrogen",
            () -> new ForgeFlowingFluid.Flowing(gas(4)));
    public static final RegistryObject<FlowingFluid> ARGON = FLUIDS.register("argon",
            () -> new ForgeFlowingFluid.Source(gas(5)));
    public static final RegistryObject<FlowingFluid> FLOWING_ARGON = FLUIDS.register("flowing_argon",
            () -> new ForgeFlowingFluid.Flowing(gas(5)));
    public static final RegistryObject<FlowingFluid> CARBON_DIOXIDE = FLUIDS.register("carbon_dioxide",
            () -> new ForgeFlowingFluid.Source(gas(6)));
    public static final RegistryObject<FlowingFluid> FLOWING_CARBON_DIOXIDE = FLUIDS.register("flowing_carbon_dioxide",
            () -> new ForgeFlowingFluid.Flowing(gas(6)));
    /**
     * Built directly rather than through gasType, so it gets its own density 1141, viscosity 200
     * and temperature 90; as a GasType it still uses the texture block/liquid_oxygen.
     */
    public static final RegistryObject<FluidType> LIQUID_OXYGEN_TYPE = FLUID_TYPES.register("liquid_oxygen",
            () -> new GasType("liquid_oxygen", FluidType.Properties.create()
                    .descriptionId("fluid_type.teldavo_black_tech.liquid_oxygen")
                    .density(1141).viscosity(200).temperature(90).canSwim(false).canDrown(false)));
    /**
     * Source and flowing variants both get properties naming the same type, source and flowing
     * objects, which is how each one can find the other.
     */
    public static final RegistryObject<FlowingFluid> LIQUID_OXYGEN = FLUIDS.register("liquid_oxygen",
            () -> new ForgeFlowingFluid.Source(liquidOxygen()));
    public static final RegistryObject<FlowingFluid> FLOWING_LIQUID_OXYGEN = FLUIDS.register("flowing_liquid_oxygen",
            () -> new ForgeFlowingFluid.Flowing(liquidOxygen()));
    /**
     * Only a key in the "forge" namespace is created here; which fluids belong to the tag is
     * decided by tag data, not by this code.
     */
    public static final TagKey<Fluid> LIQUID_OXYGEN_TAG = FluidTags.create(
            new ResourceLocation("forge", "liquid_oxygen"));
    public static final RegistryObject<FluidType> WATER_VAPOUR_TYPE = gasType("water_vapour", -10);

    private static ForgeFlowingFluid.Properties waterVapour() {
        return new ForgeFlowingFluid.Properties(WATER_VAPOUR_TYPE, WATER_VAPOUR, FLOWING_WATER_VAPOUR);
    }
    public static final RegistryObject<FlowingFluid> WATER_VAPOUR = FLUIDS.register("water_vapour",
            () -> new ForgeFlowingFluid.Source(waterVapour()));
    public static final RegistryObject<FlowingFluid> FLOWING_WATER_VAPOUR = FLUIDS.register("flowing_water_vapour",
            () -> new ForgeFlowingFluid.Flowing(waterVapour()));
    public static final TagKey<Fluid> WATER_VAPOUR_TAG = FluidTags.create(
            new ResourceLocation("forge", "water_vapour"));
    public static final TagKey<Fluid> OXYGEN_TAG = FluidTags.create(new ResourceLocation("forge", "oxygen"));
    public static final TagKey<Fluid> HYDROGEN_TAG = FluidTags.create(new ResourceLocation("forge", "hydrogen"));
    public static final TagKey<Fluid> RAW_AIR_TAG = FluidTags.create(new ResourceLocation("forge", "raw_air"));
    public static final TagKey<Fluid> NITROGEN_TAG = FluidTags.create(new ResourceLocation("forge", "nitrogen"));
    public static final TagKey<Fluid> ARGON_TAG = FluidTags.create(new ResourceLocation("forge", "argon"));
    public static final TagKey<Fluid> CARBON_DIOXIDE_TAG = FluidTags.create(
            new ResourceLocation("forge", "carbon_dioxide"));

    /**
     * Every gas registered here shares viscosity 100, temperature 300 and no swimming or drowning;
     * only the name, which also forms the description id and texture path, and the density differ.
     */
    private static RegistryObject<FluidType> gasType(String name, int density) {
        return FLUID_TYPES.register(name, () -> new GasType(name, FluidType.Properties.create()
                .descriptionId("fluid_type.teldavo_black_tech." + name)
                .density(density).viscosity(100).temperature(300).canSwim(false).canDrown(false)));
    }
    /**
     * Maps a numeric code to the property set of one gas, so each Source/Flowing pair above shares
     * one type. For example, gas(4) returns nitrogen's type, source and flowing objects. Codes 1
     * and any value without a case fall through to oxygen.
     */
    private static ForgeFlowingFluid.Properties gas(int gas) {
        return switch (gas) {
            case 2 -> new ForgeFlowingFluid.Properties(HYDROGEN_TYPE, HYDROGEN, FLOWING_HYDROGEN);
            case 3 -> new ForgeFlowingFluid.Properties(RAW_AIR_TYPE, RAW_AIR, FLOWING_RAW_AIR);
            case 4 -> new ForgeFlowingFluid.Properties(NITROGEN_TYPE, NITROGEN, FLOWING_NITROGEN);
            case 5 -> new ForgeFlowingFluid.Properties(ARGON_TYPE, ARGON, FLOWING_ARGON);
            case 6 -> new ForgeFlowingFluid.Properties(CARBON_DIOXIDE_TYPE, CARBON_DIOXIDE, FLOWING_CARBON_DIOXIDE);
            default -> new ForgeFlowingFluid.Properties(OXYGEN_TYPE, OXYGEN, FLOWING_OXYGEN);
        };
    }
    /** Whether this machine's menu has been registered. */
    public static boolean registered(Machine machine) {
        RegistryObject<MenuType<OxygenMenu>> menu = MACHINE_MENUS.get(machine);
        return menu != null && menu.isPresent();
    }

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
            ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            ForgeRegistries.MENU_TYPES, "teldavo_black_tech");
    /** The registry name of a machine block at the given grade. */
    public static String blockName(Machine machine, int grade) {
        return OxygenRules.blockName(machine.id, grade);
    }

    /**
     * Returns fresh properties on each call, so no two blocks share one properties object; the
     * light level per state is computed by FacingMachineBlock::light.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283927_).m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56743_).m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    // Every machine owns one block and block item per grade, plus one block entity
    // type and one menu. The maps are built once here and read everywhere else.
    private static final Map<Machine, List<RegistryObject<Block>>> MACHINE_BLOCKS =
            new EnumMap<>(Machine.class);
    private static final Map<Machine, RegistryObject<BlockEntityType<?>>> MACHINE_TYPES =
            new EnumMap<>(Machine.class);
    private static final Map<Machine, RegistryObject<MenuType<OxygenMenu>>> MACHINE_MENUS =
            new EnumMap<>(Machine.class);
    private static final List<RegistryObject<Item>> MACHINE_ITEMS = new ArrayList<>();

    static {
        // Static initializers run in textual order, so this loop needs the registers and maps
        // declared above it to exist already; moving it above them would hit null fields.
        for (Machine machine : Machine.values()) {
            List<RegistryObject<Block>> grades = new ArrayList<>();
            for (int grade = 0; grade < MachineGrades.count(); grade++) {
                // grade changes on each pass and cannot be captured by the lambdas, so each
                // supplier captures this fixed copy.
                final int currentGrade = grade;
                String name = blockName(machine, grade);
                // Only the detector gets its own block class; every other machine uses
                // FacingMachineBlock with the same properties, maker and grade.
                RegistryObject<Block> block = BLOCKS.register(name,
                        () -> machine == Machine.DETECTOR
                                ? new OxygenDetectorBlock(machine(), machine.maker, currentGrade)
                                : new FacingMachineBlock(machine(), machine.maker, currentGrade));
                grades.add(block);
                // Calling block.get() inside the item supplier is valid because Forge fills the
                // blocks registry before the items registry.
                MACHINE_ITEMS.add(ITEMS.register(name,
                        () -> new OxygenMachineItem(block.get(), machine, currentGrade,
                                new Item.Properties().m_41497_(BlackTechBattlesuit.rarity(currentGrade)))));
            }
            // Read-only so that callers of block cannot change a machine's grade list.
            MACHINE_BLOCKS.put(machine, Collections.unmodifiableList(grades));
            // A single type is built over every grade's block, so block entities of any grade
            // share it; the grade blocks are resolved only when the supplier runs.
            MACHINE_TYPES.put(machine, TYPES.register(machine.id,
                    () -> BlockEntityType.Builder.m_155273_(machine.maker::apply,
                            grades.stream().map(RegistryObject::get).toArray(Block[]::new))
                            .m_58966_(null)));
            // IForgeMenuType.create passes the extra data buffer through to OxygenMenu, together
            // with the machine this menu belongs to.
            MACHINE_MENUS.put(machine, MENUS.register(machine.id,
                    () -> IForgeMenuType.create((id, inventory, data) ->
                            new OxygenMenu(machine, id, inventory, data))));
        }
    }

    public static final RegistryObject<Item> OXYGEN_CANISTER = ITEMS.register("oxygen_canister",
            () -> new OxygenCanisterItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> OXYGEN_ATOMS = ITEMS.register("oxygen_atoms",
            () -> new Item(new Item.Properties()));

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The shared tab serves several slices; each inserts only its own entries.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // The list was filled machine by machine and grade by grade, so the tab shows them in
        // Machine declaration order, lowest grade first, before the canister entries and oxygen
        // atoms.
        for (RegistryObject<Item> item : MACHINE_ITEMS) {
            event.accept(item);
        }
        event.accept(OXYGEN_CANISTER);
        OxygenCanisters.accept(event);
        event.accept(OXYGEN_ATOMS);
    }

    /**
     * Attaches every register of this class to the mod bus so their suppliers run during registry
     * events, then hooks up the canisters, the tab listener and GaugeNetwork. Everything declared
     * above stays unbuilt until this runs.
     */
    public static void register(IEventBus modBus) {
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        OxygenCanisters.register(modBus);
        modBus.addListener(BlackTechOxygen::fillTab);
        GaugeNetwork.register();
    }
}
