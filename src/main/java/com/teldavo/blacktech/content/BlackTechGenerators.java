/*
 * Declares every generator grade, flue pipe, block entity type and menu type of the mod as
 * deferred registry entries, and wires them and the generator config into the mod event bus.
 * Static field initializers run top to bottom, so the four DeferredRegister fields are created
 * first, then the block and item pairs, then the block entity types that look those blocks up,
 * then the menus. The registry suppliers only run later, after register(modBus) has attached the
 * registers and Forge fires its registry events. register also hooks config loading and reloading
 * to GeneratorConfig.publish, fills the mod's creative tab with every registered item, and
 * subscribes the thunder rod bolt handler on the game bus.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.GeneratorConfig;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Deferred registration for the generator machines, flue pipes, their block entities
 * and menus. Each grade is its own block + item; settings come from
 * {@link GeneratorConfig}.
 */
public final class BlackTechGenerators {

    /**
     * No instances are made; all state is static and is created when the class is first
     * initialized, which a call to register(modBus) triggers.
     */
    private BlackTechGenerators() {}

    /**
     * These four registers must stay above every RegistryObject field, because static initializers
     * run in textual order and a field calling BLOCKS.register before BLOCKS is assigned would hit
     * a null. All four share one namespace, so a block, its item, its block entity type and its
     * menu can reuse one path such as coal_generator without clashing, since each lives in a
     * different registry.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    /**
     * Holds one type per machine line, not per grade; each type is built over all five grade
     * blocks of its line.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    /**
     * Likewise one menu type per machine line rather than per grade.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /** Destroy time of the flue pipes. */
    public static final float PIPE_HARDNESS = 2.0F;

    /** Light level of a lava heat engine while it is lit. */
    public static final int LAVA_LIGHT = 10;

    // Block properties
    private static BlockBehaviour.Properties machine() {
        // Base chain shared by every machine variant below; each call runs the whole chain again,
        // so every block supplier gets its own result and the variants that append further calls
        // do not touch one another.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_).m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56743_).m_60999_();
    }

    private static BlockBehaviour.Properties litMachine() {
        // Passes FacingMachineBlock::light straight through, so the block's value follows whatever
        // that method returns for the state; if it gave 3, a coal generator would report 3 while a
        // lava engine, through lavaMachine, would report 10.
        return machine().m_60953_(FacingMachineBlock::light);
    }

    /** Dark while unlit, {@link #LAVA_LIGHT} whenever the machine is lit. */
    private static BlockBehaviour.Properties lavaMachine() {
        // Any positive value from FacingMachineBlock.light is flattened to LAVA_LIGHT, so the
        // engine's level does not track that value: a state giving 3 or 15 both yield 10, and only
        // 0 stays 0.
        return machine().m_60953_(
                state -> FacingMachineBlock.light(state) > 0 ? LAVA_LIGHT : 0);
    }

    /** Non-occluding, with light level 7 while the machine is working. */
    private static BlockBehaviour.Properties glowingMachine() {
        // Used by the wind spirit mill and thunder rod lines; it tests MachineBlock.working
        // instead of FacingMachineBlock.light, so these lines follow a different state check than
        // the lit lines.
        return machine().m_60955_()
                .m_60953_(state -> MachineBlock.working(state) ? 7 : 0);
    }

    private static BlockBehaviour.Properties pipe() {
        // Built from scratch rather than from machine(), so pipes take PIPE_HARDNESS and their own
        // MapColor; this no-argument pipe() is a separate overload from pipe(name, grade), which
        // calls it for each pipe block.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_).m_60913_(PIPE_HARDNESS, 6.0F)
                .m_60918_(SoundType.f_56743_).m_60955_().m_60999_();
    }

    private static Item.Properties item(int grade) {
        Item.Properties properties = new Item.Properties();
        // Grade 3 gets UNCOMMON and every grade from 4 up gets RARE; grades 0 to 2 skip both
        // branches and keep the default Item.Properties.
        if (grade == 3) {
            properties.m_41497_(Rarity.UNCOMMON);
        }
        // The two tests never both match, so grade 4 takes only this branch and its rarity is set
        // exactly once.
        if (grade >= 4) {
            properties.m_41497_(Rarity.RARE);
        }
        return properties;
    }

    /** Generator block + its {@link MachineItem}. */
    private static RegistryObject<Block> machine(String name, int grade,
                                                 Supplier<Block> make) {
        // The block and its item are registered under the same name, so each machine item id
        // matches its block id.
        RegistryObject<Block> block = BLOCKS.register(name, make);
        // The item supplier calls block.get() only when it runs during item registration, after
        // the block registry has been filled; calling get() here during class initialization would
        // fail because the block does not exist yet.
        ITEMS.register(name, () -> new MachineItem(block.get(), item(grade)));
        // Only the block handle is returned and the item handle is dropped, so the item stays
        // reachable only through ITEMS.getEntries(), as fillTab does.
        return block;
    }

    // Blocks — one per grade, in ascending order
    public static final RegistryObject<Block> COAL_GENERATOR =
            machine("coal_generator", 0, () -> new CoalGeneratorBlock(litMachine(), 0));
    public static final RegistryObject<Block> MID_COAL_GENERATOR =
            machine("mid_coal_generator", 1, () -> new CoalGeneratorBlock(litMachine(), 1));
    public static final RegistryObject<Block> HIGH_COAL_GENERATOR =
            machine("high_coal_generator", 2, () -> new CoalGeneratorBlock(litMachine(), 2));
    /**
     * The grade is given twice, once for item rarity and once to the block; both must agree, e.g.
     * grade 3 here makes an UNCOMMON item for a grade-3 generator.
     */
    public static final RegistryObject<Block> SUPREME_COAL_GENERATOR =
            machine("supreme_coal_generator", 3, () -> new CoalGeneratorBlock(litMachine(), 3));
    public static final RegistryObject<Block> IMMORTAL_COAL_GENERATOR =
            machine("immortal_coal_generator", 4, () -> new CoalGeneratorBlock(litMachine(), 4));

    /** Flue pipe block + its {@link FluePipeItem}, one per grade. */
    private static RegistryObject<Block> pipe(String name, int grade) {
        // Unlike MachineItem, FluePipeItem also receives the grade itself, so the item carries the
        // same grade as its block.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new FluePipeBlock(pipe(), grade));
        ITEMS.register(name, () -> new FluePipeItem(block.get(), grade, item(grade)));
        return block;
    }

    /**
     * Pipes go through the two-argument pipe helper, so each one is a FluePipeBlock with pipe()
     * properties and an item whose rarity follows its grade.
     */
    public static final RegistryObject<Block> FLUE_PIPE = pipe("flue_pipe", 0);
    public static final RegistryObject<Block> MID_FLUE_PIPE =
            pipe("mid_flue_pipe", 1);
    public static final RegistryObject<Block> HIGH_FLUE_PIPE =
            pipe("high_flue_pipe", 2);
    public static final RegistryObject<Block> SUPREME_FLUE_PIPE =
            pipe("supreme_flue_pipe", 3);
    public static final RegistryObject<Block> IMMORTAL_FLUE_PIPE =
            pipe("immortal_flue_pipe", 4);

    /**
     * All five lava engine grades take lavaMachine(), so every grade reaches the same fixed level
     * whatever its grade number.
     */
    public static final RegistryObject<Block> LAVA_HEAT_ENGINE =
            machine("lava_heat_engine", 0,
                    () -> new LavaHeatEngineBlock(lavaMachine(), 0));
    public static final RegistryObject<Block> MID_LAVA_HEAT_ENGINE =
            machine("mid_lava_heat_engine", 1,
                    () -> new LavaHeatEngineBlock(lavaMachine(), 1));
    public static final RegistryObject<Block> HIGH_LAVA_HEAT_ENGINE =
            machine("high_lava_heat_engine", 2,
                    () -> new LavaHeatEngineBlock(lavaMachine(), 2));
    public static final RegistryObject<Block> SUPREME_LAVA_HEAT_ENGINE =
            machine("supreme_lava_heat_engine", 3,
                    () -> new LavaHeatEngineBlock(lavaMachine(), 3));
    public static final RegistryObject<Block> IMMORTAL_LAVA_HEAT_ENGINE =
            machine("immortal_lava_heat_engine", 4,
                    () -> new LavaHeatEngineBlock(lavaMachine(), 4));

    /**
     * The wind mill has no dedicated block class: a plain MachineBlock receives
     * WindSpiritMillBlockEntity::new as its block entity factory along with the grade.
     */
    public static final RegistryObject<Block> WIND_SPIRIT_MILL =
            machine("wind_spirit_mill", 0,
                    () -> new MachineBlock(glowingMachine(), WindSpiritMillBlockEntity::new, 0));
    public static final RegistryObject<Block> MID_WIND_SPIRIT_MILL =
            machine("mid_wind_spirit_mill", 1,
                    () -> new MachineBlock(glowingMachine(), WindSpiritMillBlockEntity::new, 1));
    public static final RegistryObject<Block> HIGH_WIND_SPIRIT_MILL =
            machine("high_wind_spirit_mill", 2,
                    () -> new MachineBlock(glowingMachine(), WindSpiritMillBlockEntity::new, 2));
    public static final RegistryObject<Block> SUPREME_WIND_SPIRIT_MILL =
            machine("supreme_wind_spirit_mill", 3,
                    () -> new MachineBlock(glowingMachine(), WindSpiritMillBlockEntity::new, 3));
    public static final RegistryObject<Block> IMMORTAL_WIND_SPIRIT_MILL =
            machine("immortal_wind_spirit_mill", 4,
                    () -> new MachineBlock(glowingMachine(), WindSpiritMillBlockEntity::new, 4));

    /**
     * Thunder rods share glowingMachine() with the wind mills, so their level is driven by
     * MachineBlock.working rather than by FacingMachineBlock.light.
     */
    public static final RegistryObject<Block> THUNDER_ROD =
            machine("thunder_rod", 0,
                    () -> new ThunderRodBlock(glowingMachine(), 0));
    public static final RegistryObject<Block> MID_THUNDER_ROD =
            machine("mid_thunder_rod", 1,
                    () -> new ThunderRodBlock(glowingMachine(), 1));
    public static final RegistryObject<Block> HIGH_THUNDER_ROD =
            machine("high_thunder_rod", 2,
                    () -> new ThunderRodBlock(glowingMachine(), 2));
    public static final RegistryObject<Block> SUPREME_THUNDER_ROD =
            machine("supreme_thunder_rod", 3,
                    () -> new ThunderRodBlock(glowingMachine(), 3));
    public static final RegistryObject<Block> IMMORTAL_THUNDER_ROD =
            machine("immortal_thunder_rod", 4,
                    () -> new ThunderRodBlock(glowingMachine(), 4));

    public static final RegistryObject<Block> SPIRIT_REACTOR =
            machine("spirit_reactor", 0,
                    () -> new SpiritReactorBlock(litMachine(), 0));
    public static final RegistryObject<Block> MID_SPIRIT_REACTOR =
            machine("mid_spirit_reactor", 1,
                    () -> new SpiritReactorBlock(litMachine(), 1));
    public static final RegistryObject<Block> HIGH_SPIRIT_REACTOR =
            machine("high_spirit_reactor", 2,
                    () -> new SpiritReactorBlock(litMachine(), 2));
    public static final RegistryObject<Block> SUPREME_SPIRIT_REACTOR =
            machine("supreme_spirit_reactor", 3,
                    () -> new SpiritReactorBlock(litMachine(), 3));
    public static final RegistryObject<Block> IMMORTAL_SPIRIT_REACTOR =
            machine("immortal_spirit_reactor", 4,
                    () -> new SpiritReactorBlock(litMachine(), 4));

    /**
     * The coolant pump and meridian repair bay reuse the generic FacingMachineBlock with their own
     * block entity factory, while the coal, lava, reactor and press lines have dedicated block
     * classes.
     */
    public static final RegistryObject<Block> COOLANT_PUMP =
            machine("coolant_pump", 0,
                    () -> new FacingMachineBlock(litMachine(), CoolantPumpBlockEntity::new, 0));
    public static final RegistryObject<Block> MID_COOLANT_PUMP =
            machine("mid_coolant_pump", 1,
                    () -> new FacingMachineBlock(litMachine(), CoolantPumpBlockEntity::new, 1));
    public static final RegistryObject<Block> HIGH_COOLANT_PUMP =
            machine("high_coolant_pump", 2,
                    () -> new FacingMachineBlock(litMachine(), CoolantPumpBlockEntity::new, 2));
    public static final RegistryObject<Block> SUPREME_COOLANT_PUMP =
            machine("supreme_coolant_pump", 3,
                    () -> new FacingMachineBlock(litMachine(), CoolantPumpBlockEntity::new, 3));
    public static final RegistryObject<Block> IMMORTAL_COOLANT_PUMP =
            machine("immortal_coolant_pump", 4,
                    () -> new FacingMachineBlock(litMachine(), CoolantPumpBlockEntity::new, 4));

    public static final RegistryObject<Block> TALISMAN_PRESS =
            machine("talisman_press", 0,
                    () -> new TalismanPressBlock(litMachine(), 0));
    public static final RegistryObject<Block> MID_TALISMAN_PRESS =
            machine("mid_talisman_press", 1,
                    () -> new TalismanPressBlock(litMachine(), 1));
    public static final RegistryObject<Block> HIGH_TALISMAN_PRESS =
            machine("high_talisman_press", 2,
                    () -> new TalismanPressBlock(litMachine(), 2));
    public static final RegistryObject<Block> SUPREME_TALISMAN_PRESS =
            machine("supreme_talisman_press", 3,
                    () -> new TalismanPressBlock(litMachine(), 3));
    public static final RegistryObject<Block> IMMORTAL_TALISMAN_PRESS =
            machine("immortal_talisman_press", 4,
                    () -> new TalismanPressBlock(litMachine(), 4));

    public static final RegistryObject<Block> MERIDIAN_REPAIR_BAY =
            machine("meridian_repair_bay", 0,
                    () -> new FacingMachineBlock(litMachine(), MeridianRepairBayBlockEntity::new, 0));
    public static final RegistryObject<Block> MID_MERIDIAN_REPAIR_BAY =
            machine("mid_meridian_repair_bay", 1,
                    () -> new FacingMachineBlock(litMachine(), MeridianRepairBayBlockEntity::new, 1));
    public static final RegistryObject<Block> HIGH_MERIDIAN_REPAIR_BAY =
            machine("high_meridian_repair_bay", 2,
                    () -> new FacingMachineBlock(litMachine(), MeridianRepairBayBlockEntity::new, 2));
    public static final RegistryObject<Block> SUPREME_MERIDIAN_REPAIR_BAY =
            machine("supreme_meridian_repair_bay", 3,
                    () -> new FacingMachineBlock(litMachine(), MeridianRepairBayBlockEntity::new, 3));
    public static final RegistryObject<Block> IMMORTAL_MERIDIAN_REPAIR_BAY =
            machine("immortal_meridian_repair_bay", 4,
                    () -> new FacingMachineBlock(litMachine(), MeridianRepairBayBlockEntity::new, 4));

    /** All 5 coal generator grades in ascending order. */
    public static final List<RegistryObject<Block>> COAL_GENERATORS =
            List.of(COAL_GENERATOR, MID_COAL_GENERATOR, HIGH_COAL_GENERATOR,
                    SUPREME_COAL_GENERATOR, IMMORTAL_COAL_GENERATOR);

    /** Flue pipe grades in ascending order. */
    public static final List<RegistryObject<Block>> FLUE_PIPES =
            List.of(FLUE_PIPE, MID_FLUE_PIPE, HIGH_FLUE_PIPE, SUPREME_FLUE_PIPE,
                    IMMORTAL_FLUE_PIPE);

    // Block entity types — one per machine line, shared by all its grades
    public static final RegistryObject<BlockEntityType<CoalGeneratorBlockEntity>> COAL_GENERATOR_TYPE =
            TYPES.register("coal_generator", () -> BlockEntityType.Builder.m_155273_(
                    CoalGeneratorBlockEntity::new, COAL_GENERATOR.get(), MID_COAL_GENERATOR.get(),
                    HIGH_COAL_GENERATOR.get(), SUPREME_COAL_GENERATOR.get(), IMMORTAL_COAL_GENERATOR.get()).m_58966_(null));

    /**
     * Each type's supplier calls get() on all five grade blocks, which works only because block
     * entity types are registered after blocks; a new grade block must be added to this list as
     * well, since the type is built only over the blocks passed in.
     */
    public static final RegistryObject<BlockEntityType<LavaHeatEngineBlockEntity>> LAVA_HEAT_ENGINE_TYPE =
            TYPES.register("lava_heat_engine", () -> BlockEntityType.Builder.m_155273_(
                    LavaHeatEngineBlockEntity::new, LAVA_HEAT_ENGINE.get(), MID_LAVA_HEAT_ENGINE.get(),
                    HIGH_LAVA_HEAT_ENGINE.get(), SUPREME_LAVA_HEAT_ENGINE.get(), IMMORTAL_LAVA_HEAT_ENGINE.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<WindSpiritMillBlockEntity>> WIND_SPIRIT_MILL_TYPE =
            TYPES.register("wind_spirit_mill", () -> BlockEntityType.Builder.m_155273_(
                    WindSpiritMillBlockEntity::new, WIND_SPIRIT_MILL.get(), MID_WIND_SPIRIT_MILL.get(),
                    HIGH_WIND_SPIRIT_MILL.get(), SUPREME_WIND_SPIRIT_MILL.get(), IMMORTAL_WIND_SPIRIT_MILL.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<ThunderRodBlockEntity>> THUNDER_ROD_TYPE =
            TYPES.register("thunder_rod", () -> BlockEntityType.Builder.m_155273_(
                    ThunderRodBlockEntity::new, THUNDER_ROD.get(), MID_THUNDER_ROD.get(),
                    HIGH_THUNDER_ROD.get(), SUPREME_THUNDER_ROD.get(), IMMORTAL_THUNDER_ROD.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<SpiritReactorBlockEntity>> SPIRIT_REACTOR_TYPE =
            TYPES.register("spirit_reactor", () -> BlockEntityType.Builder.m_155273_(
                    SpiritReactorBlockEntity::new, SPIRIT_REACTOR.get(), MID_SPIRIT_REACTOR.get(),
                    HIGH_SPIRIT_REACTOR.get(), SUPREME_SPIRIT_REACTOR.get(), IMMORTAL_SPIRIT_REACTOR.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<CoolantPumpBlockEntity>> COOLANT_PUMP_TYPE =
            TYPES.register("coolant_pump", () -> BlockEntityType.Builder.m_155273_(
                    CoolantPumpBlockEntity::new, COOLANT_PUMP.get(), MID_COOLANT_PUMP.get(),
                    HIGH_COOLANT_PUMP.get(), SUPREME_COOLANT_PUMP.get(), IMMORTAL_COOLANT_PUMP.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<TalismanPressBlockEntity>> TALISMAN_PRESS_TYPE =
            TYPES.register("talisman_press", () -> BlockEntityType.Builder.m_155273_(
                    TalismanPressBlockEntity::new, TALISMAN_PRESS.get(), MID_TALISMAN_PRESS.get(),
                    HIGH_TALISMAN_PRESS.get(), SUPREME_TALISMAN_PRESS.get(), IMMORTAL_TALISMAN_PRESS.get()).m_58966_(null));

    public static final RegistryObject<BlockEntityType<MeridianRepairBayBlockEntity>> MERIDIAN_REPAIR_BAY_TYPE =
            TYPES.register("meridian_repair_bay", () -> BlockEntityType.Builder.m_155273_(
                    MeridianRepairBayBlockEntity::new, MERIDIAN_REPAIR_BAY.get(), MID_MERIDIAN_REPAIR_BAY.get(),
                    HIGH_MERIDIAN_REPAIR_BAY.get(), SUPREME_MERIDIAN_REPAIR_BAY.get(), IMMORTAL_MERIDIAN_REPAIR_BAY.get()).m_58966_(null));

    // Menus — one per machine line
    public static final RegistryObject<MenuType<CoalGeneratorMenu>> COAL_GENERATOR_MENU =
            MENUS.register("coal_generator", () -> IForgeMenuType.create(CoalGeneratorMenu::new));
    /**
     * IForgeMenuType.create takes a factory that also receives the extra data buffer sent when a
     * menu opens, so each menu constructor referenced here must accept that buffer.
     */
    public static final RegistryObject<MenuType<LavaHeatEngineMenu>> LAVA_HEAT_ENGINE_MENU =
            MENUS.register("lava_heat_engine", () -> IForgeMenuType.create(LavaHeatEngineMenu::new));
    public static final RegistryObject<MenuType<WindSpiritMillMenu>> WIND_SPIRIT_MILL_MENU =
            MENUS.register("wind_spirit_mill", () -> IForgeMenuType.create(WindSpiritMillMenu::new));
    public static final RegistryObject<MenuType<ThunderRodMenu>> THUNDER_ROD_MENU =
            MENUS.register("thunder_rod", () -> IForgeMenuType.create(ThunderRodMenu::new));
    public static final RegistryObject<MenuType<SpiritReactorMenu>> SPIRIT_REACTOR_MENU =
            MENUS.register("spirit_reactor", () -> IForgeMenuType.create(SpiritReactorMenu::new));
    public static final RegistryObject<MenuType<CoolantPumpMenu>> COOLANT_PUMP_MENU =
            MENUS.register("coolant_pump", () -> IForgeMenuType.create(CoolantPumpMenu::new));
    public static final RegistryObject<MenuType<TalismanPressMenu>> TALISMAN_PRESS_MENU =
            MENUS.register("talisman_press", () -> IForgeMenuType.create(TalismanPressMenu::new));
    public static final RegistryObject<MenuType<MeridianRepairBayMenu>> MERIDIAN_REPAIR_BAY_MENU =
            MENUS.register("meridian_repair_bay", () -> IForgeMenuType.create(MeridianRepairBayMenu::new));

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for every creative tab, so any tab other than BlackTechBlocks.TAB
        // is ignored and receives none of these items.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Adds every item ITEMS holds, machines and pipes alike, so a new item registered through
        // ITEMS shows up in the tab with no change here.
        ITEMS.getEntries().forEach(event::accept);
    }

    private static void onConfigLoad(ModConfigEvent.Loading event) {
        // The mod bus delivers loading events for every config of the mod, so the spec is compared
        // by identity and only the generator spec triggers publish.
        if (event.getConfig().getSpec() == GeneratorConfig.SPEC) {
            GeneratorConfig.publish();
        }
    }

    /**
     * Reloading runs the same check as loading, so edits to the generator config file call publish
     * again and the published values are refreshed.
     */
    private static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == GeneratorConfig.SPEC) {
            GeneratorConfig.publish();
        }
    }

    public static void register(IEventBus modBus) {
        // Registered as a COMMON config under its own file name, so the generator settings sit in
        // a separate file from any other config of the mod.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, GeneratorConfig.SPEC,
                "teldavo_black_tech-generators.toml");
        // Both config listeners are attached in the same call that registers the config, so the
        // first Loading event for the generator spec already reaches publish.
        modBus.addListener(BlackTechGenerators::onConfigLoad);
        modBus.addListener(BlackTechGenerators::onConfigReload);
        // Attaching each DeferredRegister to the mod bus is what makes the suppliers above run; a
        // register left unattached would leave its RegistryObjects empty and every get() on them
        // would fail.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        // The creative tab event goes to the mod bus, so fillTab is added there alongside the
        // registers.
        modBus.addListener(BlackTechGenerators::fillTab);
        // Unlike every other listener here, onBolt goes on the global game bus, so the thunder rod
        // bolt handling runs on in-game events rather than on mod-loading events.
        MinecraftForge.EVENT_BUS.addListener(ThunderRodBlockEntity::onBolt);
    }
}
