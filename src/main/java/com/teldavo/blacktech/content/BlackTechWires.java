/*
 * Registers the conduit content under the "sample_black_tech" namespace: thin single-current wires
 * in five grades, full-block panels and bundles, catwalk gratings, two-current combo conduits,
 * power adapters and a wrench. Each helper registers a block, then an item whose supplier looks up
 * that registered block, then adds the block's holder to a list. The block-entity types later turn
 * those lists into block arrays, so one type serves every block in a list. Static fields
 * initialise in textual order, so each list must be declared above the first helper call that
 * fills it. register attaches all three deferred registers to the mod bus, and fillTab puts every
 * registered item into one creative tab.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * All conduit and cable content.
 *
 * Currents are plain ints: 0 electric (FE), 1 spirit, 2 intelligent (ISE),
 * 3 fluid.
 */
public final class BlackTechWires {
    /**
     * Every block in this class is registered here first, and each item supplier resolves its
     * block from the holder this register returns.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "sample_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "sample_black_tech");
    /**
     * Suppliers in this register read the role lists, which are filled during class
     * initialisation, well before any supplier runs.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sample_black_tech");

    // ── thin straights ──────────────────────────────────────────────────────

    private static BlockBehaviour.Properties thin(MapColor color) {
        // Used by thin wires and combo conduits; each call builds a new Properties chain, so no
        // two blocks share one Properties instance.
        return BlockBehaviour.Properties.m_284310_().m_284180_(color).m_60913_(2.0F, 6.0F)
                .m_60918_(SoundType.f_56743_).m_60955_().m_60999_();
    }

    /**
     * Rarity by grade: grades 0 to 2 keep the default, grade 3 gets UNCOMMON, and grade 4 or above
     * gets RARE. Grade 4 fails the first test and passes the second, so Rarity is set at most
     * once. Negative grades also keep the default.
     */
    private static Item.Properties item(int grade) {
        Item.Properties p = new Item.Properties();
        if (grade == 3) {
            p.m_41497_(Rarity.UNCOMMON);
        }
        if (grade >= 4) {
            p.m_41497_(Rarity.RARE);
        }
        return p;
    }

    /** Role buckets, filled by {@link #wire}. */
    private static final java.util.List<RegistryObject<Block>> FE_WIRES = new java.util.ArrayList<>();
    private static final java.util.List<RegistryObject<Block>> ISE_WIRES = new java.util.ArrayList<>();
    private static final java.util.List<RegistryObject<Block>> FLUID_WIRES = new java.util.ArrayList<>();

    /**
     * One registration for every single-current wire: the block, its item built
     * from the registered block, and the role bucket for its current.
     */
    private static RegistryObject<Block> wire(String path, int type, int grade, String panel,
                                              java.util.function.Supplier<Block> block) {
        // The block is registered before the item so the item supplier can capture the holder;
        // holder.get() runs only when that supplier is invoked.
        var holder = BLOCKS.register(path, block);
        ITEMS.register(path, () -> new WireItem(holder.get(), type, grade, panel, item(grade)));
        // Spirit (1) matches none of these tests, and neither does any value outside 0 to 3, so
        // such blocks join no bucket and get no block-entity type from this class.
        if (type == 0) {
            FE_WIRES.add(holder);
        }
        if (type == 2) {
            ISE_WIRES.add(holder);
        }
        if (type == 3) {
            FLUID_WIRES.add(holder);
        }
        return holder;
    }

    private static RegistryObject<Block> thinWire(String path, int type, int grade, MapColor color) {
        // Thin wires pass a null panel, unlike the "block" and "catwalk" panels of the full and
        // grating variants.
        return wire(path, type, grade, null,
                () -> new ThinWireBlock(thin(color), type, grade));
    }

    /**
     * For example, "fe_cable" has current 0 and grade 0, so it gets default rarity, ThinWireBlock,
     * and a place in FE_WIRES.
     */
    public static final RegistryObject<Block> FE_CABLE = thinWire("fe_cable", 0, 0, MapColor.f_283750_);
    public static final RegistryObject<Block> MID_FE_CABLE = thinWire("mid_fe_cable", 0, 1, MapColor.f_283750_);
    public static final RegistryObject<Block> HIGH_FE_CABLE = thinWire("high_fe_cable", 0, 2, MapColor.f_283750_);
    public static final RegistryObject<Block> SUPREME_FE_CABLE = thinWire("supreme_fe_cable", 0, 3, MapColor.f_283750_);
    public static final RegistryObject<Block> IMMORTAL_FE_CABLE = thinWire("immortal_fe_cable", 0, 4, MapColor.f_283750_);
    /**
     * Holders are listed in grade order, so the index in this list equals the grade (0 to 4); the
     * same holds for the ISE and fluid lists below.
     */
    public static final List<RegistryObject<Block>> FE_CABLES =
            List.of(FE_CABLE, MID_FE_CABLE, HIGH_FE_CABLE, SUPREME_FE_CABLE, IMMORTAL_FE_CABLE);

    public static final RegistryObject<Block> ISE_CONDUIT = thinWire("ise_conduit", 2, 0, MapColor.f_283757_);
    public static final RegistryObject<Block> MID_ISE_CONDUIT = thinWire("mid_ise_conduit", 2, 1, MapColor.f_283757_);
    public static final RegistryObject<Block> HIGH_ISE_CONDUIT = thinWire("high_ise_conduit", 2, 2, MapColor.f_283757_);
    public static final RegistryObject<Block> SUPREME_ISE_CONDUIT = thinWire("supreme_ise_conduit", 2, 3, MapColor.f_283757_);
    public static final RegistryObject<Block> IMMORTAL_ISE_CONDUIT = thinWire("immortal_ise_conduit", 2, 4, MapColor.f_283757_);
    public static final List<RegistryObject<Block>> ISE_CONDUITS =
            List.of(ISE_CONDUIT, MID_ISE_CONDUIT, HIGH_ISE_CONDUIT, SUPREME_ISE_CONDUIT, IMMORTAL_ISE_CONDUIT);

    public static final RegistryObject<Block> FLUID_PIPE = thinWire("fluid_pipe", 3, 0, MapColor.f_283869_);
    public static final RegistryObject<Block> MID_FLUID_PIPE = thinWire("mid_fluid_pipe", 3, 1, MapColor.f_283869_);
    public static final RegistryObject<Block> HIGH_FLUID_PIPE = thinWire("high_fluid_pipe", 3, 2, MapColor.f_283869_);
    public static final RegistryObject<Block> SUPREME_FLUID_PIPE = thinWire("supreme_fluid_pipe", 3, 3, MapColor.f_283869_);
    public static final RegistryObject<Block> IMMORTAL_FLUID_PIPE = thinWire("immortal_fluid_pipe", 3, 4, MapColor.f_283869_);
    public static final List<RegistryObject<Block>> FLUID_PIPES =
            List.of(FLUID_PIPE, MID_FLUID_PIPE, HIGH_FLUID_PIPE, SUPREME_FLUID_PIPE, IMMORTAL_FLUID_PIPE);

    // ── full-block cover panels ─────────────────────────────────────────────

    private static BlockBehaviour.Properties full(MapColor color) {
        // Same chain as thin except that the first strength argument is 4.0F and there is no
        // m_60955_ call.
        return BlockBehaviour.Properties.m_284310_().m_284180_(color).m_60913_(4.0F, 6.0F)
                .m_60918_(SoundType.f_56743_).m_60999_();
    }

    /**
     * Panels all use one map colour, while bundles use their current's colour. Grade is fixed at
     * 0, so every item here has default rarity.
     */
    public static final RegistryObject<Block> FE_CABLE_PANEL = fullWire("fe_cable_panel", 0, MapColor.f_283818_);
    public static final RegistryObject<Block> FE_CABLE_BUNDLE = fullWire("fe_cable_bundle", 0, MapColor.f_283750_);
    public static final RegistryObject<Block> SPIRIT_CONDUIT_PANEL = fullWire("spirit_conduit_panel", 1, MapColor.f_283818_);
    public static final RegistryObject<Block> SPIRIT_CONDUIT_BUNDLE = fullWire("spirit_conduit_bundle", 1, MapColor.f_283916_);
    public static final RegistryObject<Block> ISE_CONDUIT_PANEL = fullWire("ise_conduit_panel", 2, MapColor.f_283818_);
    public static final RegistryObject<Block> ISE_CONDUIT_BUNDLE = fullWire("ise_conduit_bundle", 2, MapColor.f_283757_);
    public static final RegistryObject<Block> FLUID_PIPE_PANEL = fullWire("fluid_pipe_panel", 3, MapColor.f_283818_);
    public static final RegistryObject<Block> FLUID_PIPE_BUNDLE = fullWire("fluid_pipe_bundle", 3, MapColor.f_283869_);

    // Block predicate that always answers no.
    private static boolean never(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    /**
     * A full-block wire: spirit lines get the plain block, every other current
     * the working variant.
     */
    private static RegistryObject<Block> fullWire(String path, int type, MapColor color) {
        // The current is tested inside the supplier, at block construction. For example,
        // spirit_conduit_panel (type 1) becomes a plain FullWireBlock, while fe_cable_panel (type
        // 0) becomes FullWireBlock.Working.
        return wire(path, type, 0, "block",
                () -> type == 1
                        ? new FullWireBlock(full(color), type)
                        : new FullWireBlock.Working(full(color), type));
    }

    // ── catwalk gratings ────────────────────────────────────────────────────

    /** Grating properties: no occlusion, no spawns, never conducting, suffocating or view-blocking. */
    private static BlockBehaviour.Properties grating() {
        // m_60922_ takes a four-argument predicate, so it gets its own lambda; the three hooks
        // that take three-argument predicates share never. Every hook answers false.
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_)
                .m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60999_()
                .m_60955_()
                .m_60922_((state, level, pos, type) -> false)
                .m_60924_(BlackTechWires::never)
                .m_60960_(BlackTechWires::never)
                .m_60971_(BlackTechWires::never);
    }

    private static RegistryObject<Block> catwalkWire(String path, int type) {
        // The same spirit/Working split as fullWire, with the "catwalk" panel and grade 0.
        return wire(path, type, 0, "catwalk",
                () -> type == 1
                        ? new CatwalkWireBlock(grating(), type)
                        : new CatwalkWireBlock.Working(grating(), type));
    }

    /**
     * No fluid grating exists, so FLUID_WIRES ends up with the five pipes plus the fluid panel and
     * bundle.
     */
    public static final RegistryObject<Block> FE_CATWALK_GRATING = catwalkWire("fe_catwalk_grating", 0);
    public static final RegistryObject<Block> SPIRIT_CATWALK_GRATING = catwalkWire("spirit_catwalk_grating", 1);
    public static final RegistryObject<Block> ISE_CATWALK_GRATING = catwalkWire("ise_catwalk_grating", 2);

    // ── combo conduits ──────────────────────────────────────────────────────

    private static final java.util.List<RegistryObject<Block>> COMBO_WIRES = new java.util.ArrayList<>();

    /**
     * Unlike wire, this never touches the role buckets. Every combo goes only into COMBO_WIRES,
     * whatever its primary and secondary currents, so all combos share the single combo
     * block-entity type.
     */
    private static RegistryObject<Block> comboWire(String path, int primary, int secondary,
                                                   int grade, MapColor color) {
        RegistryObject<Block> holder = BLOCKS.register(path,
                () -> new ComboWireBlock(thin(color), primary, secondary, grade));
        ITEMS.register(path, () -> new ComboWireItem(holder.get(), primary, secondary, grade,
                item(grade)));
        COMBO_WIRES.add(holder);
        return holder;
    }

    /**
     * There are six current pairs times five grades, which gives 30 combos. The map colour follows
     * the primary current: 0 and 1 each have their own colour, and primary 2 uses the ISE colour.
     */
    public static final RegistryObject<Block> FE_SE_CONDUIT =
            comboWire("fe_se_conduit", 0, 1, 0, MapColor.f_283750_);
    public static final RegistryObject<Block> MID_FE_SE_CONDUIT =
            comboWire("mid_fe_se_conduit", 0, 1, 1, MapColor.f_283750_);
    public static final RegistryObject<Block> HIGH_FE_SE_CONDUIT =
            comboWire("high_fe_se_conduit", 0, 1, 2, MapColor.f_283750_);
    public static final RegistryObject<Block> SUPREME_FE_SE_CONDUIT =
            comboWire("supreme_fe_se_conduit", 0, 1, 3, MapColor.f_283750_);
    public static final RegistryObject<Block> IMMORTAL_FE_SE_CONDUIT =
            comboWire("immortal_fe_se_conduit", 0, 1, 4, MapColor.f_283750_);

    public static final RegistryObject<Block> FE_ISE_CONDUIT =
            comboWire("fe_ise_conduit", 0, 2, 0, MapColor.f_283750_);
    public static final RegistryObject<Block> MID_FE_ISE_CONDUIT =
            comboWire("mid_fe_ise_conduit", 0, 2, 1, MapColor.f_283750_);
    public static final RegistryObject<Block> HIGH_FE_ISE_CONDUIT =
            comboWire("high_fe_ise_conduit", 0, 2, 2, MapColor.f_283750_);
    public static final RegistryObject<Block> SUPREME_FE_ISE_CONDUIT =
            comboWire("supreme_fe_ise_conduit", 0, 2, 3, MapColor.f_283750_);
    public static final RegistryObject<Block> IMMORTAL_FE_ISE_CONDUIT =
            comboWire("immortal_fe_ise_conduit", 0, 2, 4, MapColor.f_283750_);

    public static final RegistryObject<Block> FE_FLUID_CONDUIT =
            comboWire("fe_fluid_conduit", 0, 3, 0, MapColor.f_283750_);
    public static final RegistryObject<Block> MID_FE_FLUID_CONDUIT =
            comboWire("mid_fe_fluid_conduit", 0, 3, 1, MapColor.f_283750_);
    public static final RegistryObject<Block> HIGH_FE_FLUID_CONDUIT =
            comboWire("high_fe_fluid_conduit", 0, 3, 2, MapColor.f_283750_);
    public static final RegistryObject<Block> SUPREME_FE_FLUID_CONDUIT =
            comboWire("supreme_fe_fluid_conduit", 0, 3, 3, MapColor.f_283750_);
    public static final RegistryObject<Block> IMMORTAL_FE_FLUID_CONDUIT =
            comboWire("immortal_fe_fluid_conduit", 0, 3, 4, MapColor.f_283750_);

    public static final RegistryObject<Block> SE_ISE_CONDUIT =
            comboWire("se_ise_conduit", 1, 2, 0, MapColor.f_283916_);
    public static final RegistryObject<Block> MID_SE_ISE_CONDUIT =
            comboWire("mid_se_ise_conduit", 1, 2, 1, MapColor.f_283916_);
    public static final RegistryObject<Block> HIGH_SE_ISE_CONDUIT =
            comboWire("high_se_ise_conduit", 1, 2, 2, MapColor.f_283916_);
    public static final RegistryObject<Block> SUPREME_SE_ISE_CONDUIT =
            comboWire("supreme_se_ise_conduit", 1, 2, 3, MapColor.f_283916_);
    public static final RegistryObject<Block> IMMORTAL_SE_ISE_CONDUIT =
            comboWire("immortal_se_ise_conduit", 1, 2, 4, MapColor.f_283916_);

    public static final RegistryObject<Block> SE_FLUID_CONDUIT =
            comboWire("se_fluid_conduit", 1, 3, 0, MapColor.f_283916_);
    public static final RegistryObject<Block> MID_SE_FLUID_CONDUIT =
            comboWire("mid_se_fluid_conduit", 1, 3, 1, MapColor.f_283916_);
    public static final RegistryObject<Block> HIGH_SE_FLUID_CONDUIT =
            comboWire("high_se_fluid_conduit", 1, 3, 2, MapColor.f_283916_);
    public static final RegistryObject<Block> SUPREME_SE_FLUID_CONDUIT =
            comboWire("supreme_se_fluid_conduit", 1, 3, 3, MapColor.f_283916_);
    public static final RegistryObject<Block> IMMORTAL_SE_FLUID_CONDUIT =
            comboWire("immortal_se_fluid_conduit", 1, 3, 4, MapColor.f_283916_);

    public static final RegistryObject<Block> ISE_FLUID_CONDUIT =
            comboWire("ise_fluid_conduit", 2, 3, 0, MapColor.f_283757_);
    public static final RegistryObject<Block> MID_ISE_FLUID_CONDUIT =
            comboWire("mid_ise_fluid_conduit", 2, 3, 1, MapColor.f_283757_);
    public static final RegistryObject<Block> HIGH_ISE_FLUID_CONDUIT =
            comboWire("high_ise_fluid_conduit", 2, 3, 2, MapColor.f_283757_);
    public static final RegistryObject<Block> SUPREME_ISE_FLUID_CONDUIT =
            comboWire("supreme_ise_fluid_conduit", 2, 3, 3, MapColor.f_283757_);
    /**
     * This is the last combo. COMBO_CONDUITS below copies COMBO_WIRES after this line, so its
     * immutable copy holds all 30 holders. A combo declared below the copy would still reach
     * COMBO_WIRES and the combo type but be missing from the copy.
     */
    public static final RegistryObject<Block> IMMORTAL_ISE_FLUID_CONDUIT =
            comboWire("immortal_ise_fluid_conduit", 2, 3, 4, MapColor.f_283757_);

    /** Every combo conduit. */
    public static final List<RegistryObject<Block>> COMBO_CONDUITS = List.copyOf(COMBO_WIRES);

    // ── power adapters ──────────────────────────────────────────────────────

    private static BlockBehaviour.Properties plate() {
        // Adapters use one fixed map colour regardless of grade; only the item rarity varies with
        // grade.
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                .m_60913_(2.0F, 6.0F).m_60918_(SoundType.f_56743_).m_60955_().m_60999_();
    }

    /**
     * This list must stay above the adapter calls, because adapter adds to it while the static
     * fields are being initialised.
     */
    private static final java.util.List<RegistryObject<Block>> ADAPTERS = new java.util.ArrayList<>();

    /** An adapter block and its item twin, registered together like a wire. */
    private static RegistryObject<Block> adapter(String path, int grade) {
        // Same block-then-item order as wire, so the item supplier can resolve holder.get().
        RegistryObject<Block> holder = BLOCKS.register(path, () -> new PowerAdapterBlock(plate(), grade));
        ITEMS.register(path, () -> new PowerAdapterItem(holder.get(), grade, item(grade)));
        ADAPTERS.add(holder);
        return holder;
    }

    public static final RegistryObject<Block> POWER_ADAPTER = adapter("power_adapter", 0);
    public static final RegistryObject<Block> MID_POWER_ADAPTER = adapter("mid_power_adapter", 1);
    public static final RegistryObject<Block> HIGH_POWER_ADAPTER = adapter("high_power_adapter", 2);
    public static final RegistryObject<Block> SUPREME_POWER_ADAPTER = adapter("supreme_power_adapter", 3);
    public static final RegistryObject<Block> IMMORTAL_POWER_ADAPTER = adapter("immortal_power_adapter", 4);
    /**
     * Listed in grade order, so the index equals the grade.
     */
    public static final List<RegistryObject<Block>> POWER_ADAPTERS = List.of(
            POWER_ADAPTER, MID_POWER_ADAPTER, HIGH_POWER_ADAPTER,
            SUPREME_POWER_ADAPTER, IMMORTAL_POWER_ADAPTER);

    // ── tools ───────────────────────────────────────────────────────────────

    public static final RegistryObject<Item> ENGINEERS_WRENCH =
            ITEMS.register("engineers_wrench",
                    () -> new WrenchItem(new Item.Properties().m_41487_(1)));

    // ── block entities (one per role, shared by every block in the role) ────

    private static Block[] blocks(List<RegistryObject<Block>> wires) {
        // Resolves each holder in list order. The get() calls work only once blocks are
        // registered, which is why this is called only from inside the TYPES suppliers. An empty
        // list gives an empty array.
        Block[] blocks = new Block[wires.size()];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = wires.get(i).get();
        }
        return blocks;
    }

    /**
     * Covers everything in FE_WIRES: the five thin cables plus the FE panel, bundle and catwalk
     * grating.
     */
    public static final RegistryObject<BlockEntityType<EnergyCableBlockEntity>> FE_WIRE_TYPE =
            TYPES.register("fe_wire", () -> BlockEntityType.Builder.m_155273_(
                    EnergyCableBlockEntity::new, blocks(FE_WIRES)).m_58966_(null));
    /**
     * Covers the five ISE conduits plus the ISE panel, bundle and catwalk grating.
     */
    public static final RegistryObject<BlockEntityType<ImmortalConduitBlockEntity>> ISE_WIRE_TYPE =
            TYPES.register("ise_wire", () -> BlockEntityType.Builder.m_155273_(
                    ImmortalConduitBlockEntity::new, blocks(ISE_WIRES)).m_58966_(null));
    /**
     * Covers the five fluid pipes plus the fluid panel and bundle.
     */
    public static final RegistryObject<BlockEntityType<FluidPipeBlockEntity>> FLUID_WIRE_TYPE =
            TYPES.register("fluid_wire", () -> BlockEntityType.Builder.m_155273_(
                    FluidPipeBlockEntity::new, blocks(FLUID_WIRES)).m_58966_(null));

    /**
     * Built from COMBO_WIRES rather than COMBO_CONDUITS; both hold the same 30 holders.
     */
    public static final RegistryObject<BlockEntityType<ComboWireBlockEntity>> COMBO_WIRE_TYPE =
            TYPES.register("combo_wire", () -> BlockEntityType.Builder.m_155273_(
                    ComboWireBlockEntity::new, blocks(COMBO_WIRES)).m_58966_(null));

    /**
     * One type is shared by all five adapter grades.
     */
    public static final RegistryObject<BlockEntityType<PowerAdapterBlockEntity>> POWER_ADAPTER_TYPE =
            TYPES.register("power_adapter", () -> BlockEntityType.Builder.m_155273_(
                    PowerAdapterBlockEntity::new, blocks(ADAPTERS)).m_58966_(null));

    /** Creates the block entity for a single-current wire, or null for currents without one. */
    static BlockEntity newWire(int role, BlockPos pos, BlockState state) {
        // The roles match the bucket tests in wire, so a block gets an entity here exactly when
        // its block-entity type lists it. Spirit (1) or any other value returns null.
        return switch (role) {
            case 0 -> new EnergyCableBlockEntity(pos, state);
            case 2 -> new ImmortalConduitBlockEntity(pos, state);
            case 3 -> new FluidPipeBlockEntity(pos, state);
            default -> null;
        };
    }

    /**
     * Returns null when level.m_5776_() is true or the role is outside 0, 2 and 3; role 1, for
     * example, gets no ticker. Otherwise one generic lambda is returned and cast to the caller's
     * T, which is why the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> BlockEntityTicker<T> ticker(Level level, int role) {
        if (level.m_5776_() || (role != 0 && role != 3 && role != 2)) {
            return null;
        }
        return (lvl, p, st, be) -> {
            // Dispatch goes by runtime class, not by role. An entity of none of the three classes,
            // such as a combo or adapter entity, is skipped without error.
            if (be instanceof EnergyCableBlockEntity cable) {
                cable.serverTick();
            } else if (be instanceof FluidPipeBlockEntity fluid) {
                fluid.serverTick();
            } else if (be instanceof ImmortalConduitBlockEntity ise) {
                ise.serverTick();
            }
        };
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per creative tab; every tab except BlackTechBlocks.TAB returns here
        // untouched.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Adds every item registered through ITEMS, including the wrench and every wire, combo and
        // adapter item.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * Only static members are used, so no instance can be made.
     */
    private BlackTechWires() {
    }

    public static void register(IEventBus modBus) {
        // All three registers must be attached before the mod bus fires its registry events; a
        // register left out would have none of its entries registered.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        // The tab listener goes on the same mod bus as the registers.
        modBus.addListener(BlackTechWires::fillTab);
    }
}
