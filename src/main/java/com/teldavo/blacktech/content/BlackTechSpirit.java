/*
 * Declares the spirit side of the mod: five grades each of stabilizer, spiritual energy cube and
 * spirit conduit, numbered tier 0 to 4, each registered as a block plus an item of the same name.
 * Stabilizers and cubes each share one block entity type and one menu type, built from the block
 * handles once the block registry has run. register ties everything to the mod bus: the COMMON
 * spirit config and its load and reload listeners, the SpiritualEnergy capability, the four
 * deferred registers and the creative-tab fill. The static fields must initialise in text order,
 * since the lists and types read block handles declared above them.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.SpiritConfig;

import java.util.List;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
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
 * The spirit blocks: stabilizer grades, spiritual energy cubes, spirit conduits, their block
 * entity types and screens, plus the spirit capability and config.
 */
public final class BlackTechSpirit {

    /**
     * The handle comes from a type token here, but it is tied to SpiritualEnergy only once
     * onRegisterCapabilities registers that class.
     */
    public static final Capability<SpiritualEnergy> SPIRIT =
            CapabilityManager.get(new CapabilityToken<>() {
            });

    /**
     * These registers share the mod namespace with the other content classes, so every name
     * registered here must differ from theirs.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /** Hardness of the spirit conduits. */
    public static final float CONDUIT_HARDNESS = 2.0f;

    /**
     * Shared block properties for stabilizers and the base of cubes; each call builds its chain
     * again from m_284310_, with the light callback taken from FacingMachineBlock.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283927_)
                .m_60913_(5.0f, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    /** Conduits don't occlude their neighbours, so they render as pipe rather than a solid block. */
    private static BlockBehaviour.Properties conduit() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283916_)
                .m_60913_(CONDUIT_HARDNESS, 6.0f)
                .m_60918_(SoundType.f_56743_)
                .m_60955_()
                .m_60999_();
    }

    /**
     * Tiers 0 to 2 keep the default rarity, tier 3 gets UNCOMMON and tier 4 or higher gets RARE; a
     * tier of 4 never meets the first test, so each tier makes at most one m_41497_ call.
     */
    private static Item.Properties item(int tier) {
        Item.Properties p = new Item.Properties();
        if (tier == 3) p.m_41497_(Rarity.UNCOMMON);
        if (tier >= 4) p.m_41497_(Rarity.RARE);
        return p;
    }

    /**
     * Register a stabilizer grade and its item together; the item's lines come from
     * {@link SpiritStabilizerBlockEntity#gradeLines}.
     */
    private static RegistryObject<Block> stabilizer(String name, int tier) {
        // The supplier runs at block registration, so machine() is evaluated then, not while this
        // class initialises.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new SpiritStabilizerBlock(machine(), tier));
        // block.get() inside the item supplier relies on Forge registering blocks before items.
        ITEMS.register(name, () -> new MachineItem(block.get(), item(tier), SpiritStabilizerBlockEntity::gradeLines));
        return block;
    }

    /** Machine properties, with the light level taken from the cube block. */
    private static BlockBehaviour.Properties cubeBlock() {
        return machine().m_60953_(SpiritualEnergyCubeBlock::light);
    }

    private static RegistryObject<Block> cube(String name, int tier) {
        // Same pattern as stabilizer, but the cube item receives the tier itself as well as the
        // tier-based properties.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new SpiritualEnergyCubeBlock(cubeBlock(), tier));
        ITEMS.register(name, () -> new SpiritualEnergyCubeItem(block.get(), tier, item(tier)));
        return block;
    }

    private static RegistryObject<Block> conduit(String name, int tier) {
        // The no-argument conduit() supplies properties and this overload registers; Java tells
        // them apart by their parameter lists.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new SpiritConduitBlock(conduit(), tier));
        ITEMS.register(name, () -> new SpiritConduitItem(block.get(), tier, item(tier)));
        return block;
    }

    /**
     * The argument fixes the tier: 0 plain, 1 mid, 2 high, 3 supreme, 4 immortal. For example, the
     * supreme grade gets UNCOMMON from item(3) and the immortal grade gets RARE from item(4).
     */
    public static final RegistryObject<Block> SPIRIT_STABILIZER =
            stabilizer("spirit_stabilizer", 0);
    public static final RegistryObject<Block> MID_SPIRIT_STABILIZER =
            stabilizer("mid_spirit_stabilizer", 1);
    public static final RegistryObject<Block> HIGH_SPIRIT_STABILIZER =
            stabilizer("high_spirit_stabilizer", 2);
    public static final RegistryObject<Block> SUPREME_SPIRIT_STABILIZER =
            stabilizer("supreme_spirit_stabilizer", 3);
    public static final RegistryObject<Block> IMMORTAL_SPIRIT_STABILIZER =
            stabilizer("immortal_spirit_stabilizer", 4);

    public static final RegistryObject<Block> LOW_SPIRITUAL_ENERGY_CUBE =
            cube("low_spiritual_energy_cube", 0);
    public static final RegistryObject<Block> MID_SPIRITUAL_ENERGY_CUBE =
            cube("mid_spiritual_energy_cube", 1);
    public static final RegistryObject<Block> HIGH_SPIRITUAL_ENERGY_CUBE =
            cube("high_spiritual_energy_cube", 2);
    public static final RegistryObject<Block> SUPREME_SPIRITUAL_ENERGY_CUBE =
            cube("supreme_spiritual_energy_cube", 3);
    public static final RegistryObject<Block> IMMORTAL_SPIRITUAL_ENERGY_CUBE =
            cube("immortal_spiritual_energy_cube", 4);

    public static final RegistryObject<Block> SPIRIT_CONDUIT = conduit("spirit_conduit", 0);
    public static final RegistryObject<Block> MID_SPIRIT_CONDUIT =
            conduit("mid_spirit_conduit", 1);
    public static final RegistryObject<Block> HIGH_SPIRIT_CONDUIT =
            conduit("high_spirit_conduit", 2);
    public static final RegistryObject<Block> SUPREME_SPIRIT_CONDUIT =
            conduit("supreme_spirit_conduit", 3);
    public static final RegistryObject<Block> IMMORTAL_SPIRIT_CONDUIT =
            conduit("immortal_spirit_conduit", 4);

    /**
     * Built after the five fields above and in tier order, so index equals tier, as in the two
     * lists below.
     */
    public static final List<RegistryObject<Block>> SPIRIT_STABILIZERS = List.of(
            SPIRIT_STABILIZER, MID_SPIRIT_STABILIZER, HIGH_SPIRIT_STABILIZER,
            SUPREME_SPIRIT_STABILIZER, IMMORTAL_SPIRIT_STABILIZER);

    public static final List<RegistryObject<Block>> SPIRITUAL_ENERGY_CUBES = List.of(
            LOW_SPIRITUAL_ENERGY_CUBE, MID_SPIRITUAL_ENERGY_CUBE, HIGH_SPIRITUAL_ENERGY_CUBE,
            SUPREME_SPIRITUAL_ENERGY_CUBE, IMMORTAL_SPIRITUAL_ENERGY_CUBE);

    public static final List<RegistryObject<Block>> SPIRIT_CONDUITS = List.of(
            SPIRIT_CONDUIT, MID_SPIRIT_CONDUIT, HIGH_SPIRIT_CONDUIT,
            SUPREME_SPIRIT_CONDUIT, IMMORTAL_SPIRIT_CONDUIT);

    /** One block entity type shared by all five stabilizer grades. */
    public static final RegistryObject<BlockEntityType<SpiritStabilizerBlockEntity>> SPIRIT_STABILIZER_TYPE =
            TYPES.register("spirit_stabilizer", () -> BlockEntityType.Builder
                    .m_155273_(SpiritStabilizerBlockEntity::new, SPIRIT_STABILIZER.get(),
                            MID_SPIRIT_STABILIZER.get(), HIGH_SPIRIT_STABILIZER.get(),
                            SUPREME_SPIRIT_STABILIZER.get(), IMMORTAL_SPIRIT_STABILIZER.get())
                    .m_58966_(null));

    /**
     * The five get() calls run inside the supplier, at block entity type registration, after all
     * cube blocks exist; calling them while this class initialises would fail because the blocks
     * are not yet registered.
     */
    public static final RegistryObject<BlockEntityType<SpiritualEnergyCubeBlockEntity>> SPIRITUAL_ENERGY_CUBE_TYPE =
            TYPES.register("spiritual_energy_cube", () -> BlockEntityType.Builder
                    .m_155273_(SpiritualEnergyCubeBlockEntity::new,
                            LOW_SPIRITUAL_ENERGY_CUBE.get(), MID_SPIRITUAL_ENERGY_CUBE.get(),
                            HIGH_SPIRITUAL_ENERGY_CUBE.get(), SUPREME_SPIRITUAL_ENERGY_CUBE.get(),
                            IMMORTAL_SPIRITUAL_ENERGY_CUBE.get())
                    .m_58966_(null));

    /**
     * IForgeMenuType.create takes a factory that also receives a network buffer, so the
     * client-side menu is built from data the server sends when the screen opens; the cube menu
     * below works the same way.
     */
    public static final RegistryObject<MenuType<SpiritStabilizerMenu>> SPIRIT_STABILIZER_MENU =
            MENUS.register("spirit_stabilizer",
                    () -> IForgeMenuType.create(SpiritStabilizerMenu::new));

    public static final RegistryObject<MenuType<SpiritualEnergyCubeMenu>> SPIRITUAL_ENERGY_CUBE_MENU =
            MENUS.register("spiritual_energy_cube",
                    () -> IForgeMenuType.create(SpiritualEnergyCubeMenu::new));

    private BlackTechSpirit() {
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab gets these items, the same check BlackTechShields makes.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (var item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    private static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // This registration is what ties SPIRIT to SpiritualEnergy; it runs because register adds
        // this listener to the mod bus.
        event.register(SpiritualEnergy.class);
    }

    /** Publish the spirit config whenever it is loaded or reloaded. */
    private static void onConfigLoad(final ModConfigEvent.Loading event) {
        // Comparing the spec by identity keeps the mod's other config files from triggering a
        // publish.
        if (event.getConfig().getSpec() == SpiritConfig.SPEC) SpiritConfig.publish();
    }

    private static void onConfigReload(final ModConfigEvent.Reloading event) {
        // A reload publishes the same way as the first load, so values read after the file is
        // edited come from the new file.
        if (event.getConfig().getSpec() == SpiritConfig.SPEC) SpiritConfig.publish();
    }

    /**
     * Registers the spirit config, its listeners, the capability, the registries and the
     * creative-tab fill.
     */
    public static void register(IEventBus modBus) {
        // The COMMON type means both client and server load this file; the listeners added next
        // react only to this spec.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, SpiritConfig.SPEC, "teldavo_black_tech-spirit.toml");
        modBus.addListener(BlackTechSpirit::onConfigLoad);
        modBus.addListener(BlackTechSpirit::onConfigReload);
        modBus.addListener(BlackTechSpirit::onRegisterCapabilities);
        // Each register attaches to the mod bus, and a DeferredRegister can be attached to only
        // one bus, so this method must be called only once.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechSpirit::fillTab);
    }
}
