/*
 * Registers the beam content in the teldavo_black_tech namespace through three deferred
 * registers: thirty-four component items, two BeamBlock blocks told apart by a true or false flag,
 * a block item for each, and one block entity type for each. Every entry is a supplier, so nothing
 * is built until register(modBus) has attached the registers and Forge fires registration. The
 * block item and block entity suppliers call BEAMER.get() or RECEIVER.get(), so they depend on
 * blocks being registered before items and block entity types. fillTab then adds every item in
 * ITEMS to the shared creative tab that BlackTechBlocks owns.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Energy Beamer and Energy Receiver content, with their component items. */
public final class BlackTechBeam {
    /**
     * The private constructor keeps outside code from creating an instance; the class holds only
     * static registry state.
     */
    private BlackTechBeam() {}

    /**
     * All three registers use the same mod id, so their entries share a namespace with the other
     * content classes, and a name reused within one registry type would clash at registration.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    /**
     * Holds the two block entity types below; each supplier runs only at block entity type
     * registration, after the blocks exist.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    // === component materials ===
    public static final List<String> PARTS = List.of(
        "remelted_niobium_tin", "remelted_hastelloy", "remelted_thoriated_tungsten",
        "remelted_beryllium_copper", "remelted_silicon_steel", "remelted_mirror_gold",
        "remelted_null_lead", "niobium_tin_wire", "superconducting_coil", "cryostat",
        "superconducting_magnet", "gyrotron_cavity", "electron_gun", "diamond_window",
        "silver_waveguide", "gyrotron", "polished_mirror_gold", "focusing_mirror",
        "gallium_arsenide_wafer", "rectifier_diode", "antenna_element", "phased_array_tile",
        "transformer_core", "power_conditioner", "thermoelectric_module", "heat_sink",
        "beam_shroud", "starmetal_frame", "kunpeng_truss", "chaos_lens", "chaos_focus",
        "beam_core", "rectenna_panel", "receiver_core");
    /**
     * Builds one component item in which only the rarity varies. It is called inside each
     * supplier, so each registry entry gets its own new Item instance.
     */
    private static Item part(Rarity r) { return new Item(new Item.Properties().m_41497_(r)); }
    /**
     * Each registered name matches an entry of PARTS in the same order. Nothing in this class
     * reads PARTS, so the list and these registrations stay in step only by hand.
     */
    public static final RegistryObject<Item> REMELTED_NIOBIUM_TIN = ITEMS.register("remelted_niobium_tin", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> REMELTED_HASTELLOY = ITEMS.register("remelted_hastelloy", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> REMELTED_THORIATED_TUNGSTEN = ITEMS.register("remelted_thoriated_tungsten", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> REMELTED_BERYLLIUM_COPPER = ITEMS.register("remelted_beryllium_copper", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> REMELTED_SILICON_STEEL = ITEMS.register("remelted_silicon_steel", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> REMELTED_MIRROR_GOLD = ITEMS.register("remelted_mirror_gold", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> REMELTED_NULL_LEAD = ITEMS.register("remelted_null_lead", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> NIOBIUM_TIN_WIRE = ITEMS.register("niobium_tin_wire", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> SUPERCONDUCTING_COIL = ITEMS.register("superconducting_coil", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> CRYOSTAT = ITEMS.register("cryostat", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> SUPERCONDUCTING_MAGNET = ITEMS.register("superconducting_magnet", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> GYROTRON_CAVITY = ITEMS.register("gyrotron_cavity", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> ELECTRON_GUN = ITEMS.register("electron_gun", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> DIAMOND_WINDOW = ITEMS.register("diamond_window", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> SILVER_WAVEGUIDE = ITEMS.register("silver_waveguide", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> GYROTRON = ITEMS.register("gyrotron", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> POLISHED_MIRROR_GOLD = ITEMS.register("polished_mirror_gold", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> FOCUSING_MIRROR = ITEMS.register("focusing_mirror", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> GALLIUM_ARSENIDE_WAFER = ITEMS.register("gallium_arsenide_wafer", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> RECTIFIER_DIODE = ITEMS.register("rectifier_diode", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> ANTENNA_ELEMENT = ITEMS.register("antenna_element", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> PHASED_ARRAY_TILE = ITEMS.register("phased_array_tile", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> TRANSFORMER_CORE = ITEMS.register("transformer_core", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> POWER_CONDITIONER = ITEMS.register("power_conditioner", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> THERMOELECTRIC_MODULE = ITEMS.register("thermoelectric_module", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> HEAT_SINK = ITEMS.register("heat_sink", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> BEAM_SHROUD = ITEMS.register("beam_shroud", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> STARMETAL_FRAME = ITEMS.register("starmetal_frame", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> KUNPENG_TRUSS = ITEMS.register("kunpeng_truss", () -> part(Rarity.RARE));
    /**
     * Chaos lens, chaos focus, beam core and receiver core are EPIC; every other part,
     * rectenna_panel included, is RARE.
     */
    public static final RegistryObject<Item> CHAOS_LENS = ITEMS.register("chaos_lens", () -> part(Rarity.EPIC));
    public static final RegistryObject<Item> CHAOS_FOCUS = ITEMS.register("chaos_focus", () -> part(Rarity.EPIC));
    public static final RegistryObject<Item> BEAM_CORE = ITEMS.register("beam_core", () -> part(Rarity.EPIC));
    public static final RegistryObject<Item> RECTENNA_PANEL = ITEMS.register("rectenna_panel", () -> part(Rarity.RARE));
    public static final RegistryObject<Item> RECEIVER_CORE = ITEMS.register("receiver_core", () -> part(Rarity.EPIC));

    /**
     * Returns a new Properties object on each call, so the beamer and the receiver never share one
     * mutable builder.
     */
    private static BlockBehaviour.Properties beam() {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60913_(5f, 1200f)
                .m_60918_(SoundType.f_56725_).m_60999_();
    }

    // === Energy Beamer + Energy Receiver ===
    public static final RegistryObject<Block> BEAMER = BLOCKS.register("energy_beamer",
            () -> new BeamBlock(beam(), true));
    /**
     * BEAMER.get() runs only when this supplier is called during item registration, after blocks
     * have been registered; calling it earlier would throw because the RegistryObject is not yet
     * bound. The registry name is also passed to BeamBlockItem as a literal string, so a rename
     * has to change both places.
     */
    public static final RegistryObject<Item> BEAMER_ITEM = ITEMS.register("energy_beamer",
            () -> new BeamBlockItem(BEAMER.get(), new Item.Properties().m_41497_(Rarity.EPIC), "energy_beamer"));
    /**
     * Creates EnergyBeamerBlockEntity instances and lists only the beamer block as valid, so this
     * type is tied to that single block.
     */
    public static final RegistryObject<BlockEntityType<EnergyBeamerBlockEntity>> BEAMER_TYPE = TYPES.register("energy_beamer",
            () -> BlockEntityType.Builder.m_155273_(EnergyBeamerBlockEntity::new, BEAMER.get()).m_58966_(null));

    /**
     * Uses the same properties as the beamer; the false flag is the only thing that makes this
     * BeamBlock the receiver rather than the beamer.
     */
    public static final RegistryObject<Block> RECEIVER = BLOCKS.register("energy_receiver",
            () -> new BeamBlock(beam(), false));
    /**
     * Mirrors the beamer item: it resolves RECEIVER lazily and passes its own registry name to
     * BeamBlockItem as a literal string.
     */
    public static final RegistryObject<Item> RECEIVER_ITEM = ITEMS.register("energy_receiver",
            () -> new BeamBlockItem(RECEIVER.get(), new Item.Properties().m_41497_(Rarity.EPIC), "energy_receiver"));
    /**
     * Creates EnergyReceiverBlockEntity instances and lists only the receiver block as valid.
     */
    public static final RegistryObject<BlockEntityType<EnergyReceiverBlockEntity>> RECEIVER_TYPE = TYPES.register("energy_receiver",
            () -> BlockEntityType.Builder.m_155273_(EnergyReceiverBlockEntity::new, RECEIVER.get()).m_58966_(null));

    /** File every item registered here into the shared teldavo_black_tech tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each creative tab, so every tab except the shared one kept by
        // BlackTechBlocks is skipped.
        if (!event.getTabKey().equals(com.teldavo.blacktech.content.BlackTechBlocks.TAB.getKey())) return;
        // Entries go in ITEMS registration order: the parts in field order first, then the beamer
        // item, then the receiver item. The blocks appear only through their items.
        for (var item : ITEMS.getEntries()) event.accept(item);
    }

    /**
     * Call this once, with the mod event bus, during mod construction, so the registers are
     * attached before the registration events fire.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        // The tab listener goes on the mod bus because the creative tab contents event is posted
        // there.
        modBus.addListener(BlackTechBeam::fillTab);
    }
}
