/*
 * Registers the decorative blocks, each with a plain BlockItem of the same name, and adds all of
 * them to the shared creative tab. Casings and panels use metal properties, and each one gets
 * stairs and a slab copied from it. The glass, the frame and the catwalk share the see-through
 * properties, and one lamp per dye in DecorRules.DYES is kept in an ordered map. All of the blocks
 * are added to the registers while the class initialises, and register() binds them to the mod
 * bus.
 */
package com.teldavo.blacktech.content;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Decorative blocks: machine casings and panels with their stairs and slabs,
 * black glass, frames, catwalks and dyed lamps.
 */
public final class BlackTechDecor {

    /**
     * The helper calls in the field initialisers below use these registers. Static fields
     * initialise in the order they are written, so these must stay above every field that calls
     * block, stairs, slab or lamps(), or they would still be null.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");

    /**
     * Every block here uses the same resistance, 6.0, and only the hardness differs by family.
     */
    public static final float METAL_HARDNESS = 4.0F;
    public static final float METAL_RESISTANCE = 6.0F;
    public static final float FRAME_HARDNESS = 3.0F;
    public static final float GLASS_HARDNESS = 1.5F;
    public static final float LAMP_HARDNESS = 2.0F;

    // ---- the casings -------------------------------------------------------

    public static final RegistryObject<Block> MACHINE_CASING =
            block("machine_casing",
                    () -> new Block(metal(MapColor.f_283927_)));
    /**
     * Stairs and slabs must be declared after their base so the base is added to the register, and
     * therefore built, before them.
     */
    public static final RegistryObject<Block> MACHINE_CASING_STAIRS =
            stairs("machine_casing_stairs", MACHINE_CASING);
    public static final RegistryObject<Block> MACHINE_CASING_SLAB =
            slab("machine_casing_slab", MACHINE_CASING);

    public static final RegistryObject<Block> VENTED_MACHINE_CASING =
            block("vented_machine_casing",
                    () -> new Block(metal(MapColor.f_283927_)));
    public static final RegistryObject<Block> VENTED_MACHINE_CASING_STAIRS =
            stairs("vented_machine_casing_stairs", VENTED_MACHINE_CASING);
    public static final RegistryObject<Block> VENTED_MACHINE_CASING_SLAB =
            slab("vented_machine_casing_slab", VENTED_MACHINE_CASING);

    public static final RegistryObject<Block> RIVETED_MACHINE_CASING =
            block("riveted_machine_casing",
                    () -> new Block(metal(MapColor.f_283927_)));
    public static final RegistryObject<Block> RIVETED_MACHINE_CASING_STAIRS =
            stairs("riveted_machine_casing_stairs", RIVETED_MACHINE_CASING);
    public static final RegistryObject<Block> RIVETED_MACHINE_CASING_SLAB =
            slab("riveted_machine_casing_slab", RIVETED_MACHINE_CASING);

    /**
     * The hazard and coiled casings differ from the plain casing only in their map colour.
     */
    public static final RegistryObject<Block> HAZARD_MACHINE_CASING =
            block("hazard_machine_casing",
                    () -> new Block(metal(MapColor.f_283832_)));
    public static final RegistryObject<Block> HAZARD_MACHINE_CASING_STAIRS =
            stairs("hazard_machine_casing_stairs", HAZARD_MACHINE_CASING);
    public static final RegistryObject<Block> HAZARD_MACHINE_CASING_SLAB =
            slab("hazard_machine_casing_slab", HAZARD_MACHINE_CASING);

    public static final RegistryObject<Block> COILED_MACHINE_CASING =
            block("coiled_machine_casing",
                    () -> new Block(metal(MapColor.f_283750_)));
    public static final RegistryObject<Block> COILED_MACHINE_CASING_STAIRS =
            stairs("coiled_machine_casing_stairs", COILED_MACHINE_CASING);
    public static final RegistryObject<Block> COILED_MACHINE_CASING_SLAB =
            slab("coiled_machine_casing_slab", COILED_MACHINE_CASING);

    /**
     * The panels use a different map colour from the casings but otherwise the same metal
     * properties.
     */
    public static final RegistryObject<Block> MACHINE_PANEL =
            block("machine_panel",
                    () -> new Block(metal(MapColor.f_283818_)));
    public static final RegistryObject<Block> MACHINE_PANEL_STAIRS =
            stairs("machine_panel_stairs", MACHINE_PANEL);
    public static final RegistryObject<Block> MACHINE_PANEL_SLAB =
            slab("machine_panel_slab", MACHINE_PANEL);

    public static final RegistryObject<Block> LINED_MACHINE_PANEL =
            block("lined_machine_panel",
                    () -> new Block(metal(MapColor.f_283818_)));
    public static final RegistryObject<Block> LINED_MACHINE_PANEL_STAIRS =
            stairs("lined_machine_panel_stairs", LINED_MACHINE_PANEL);
    public static final RegistryObject<Block> LINED_MACHINE_PANEL_SLAB =
            slab("lined_machine_panel_slab", LINED_MACHINE_PANEL);

    public static final RegistryObject<Block> QI_CIRCUIT_PANEL =
            block("qi_circuit_panel",
                    () -> new Block(metal(MapColor.f_283818_)));
    public static final RegistryObject<Block> QI_CIRCUIT_PANEL_STAIRS =
            stairs("qi_circuit_panel_stairs", QI_CIRCUIT_PANEL);
    public static final RegistryObject<Block> QI_CIRCUIT_PANEL_SLAB =
            slab("qi_circuit_panel_slab", QI_CIRCUIT_PANEL);

    // ---- glass, grilles, light --------------------------------------------

    public static final RegistryObject<Block> BLACK_GLASS =
            block("black_glass", () -> new GlassBlock(glass()));

    /**
     * The frame and the catwalk share the see-through frame properties, and the catwalk uses its
     * own CatwalkBlock class.
     */
    public static final RegistryObject<Block> MACHINE_FRAME =
            block("machine_frame", () -> new Block(frame()));

    public static final RegistryObject<Block> CATWALK_GRATING =
            block("catwalk_grating", () -> new CatwalkBlock(frame()));

    /** One lamp per dye, keyed by dye name. */
    public static final Map<String, RegistryObject<Block>> QI_LAMPS = lamps();

    private BlackTechDecor() {
    }

    // =========================================================================

    /** Answers no to any block state predicate. */
    private static boolean never(final Object state, final Object level, final Object pos) {
        // This returns false whatever it is given, so one method reference can serve each
        // three-argument state predicate.
        return false;
    }

    private static BlockBehaviour.Properties metal(final MapColor colour) {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(colour)
                .m_60913_(METAL_HARDNESS, METAL_RESISTANCE)
                .m_60918_(SoundType.f_56743_)
                .m_280658_(NoteBlockInstrument.IRON_XYLOPHONE)
                .m_60999_();
    }

    /** Non-occluding, no spawns, no redstone, no suffocation, no view blocking. */
    private static BlockBehaviour.Properties seeThrough(final BlockBehaviour.Properties properties) {
        // The one four-argument predicate gets its own lambda, which also always answers false,
        // and the three three-argument predicates share never.
        return properties
                .m_60955_()
                .m_60922_((state, level, pos, type) -> false)
                .m_60924_(BlackTechDecor::never)
                .m_60960_(BlackTechDecor::never)
                .m_60971_(BlackTechDecor::never);
    }

    private static BlockBehaviour.Properties glass() {
        // Glass uses the lowest hardness, 1.5, but keeps the metal resistance, and it has the
        // glass sound and the HAT instrument.
        return seeThrough(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(GLASS_HARDNESS, METAL_RESISTANCE)
                .m_60918_(SoundType.f_56744_)
                .m_280658_(NoteBlockInstrument.HAT));
    }

    private static BlockBehaviour.Properties frame() {
        // The frame is see-through like glass but keeps the m_60999_ step that the metal blocks
        // use.
        return seeThrough(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283818_)
                .m_60913_(FRAME_HARDNESS, METAL_RESISTANCE)
                .m_60918_(SoundType.f_56743_)
                .m_60999_());
    }

    private static BlockBehaviour.Properties lamp(final String dye) {
        // The dye string is resolved with DyeColor.WHITE as the fallback argument. Every state
        // returns light 15, and the last predicate always answers true.
        return BlockBehaviour.Properties.m_284310_()
                .m_284268_(DyeColor.m_41057_(dye, DyeColor.WHITE))
                .m_60913_(LAMP_HARDNESS, METAL_RESISTANCE)
                .m_60918_(SoundType.f_56744_)
                .m_280658_(NoteBlockInstrument.HAT)
                .m_60953_(state -> 15)
                .m_60991_((state, level, pos) -> true);
    }

    // =========================================================================

    private static RegistryObject<Block> block(final String name, final Supplier<Block> make) {
        // The item supplier resolves the block only when items are registered, after the block
        // itself exists.
        final RegistryObject<Block> block = BLOCKS.register(name, make);
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /** Stairs copying the base block's properties. */
    private static RegistryObject<Block> stairs(final String name, final RegistryObject<Block> base) {
        // base.get() is read inside the supplier, so the properties and default state are copied
        // from the base block once it has been built, and not while the class initialises.
        return block(name, () -> new StairBlock(() -> base.get().m_49966_(),
                BlockBehaviour.Properties.m_60926_(base.get())));
    }

    /** A slab for the block. */
    private static RegistryObject<Block> slab(final String name, final RegistryObject<Block> base) {
        return block(name, () -> new SlabBlock(BlockBehaviour.Properties.m_60926_(base.get())));
    }

    private static Map<String, RegistryObject<Block>> lamps() {
        // A LinkedHashMap keeps the iteration order of DecorRules.DYES, so lamps are registered
        // and listed in that order.
        final Map<String, RegistryObject<Block>> lamps = new LinkedHashMap<>();
        for (final String dye : DecorRules.DYES) {
            // The for-each variable is fresh on each pass, so every lamp's supplier captures its
            // own dye.
            lamps.put(dye, block(DecorRules.lampName(dye), () -> new Block(lamp(dye))));
        }
        return Collections.unmodifiableMap(lamps);
    }

    private static void fillTab(final BuildCreativeModeTabContentsEvent event) {
        // Only the shared tab is filled, and items go in the order they were registered: casings,
        // panels, glass, frame, catwalk, then lamps.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (final RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    public static void register(final IEventBus modBus) {
        // The blocks and items must be bound to the mod bus before registration events fire, or
        // none of the entries above are registered.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BlackTechDecor::fillTab);
    }
}
