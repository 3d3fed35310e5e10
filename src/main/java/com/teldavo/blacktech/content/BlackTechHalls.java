/*
 * Registers the hall decor blocks, an item for each of them, and one block entity type that every
 * sliding door shares, all under the teldavo_black_tech namespace on three deferred registers.
 * During static initialisation, the code walks the name lists from HallRules, DecorRules and
 * DoorRules. Each helper call registers a block and queues an item of the same name, so every
 * block here gets its item in the same pass. METAL, LIGHTS and DOORS keep those registry handles
 * in insertion order, as read-only maps. Nothing is built until register hands the three registers
 * to the mod event bus, which also adds the creative-tab filler.
 */
package com.teldavo.blacktech.content;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The hall decor: metal blocks with their stairs/slabs, the lights in each colour, the
 * sliding doors and the quick switch — registered out of data ({@link HallRules},
 * {@link DecorRules}, {@link DoorRules}).
 *
 * <p>{@code LIGHTS}/{@code DOORS} are public so other code can reference them.
 */
public final class BlackTechHalls {
    private BlackTechHalls() {}

    /**
     * Every block on this register goes through one of the block(...) helpers, which also puts an
     * item of the same name on ITEMS, so the two registers stay in step name for name.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    /**
     * Holds only the sliding-door type. The machine types sit on a separate register in
     * BlackTechMachines with the same namespace, so names must not clash across the two.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");

    /**
     * Only light(...) reads this, as the first of its two strength values, paired with 6.0.
     */
    public static final float LIGHT_HARDNESS = 2.0F;

    // ---- metal: base + stairs + slab for each metal block --------------------------
    public static final Map<String, RegistryObject<Block>> METAL = metals();

    // ---- lights: glowing pillars, then every light suffix, in each colour ----------
    public static final Map<String, RegistryObject<Block>> LIGHTS = lights();

    // ---- doors + its block entity (every door shares one), then its quick switch ---
    public static final Map<String, RegistryObject<Block>> DOORS = doors();

    /** The block entity every sliding door shares. */
    public static final RegistryObject<BlockEntityType<SlidingDoorBlockEntity>> SLIDING_DOOR_TYPE =
            TYPES.register("sliding_door", () -> BlockEntityType.Builder
                    .m_155273_(SlidingDoorBlockEntity::new, DOORS.values().stream()
                            .map(RegistryObject::get).toArray(Block[]::new))
                    .m_58966_(null));

    /**
     * Only qiSwitch() reads this, so the lever and the button always share it.
     */
    public static final float SWITCH_HARDNESS = 0.5F;

    /** The quick switch, as a lever and as a button. */
    public static final RegistryObject<Block> QI_SWITCH =
            block("qi_switch", () -> new QiSwitchBlock(qiSwitch(), false), List.of("qi_switch"));
    /**
     * Same block class and tooltip key as QI_SWITCH; only the boolean handed to QiSwitchBlock
     * differs, true here and false for the lever.
     */
    public static final RegistryObject<Block> QI_BUTTON =
            block("qi_button", () -> new QiSwitchBlock(qiSwitch(), true), List.of("qi_switch"));

    /** The Qi Link item. */
    public static final RegistryObject<Item> QI_LINK =
            ITEMS.register("qi_link", () -> new QiLinkItem(new Item.Properties()));

    // ---- helpers ------------------------------------------------------------------

    private static BlockBehaviour.Properties metal(MapColor colour) {
        // Shared base for every metal block and for the glowing pillars; the map colour is its
        // only input, and metals() copies the result onto stairs and slabs.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(colour)
                .m_60913_(4.0F, 6.0F)
                .m_60918_(SoundType.f_56743_)
                .m_280658_(NoteBlockInstrument.IRON_XYLOPHONE)
                .m_60999_();
    }

    /** Metal in the dye's colour, glowing at light level 10. */
    private static BlockBehaviour.Properties pillar(String dye) {
        // DyeColor.WHITE is passed as the lookup's fallback, so a dye name the lookup does not
        // know gives a white pillar instead of an error.
        return metal(DyeColor.m_41057_(dye, DyeColor.WHITE).m_284406_())
                .m_60953_(state -> 10);
    }

    private static BlockBehaviour.Properties light(String dye, String suffix) {
        // Looked up once per block when its properties are built; the lambda below captures it, so
        // HallRules is not consulted on each state query.
        int level = HallRules.lightOf(suffix);
        // Only these two suffixes pick the other sound; panels, strips and any other suffix get
        // the same sound that see-through doors use.
        boolean hanging = "_hanging_lamp".equals(suffix) || "_qi_lantern".equals(suffix);
        // Unlike metal(), the colour here comes straight from the dye, again with white as the
        // fallback for an unknown name.
        return BlockBehaviour.Properties.m_284310_()
                .m_284268_(DyeColor.m_41057_(dye, DyeColor.WHITE))
                .m_60913_(LIGHT_HARDNESS, 6.0F)
                .m_60918_(hanging ? SoundType.f_56762_ : SoundType.f_56744_)
                .m_280658_(NoteBlockInstrument.HAT)
                .m_60955_()
                .m_278166_(PushReaction.DESTROY)
                .m_60953_(state -> QiLightBlock.light(state, level));
    }

    /**
     * This two-argument form gives a plain BlockItem with no tooltips; metals() is its only
     * caller.
     */
    private static RegistryObject<Block> block(String name, Supplier<Block> make) {
        RegistryObject<Block> block = BLOCKS.register(name, make);
        // block.get() must stay inside the supplier: the block only exists once the registry event
        // has run, so calling it here would fail.
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        return block;
    }

    /** Like {@link #block}, but the item carries the given tooltip keys. */
    private static RegistryObject<Block> block(String name, Supplier<Block> make,
                                               List<String> tooltips) {
        RegistryObject<Block> block = BLOCKS.register(name, make);
        ITEMS.register(name, () -> new HallBlockItem(block.get(), new Item.Properties(), tooltips));
        return block;
    }

    /**
     * Glowing pillars get only their own key, strip lights get their own key plus light_switch,
     * and every other suffix (such as _panel_light or _qi_lantern) gets light_switch alone.
     */
    private static List<String> tooltips(String suffix) {
        if ("_glowing_pillar".equals(suffix)) return List.of("glowing_pillar");
        if ("_strip_light".equals(suffix)) return List.of("strip_light", "light_switch");
        return List.of("light_switch");
    }

    // ---- metal registration -------------------------------------------------------

    private static Map<String, RegistryObject<Block>> metals() {
        // Insertion order puts each base block directly before its stairs and slab.
        Map<String, RegistryObject<Block>> out = new LinkedHashMap<>();
        for (String name : HallRules.METAL) {
            // Every metal block gets the same map colour, whatever its name.
            RegistryObject<Block> base = block(name, () -> new Block(metal(MapColor.f_283927_)));
            out.put(name, base);
            // Stairs and slab copy the base block's properties.
            out.put(HallRules.stairsOf(name), block(HallRules.stairsOf(name),
                    () -> new StairBlock(() -> base.get().m_49966_(),
                            BlockBehaviour.Properties.m_60926_(base.get()))));
            out.put(HallRules.slabOf(name), block(HallRules.slabOf(name),
                    () -> new SlabBlock(BlockBehaviour.Properties.m_60926_(base.get()))));
        }
        return Collections.unmodifiableMap(out);
    }

    // ---- light registration -------------------------------------------------------

    private static Map<String, RegistryObject<Block>> lights() {
        Map<String, RegistryObject<Block>> out = new LinkedHashMap<>();
        // Pillars come first for every dye, then each suffix in turn across all dyes, so LIGHTS is
        // grouped by suffix. With dyes red and blue and suffixes A and B, the order is red pillar,
        // blue pillar, red A, blue A, red B, blue B.
        for (String dye : DecorRules.DYES) {
            String pillar = HallRules.named(dye, "_glowing_pillar");
            out.put(pillar, block(pillar, () -> new GlowingPillarBlock(pillar(dye)),
                    tooltips("_glowing_pillar")));
        }
        for (String suffix : HallRules.LIGHT_SUFFIXES) {
            for (String dye : DecorRules.DYES) {
                String name = HallRules.named(dye, suffix);
                out.put(name, block(name, () -> lightBlock(dye, suffix), tooltips(suffix)));
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Any suffix other than panel and strip becomes a HangingLampBlock, with the flag true only
     * for _qi_lantern; a new suffix in HallRules would land in this last branch.
     */
    private static Block lightBlock(String dye, String suffix) {
        if ("_panel_light".equals(suffix)) return new PanelLightBlock(light(dye, suffix));
        if ("_strip_light".equals(suffix)) return new StripLightBlock(light(dye, suffix));
        return new HangingLampBlock(light(dye, suffix), "_qi_lantern".equals(suffix));
    }

    // ---- door registration --------------------------------------------------------

    /** Shared always-false predicate for the door properties. */
    private static boolean never(Object state, Object level, Object pos) {
        return false;
    }

    private static BlockBehaviour.Properties door(String name) {
        // Doors in DoorRules.SEE_THROUGH use the lights' sound; all others keep the metal sound.
        boolean seeThrough = DoorRules.SEE_THROUGH.contains(name);
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(4.0F, 6.0F)
                .m_60918_(seeThrough ? SoundType.f_56744_ : SoundType.f_56743_)
                .m_60955_()
                .m_278166_(PushReaction.BLOCK)
                .m_60922_((state, level, pos, type) -> false)
                .m_60924_(BlackTechHalls::never)
                .m_60960_(BlackTechHalls::never)
                .m_60971_(BlackTechHalls::never);
    }

    /**
     * SLIDING_DOOR_TYPE streams DOORS inside its own supplier, so every door added here becomes a
     * valid block for the shared entity type.
     */
    private static Map<String, RegistryObject<Block>> doors() {
        Map<String, RegistryObject<Block>> out = new LinkedHashMap<>();
        for (String name : DoorRules.DOORS) {
            // Every door item carries the same two tooltip keys.
            out.put(name, block(name, () -> new SlidingDoorBlock(door(name)),
                    List.of("sliding_door", "sliding_door_auto")));
        }
        return Collections.unmodifiableMap(out);
    }

    // ---- switch registration ------------------------------------------------------

    private static BlockBehaviour.Properties qiSwitch() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60978_(SWITCH_HARDNESS)
                .m_60918_(net.minecraft.world.level.block.SoundType.f_56743_)
                .m_60910_()
                .m_278166_(PushReaction.DESTROY);
    }

    /** Adds every item registered here to the main black-tech tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each creative tab being built; this returns early for any tab
        // other than BlackTechBlocks.TAB.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) return;
        // Takes every entry on ITEMS, including QI_LINK, which has no block, so a new item
        // registered here shows up in the tab with no further change.
        for (RegistryObject<Item> item : ITEMS.getEntries()) event.accept(item);
    }

    /**
     * Call once with the mod event bus before the registry events fire; otherwise none of the
     * blocks, items or the door type exist, and RegistryObject.get() on them fails.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        modBus.addListener(BlackTechHalls::fillTab);
    }
}
