/*
 * Registers the conveyor family (belts, cranes and item teleporters) with Forge deferred
 * registers. Each grade from 0 to MachineGrades.count() - 1 gets a belt, a crane and three
 * teleporter kinds, each with an item of the same name. One block entity type per family is then
 * built over every block of that family, and the crane and teleporter also get menu types. The
 * lists BELTS, CRANES and PORTS are filled while the class initialises, and the block entity
 * suppliers resolve them later during registry events. register() binds the four registers and the
 * creative-tab listener to the mod bus, and hooks the belt and teleporter handlers onto the global
 * Forge bus.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Conveyor transport: belts, cranes and item teleporters in every grade, with
 * their block entity and menu types.
 */
public final class BlackTechConveyors {

    private BlackTechConveyors() {
    }

    /**
     * All four registers share the mod id, and every item is registered under its block's name, so
     * each block and its item have the same id. Nothing here is registered until register() binds
     * these to the mod bus.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /** Item properties whose rarity rises with the grade. */
    static Item.Properties graded(final int grade) {
        final Item.Properties properties = new Item.Properties();
        // The two checks are separate, so grades 0 to 2 keep the defaults, grade 3 gets only
        // UNCOMMON, and grade 4 or higher skips the first check and gets only RARE.
        if (grade == 3) {
            properties.m_41497_(Rarity.UNCOMMON);
        }
        if (grade >= 4) {
            properties.m_41497_(Rarity.RARE);
        }
        return properties;
    }

    /** {@code kind} for the base grade, {@code <grade>_<kind>} for the rest. */
    public static String blockName(final String kind, final int grade) {
        // For example, grade 0 gives "conveyor_belt" and grade 2 gives MachineGrades.word(2) +
        // "_conveyor_belt". A negative grade also falls back to the bare kind.
        return grade <= 0 ? kind : MachineGrades.word(grade) + "_" + kind;
    }

    // ---- the belt -------------------------------------------------------------

    private static BlockBehaviour.Properties belt() {
        // This is the same chain as crane() and port(), except that the first strength argument is
        // 2.0 instead of 5.0, there is no m_60999_ step or light function, and PushReaction.BLOCK
        // stops pistons from moving a belt.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(2.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK);
    }

    /** Tooltip lines describing a belt of the given grade. */
    public static void beltLines(final int grade, final List<Component> tooltip) {
        // The translation keys use the same namespace as the registry ids.
        final String ns = "teldavo_black_tech";

        // Both speeds are turned into whole tenths, so the test against 10 picks the "one" wording
        // and MachineMenu.tenths formats every other value.
        final int pace = BeltRules.tenthsOfABlockASecond(BeltRules.speed(grade));
        final int bodies = BeltRules.tenthsOfABlockASecond(BeltRules.bodySpeed(grade));
        final String things = MachineMenu.figure(BeltRules.thingsASecond(grade));

        // Exactly one block a second gets its own wording.
        tooltip.add((pace == 10
                ? Component.m_237110_("tooltip." + ns + ".conveyor_belt.pace.one", things)
                : Component.m_237110_("tooltip." + ns + ".conveyor_belt.pace",
                        MachineMenu.tenths(pace), things)).m_130940_(ChatFormatting.GRAY));
        // Same rule as the pace line, except that the ".one" key takes no argument.
        tooltip.add((bodies == 10
                ? Component.m_237115_("tooltip." + ns + ".conveyor_belt.bodies.one")
                : Component.m_237110_("tooltip." + ns + ".conveyor_belt.bodies",
                        MachineMenu.tenths(bodies))).m_130940_(ChatFormatting.GRAY));
        // The power line shows the draw per second and the storage for this grade.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".conveyor_belt.power",
                        MachineMenu.figure(BeltRules.drawASecond(grade)),
                        MachineMenu.figure(BeltRules.store(grade)))
                .m_130940_(ChatFormatting.GRAY));
        // The born line is skipped when BeltRules.born(grade) is zero or below.
        bornLine(BeltRules.born(grade), tooltip);

        // This closing line is dark grey so it stands apart from the grey figures above it.
        tooltip.add(Component.m_237115_("tooltip." + ns + ".conveyor_belt.laid")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Adds the born line when there is a positive amount. */
    public static void bornLine(final long born, final List<Component> tooltip) {
        // A zero or negative amount adds nothing, so grades with no born value show no line.
        if (born <= 0) {
            return;
        }
        // The raw amount and its ScreenPowerRules.joulesOfFe conversion go into one green line.
        tooltip.add(Component.m_237110_("tooltip.teldavo_black_tech.logistics.born",
                MachineMenu.figure(born), MachineMenu.figure(ScreenPowerRules.joulesOfFe(born)))
                .m_130940_(ChatFormatting.GREEN));
    }

    private static List<RegistryObject<Block>> belts() {
        final List<RegistryObject<Block>> out = new ArrayList<>();
        // There is one belt per grade, so a belt's index in the list equals its grade.
        for (int grade = 0; grade < MachineGrades.count(); grade++) {
            // The loop counter changes, so the grade is copied into an effectively final local
            // that the suppliers can capture.
            final int at = grade;
            final String name = blockName("conveyor_belt", grade);
            final RegistryObject<Block> block = BLOCKS.register(name,
                    () -> new ConveyorBeltBlock(belt(), at));
            // block.get() runs only when the item supplier fires, after Forge has registered the
            // blocks. The item gets its grade and beltLines so it can build its own tooltip.
            ITEMS.register(name, () -> new ConveyorItem(block.get(), graded(at), at,
                    BlackTechConveyors::beltLines));
            out.add(block);
        }
        // The copy is unmodifiable, so the shared BELTS list cannot be changed after
        // initialisation.
        return List.copyOf(out);
    }

    public static final List<RegistryObject<Block>> BELTS = belts();

    // ---- the body of the belt ---------------------------------------------------

    private static Block[] blocks(final List<RegistryObject<Block>> five) {
        // Each get() needs the block to be registered already, which is why this is called only
        // inside block entity type suppliers.
        final Block[] out = new Block[five.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = five.get(i).get();
        }
        return out;
    }

    /**
     * One type covers every belt grade, because the builder receives all the blocks in BELTS.
     */
    public static final RegistryObject<BlockEntityType<ConveyorBeltBlockEntity>> BELT_TYPE =
            TYPES.register("conveyor_belt", () -> BlockEntityType.Builder
                    .m_155273_(ConveyorBeltBlockEntity::new, blocks(BELTS)).m_58966_(null));

    // ---- the crane -------------------------------------------------------------

    private static BlockBehaviour.Properties crane() {
        // This is identical to port(): strength 5.0 and 6.0, plus the m_60999_ step, with light
        // taken from FacingMachineBlock::light.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    private static List<RegistryObject<Block>> cranes() {
        final List<RegistryObject<Block>> out = new ArrayList<>();
        for (int grade = 0; grade < MachineGrades.count(); grade++) {
            final int at = grade;
            final String name = blockName("conveyor_crane", grade);
            final RegistryObject<Block> block = BLOCKS.register(name,
                    () -> new ConveyorCraneBlock(crane(), ConveyorCraneBlockEntity::new, at));
            ITEMS.register(name, () -> new MachineItem(block.get(), graded(at),
                    ConveyorCraneBlockEntity::gradeLines));
            out.add(block);
        }
        return List.copyOf(out);
    }

    public static final List<RegistryObject<Block>> CRANES = cranes();

    public static final RegistryObject<BlockEntityType<ConveyorCraneBlockEntity>> CRANE_TYPE =
            TYPES.register("conveyor_crane", () -> BlockEntityType.Builder
                    .m_155273_(ConveyorCraneBlockEntity::new, blocks(CRANES)).m_58966_(null));

    /**
     * IForgeMenuType.create lets CraneMenu::new receive the extra data buffer sent when the menu
     * opens.
     */
    public static final RegistryObject<MenuType<CraneMenu>> CRANE_MENU =
            MENUS.register("conveyor_crane", () -> IForgeMenuType.create(CraneMenu::new));

    // ---- the item teleporter ---------------------------------------------------

    private static BlockBehaviour.Properties port() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    /** Block path for a teleporter kind. */
    public static String portKind(final int kind) {
        // The raw kind goes through PortRules.kind before it indexes KIND_WORDS, and blockName
        // then adds the grade prefix.
        return "item_teleporter_" + PortRules.KIND_WORDS[PortRules.kind(kind)];
    }

    private static List<RegistryObject<Block>> ports() {
        final List<RegistryObject<Block>> out = new ArrayList<>();
        // Kind is the outer loop, so PORTS is ordered by kind first. If count() were 5, kind 1 at
        // grade 2 would sit at index 1 * 5 + 2 = 7.
        for (int kind = 0; kind <= 2; kind++) {
            for (int grade = 0; grade < MachineGrades.count(); grade++) {
                final int at = grade;
                final int which = kind;
                final String name = blockName(portKind(kind), grade);
                final RegistryObject<Block> block = BLOCKS.register(name,
                        () -> new ItemPortBlock(port(), ItemPortBlockEntity::new, at, which));
                ITEMS.register(name, () -> new MachineItem(block.get(), graded(at),
                        ItemPortBlockEntity::gradeLines));
                out.add(block);
            }
        }
        return List.copyOf(out);
    }

    public static final List<RegistryObject<Block>> PORTS = ports();

    /**
     * One type serves all three kinds at every grade.
     */
    public static final RegistryObject<BlockEntityType<ItemPortBlockEntity>> PORT_TYPE =
            TYPES.register("item_teleporter", () -> BlockEntityType.Builder
                    .m_155273_(ItemPortBlockEntity::new, blocks(PORTS)).m_58966_(null));

    public static final RegistryObject<MenuType<PortMenu>> PORT_MENU =
            MENUS.register("item_teleporter", () -> IForgeMenuType.create(PortMenu::new));

    // ---- registration -------------------------------------------------------

    /** Whether every block entity and menu type here has been registered. */
    public static boolean registered() {
        // This returns true only after the registry events have filled all five objects, and false
        // before that.
        return BELT_TYPE.isPresent() && CRANE_TYPE.isPresent() && CRANE_MENU.isPresent()
                && PORT_TYPE.isPresent() && PORT_MENU.isPresent();
    }

    private static void fillTab(final BuildCreativeModeTabContentsEvent event) {
        // Every tab-building event reaches this listener, so any tab other than the shared
        // BlackTechBlocks.TAB is ignored.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // This adds every item in this register in the order it was registered: belts, then
        // cranes, then teleporters.
        for (final RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    public static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechConveyors::fillTab);
        // These handlers go on the global Forge bus rather than the mod bus, because level ticks
        // and server stopping are game events.
        MinecraftForge.EVENT_BUS.addListener(BeltRuns::onConveyorLevelTick);
        MinecraftForge.EVENT_BUS.addListener(BeltRuns::onConveyorServerStopping);
        MinecraftForge.EVENT_BUS.addListener(PortChannels::onConveyorChannelsStopping);
        ConveyorNetwork.register();
    }
}
