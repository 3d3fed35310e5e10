/*
 * Declares deferred registers for blocks, items, block entity types and menus under the mod id,
 * then fills them through static fields. Each structure block goes through block(), which also
 * registers a same-named BlockItem. The block entity types and menus look up those blocks and
 * menus inside suppliers that run only during registration. register() must be called with the mod
 * event bus to attach the four registers and the creative-tab listener; until that has happened
 * and registration has run, none of the RegistryObject fields can be resolved.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the formation line in one place: the blocks and block items of the
 * spirit reservoir and the spirit turbine, their block entity types and their
 * menus. Every item registered here is added to the mod's creative tab.
 */
public final class BlackTechFormations {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister
            .create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister
            .create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister
            .create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister
            .create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /** Shared properties of the metal parts. */
    private static BlockBehaviour.Properties metal() {
        // The chain is rebuilt from the static factory on every call, so a caller can append
        // settings, as ROTOR_SHAFT does, without changing what the other metal parts receive.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_280658_(NoteBlockInstrument.IRON_XYLOPHONE)
                .m_60999_();
    }

    /**
     * One predicate shape serves three of the glass settings below; it ignores the state, the
     * level and the position and answers false every time.
     */
    private static boolean never(BlockState s, net.minecraft.world.level.BlockGetter l,
                                 net.minecraft.core.BlockPos p) {
        return false;
    }

    /** Glass parts: see-through, no mob spawns, no suffocation or view blocking. */
    private static BlockBehaviour.Properties glass() {
        // Starts like metal() with the same map colour and the same second number in the third
        // call, then adds four settings whose lambdas and never() answer false for every input.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(1.5f, 6.0f)
                .m_60918_(SoundType.f_56744_)
                .m_280658_(NoteBlockInstrument.HAT)
                .m_60955_()
                .m_60922_((s, l, p, c) -> false)
                .m_60924_(BlackTechFormations::never)
                .m_60960_(BlackTechFormations::never)
                .m_60971_(BlackTechFormations::never);
    }

    /**
     * Registers the block and a plain BlockItem under the same name. The item supplier calls
     * block.get() only when items are created, after blocks are registered, so the lookup
     * resolves. Every block made here therefore also lands in ITEMS and, through fillTab, in the
     * creative tab.
     */
    private static <B extends Block> RegistryObject<B> block(String name, java.util.function.Supplier<B> make) {
        RegistryObject<B> block = BLOCKS.register(name, make);
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /**
     * Casing, cell and conduit share the ReservoirPartBlock class and differ only in the integer
     * passed alongside metal(); the turbine parts follow the same pattern with TurbinePartBlock.
     */
    public static final RegistryObject<ReservoirPartBlock> RESERVOIR_CASING =
            block("reservoir_casing", () -> new ReservoirPartBlock(metal(), 2));
    public static final RegistryObject<ReservoirGlassBlock> RESERVOIR_GLASS =
            block("reservoir_glass", () -> new ReservoirGlassBlock(glass()));
    public static final RegistryObject<ReservoirControllerBlock> RESERVOIR_CONTROLLER =
            block("reservoir_controller", () -> new ReservoirControllerBlock(metal()));
    public static final RegistryObject<ReservoirPortBlock> RESERVOIR_PORT =
            block("reservoir_port", () -> new ReservoirPortBlock(metal()));
    public static final RegistryObject<ReservoirPartBlock> RESERVOIR_CELL =
            block("reservoir_cell", () -> new ReservoirPartBlock(metal(), 6));
    public static final RegistryObject<ReservoirPartBlock> RESERVOIR_CONDUIT =
            block("reservoir_conduit", () -> new ReservoirPartBlock(metal(), 7));

    // ---- the spirit turbine -------------------------------------------

    public static final RegistryObject<TurbinePartBlock> TURBINE_CASING =
            block("turbine_casing", () -> new TurbinePartBlock(metal(), 1));
    public static final RegistryObject<TurbineGlassBlock> TURBINE_GLASS =
            block("turbine_glass", () -> new TurbineGlassBlock(glass()));
    public static final RegistryObject<TurbineValveBlock> TURBINE_VALVE =
            block("turbine_valve", () -> new TurbineValveBlock(metal()));
    public static final RegistryObject<TurbinePowerPortBlock> TURBINE_POWER_PORT =
            block("turbine_power_port", () -> new TurbinePowerPortBlock(metal()));
    public static final RegistryObject<TurbineSpiritPortBlock> TURBINE_SPIRIT_PORT =
            block("turbine_spirit_port", () -> new TurbineSpiritPortBlock(metal()));
    public static final RegistryObject<TurbinePartBlock> TURBINE_VENT =
            block("turbine_vent", () -> new TurbinePartBlock(metal(), 4));
    /**
     * The rotor shaft takes one extra setting on top of metal(); because metal() builds a new
     * chain per call, that setting stays off every other part.
     */
    public static final RegistryObject<RotorShaftBlock> ROTOR_SHAFT =
            block("rotor_shaft", () -> new RotorShaftBlock(metal().m_60955_()));
    public static final RegistryObject<TurbinePartBlock> ROTATIONAL_COMPLEX =
            block("rotational_complex", () -> new TurbinePartBlock(metal(), 6));
    public static final RegistryObject<TurbinePartBlock> ELECTROMAGNETIC_COIL =
            block("electromagnetic_coil", () -> new TurbinePartBlock(metal(), 7));
    /**
     * The mirror is a plain Block with no class of its own and no block entity type here, yet
     * block() still gives it an item.
     */
    public static final RegistryObject<Block> CELESTIAL_MIRROR =
            block("celestial_mirror", () -> new Block(metal()));

    /**
     * The supplier runs while block entity types are registered, after blocks, so
     * RESERVOIR_CONTROLLER.get() resolves; the final builder call receives null as its only
     * argument.
     */
    public static final RegistryObject<BlockEntityType<ReservoirControllerBlockEntity>> RESERVOIR_CONTROLLER_TYPE =
            TYPES.register("reservoir_controller", () -> BlockEntityType.Builder
                    .m_155273_(ReservoirControllerBlockEntity::new, RESERVOIR_CONTROLLER.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<ReservoirPortBlockEntity>> RESERVOIR_PORT_TYPE =
            TYPES.register("reservoir_port", () -> BlockEntityType.Builder
                    .m_155273_(ReservoirPortBlockEntity::new, RESERVOIR_PORT.get()).m_58966_(null));
    /**
     * One valve block entity type serves three blocks, the valve, the power port and the spirit
     * port, so all three create TurbineValveBlockEntity instances.
     */
    public static final RegistryObject<BlockEntityType<TurbineValveBlockEntity>> TURBINE_VALVE_TYPE =
            TYPES.register("turbine_valve", () -> BlockEntityType.Builder
                    .m_155273_(TurbineValveBlockEntity::new, TURBINE_VALVE.get(),
                            TURBINE_POWER_PORT.get(), TURBINE_SPIRIT_PORT.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<RotorShaftBlockEntity>> ROTOR_SHAFT_TYPE =
            TYPES.register("rotor_shaft", () -> BlockEntityType.Builder
                    .m_155273_(RotorShaftBlockEntity::new, ROTOR_SHAFT.get()).m_58966_(null));

    /** Client-side menus of the two structures, built from the data the server sends. */
    public static final RegistryObject<MenuType<FormationMenu>> QI_RESERVOIR_MENU =
            MENUS.register("qi_reservoir", () -> IForgeMenuType.create((id, inv, buf) ->
                    FormationMenu.client(BlackTechFormations.QI_RESERVOIR_MENU.get(), id, inv, "qi_reservoir",
                            buf.m_130135_())));
    /**
     * As with QI_RESERVOIR_MENU, the factory names the field through the class, because a
     * simple-name reference inside its own initializer would not compile. It runs only when a
     * client builds the menu, after registration has set the field. The value read from buf is
     * passed unchanged to FormationMenu.client together with the fixed family string.
     */
    public static final RegistryObject<MenuType<FormationMenu>> SPIRIT_TURBINE_MENU =
            MENUS.register("spirit_turbine", () -> IForgeMenuType.create((id, inv, buf) ->
                    FormationMenu.client(BlackTechFormations.SPIRIT_TURBINE_MENU.get(), id, inv, "spirit_turbine",
                            buf.m_130135_())));

    /**
     * Called for every creative tab being built and returns at once unless the tab is
     * BlackTechBlocks.TAB. For that tab it adds every entry of ITEMS in registration order, which
     * covers all block items made by block().
     */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (RegistryObject<Item> entry : ITEMS.getEntries()) {
            event.accept(entry);
        }
    }

    /**
     * Class initialization has already created the static fields; this call only attaches the
     * registers and the tab listener. It must run once with the mod bus before registration events
     * fire, or no entry above is ever created.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechFormations::fillTab);
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private BlackTechFormations() {}
}
