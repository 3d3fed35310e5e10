/*
 * Declares six deferred registers under the mod id and fills them through static fields. Each fume
 * liquid gets a FluidType, a source and a flowing Fluid whose ForgeFlowingFluid.Properties tie
 * them to their bucket and liquid block; sulfur dioxide gets only the type and the two fluids.
 * Machines are registered per grade by machines(), which also collects their items in
 * MACHINE_ITEMS for the creative tab, while one block entity type and one menu type cover every
 * grade of a family. Field initializers run top to bottom, so declaration order matters.
 * register() must be called with the mod bus before any RegistryObject is read.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the fume line in one place: the coal tar, fume fuel and sulfur
 * dioxide fluids with their types, blocks, buckets and forge tags, and the
 * graded fume refinery and fume generator machines with their block entity
 * types and menus, plus the flue pipe block entity and menu.
 */
public final class BlackTechFumes {
    public static final DeferredRegister<FluidType> FLUID_TYPES = DeferredRegister
            .create(ForgeRegistries.Keys.FLUID_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister
            .create(ForgeRegistries.FLUIDS, "teldavo_black_tech");
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister
            .create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister
            .create(ForgeRegistries.ITEMS, "teldavo_black_tech");
    public static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister
            .create(ForgeRegistries.BLOCK_ENTITY_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister
            .create(ForgeRegistries.MENU_TYPES, "teldavo_black_tech");

    /**
     * Each name is the registry name of the fluid type, the source fluid and the liquid block, and
     * the texture prefix. The flowing fluid adds a flowing_ prefix and the bucket a _bucket
     * suffix, so coal_tar also yields flowing_coal_tar and coal_tar_bucket.
     */
    public static final String COAL_TAR_NAME = "coal_tar";
    public static final String FUME_FUEL_NAME = "fume_fuel";
    public static final String SULFUR_DIOXIDE_NAME = "sulfur_dioxide";

    /** coal tar is heavy and thick. */
    public static final int TAR_DENSITY = 1200;
    public static final int TAR_VISCOSITY = 6000;
    /** fume fuel is lighter and thinner. */
    public static final int FUEL_DENSITY = 800;
    public static final int FUEL_VISCOSITY = 1200;
    /** temperature of every fume fluid. */
    public static final int LIQUID_TEMPERATURE = 300;

    /** a fluid type whose still and flowing textures are named blocks of this mod. */
    private static final class PicturedType extends FluidType {
        /**
         * Texture names under block/ of this mod, kept as plain strings until the client first
         * asks for a texture.
         */
        private final String still;
        private final String flowing;
        /**
         * Lazily built pair of still and flowing locations, index 0 then 1. Being volatile, it is
         * seen only fully built by any thread that reads it.
         */
        private volatile net.minecraft.resources.ResourceLocation[] shown;

        private PicturedType(String still, String flowing, Properties properties) {
            super(properties);
            this.still = still;
            this.flowing = flowing;
        }

        /**
         * Hands the client one extension object whose two texture getters both read through
         * pictures(), so both share a single cached array.
         */
        @Override
        public void initializeClient(java.util.function.Consumer<
                net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions> consumer) {
            consumer.accept(new net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions() {
                @Override
                public net.minecraft.resources.ResourceLocation getStillTexture() {
                    return PicturedType.this.pictures()[0];
                }

                @Override
                public net.minecraft.resources.ResourceLocation getFlowingTexture() {
                    return PicturedType.this.pictures()[1];
                }
            });
        }

        /**
         * Reads the cached array once into a local, so the null check and the return use the same
         * reference. If two threads both find it null, each builds an equal array and the last
         * write is kept, so every caller still gets the same locations. Example: for coal tar it
         * yields teldavo_black_tech:block/coal_tar_still and
         * teldavo_black_tech:block/coal_tar_flow.
         */
        private net.minecraft.resources.ResourceLocation[] pictures() {
            net.minecraft.resources.ResourceLocation[] kept = shown;
            if (kept == null) {
                kept = new net.minecraft.resources.ResourceLocation[] {
                        new net.minecraft.resources.ResourceLocation(
                                "teldavo_black_tech", "block/" + still),
                        new net.minecraft.resources.ResourceLocation(
                                "teldavo_black_tech", "block/" + flowing)};
                shown = kept;
            }
            return kept;
        }
    }

    /**
     * Registers a liquid type whose textures are the name plus _still and _flow and whose
     * translation key is fluid_type.teldavo_black_tech.<name>. Every liquid made here gets
     * LIQUID_TEMPERATURE and has extinguishing, boating and hydration turned off.
     */
    private static RegistryObject<FluidType> liquidType(String name, int density, int viscosity) {
        return FLUID_TYPES.register(name, () -> new PicturedType(name + "_still", name + "_flow",
                FluidType.Properties.create()
                        .descriptionId("fluid_type.teldavo_black_tech." + name)
                        .density(density)
                        .viscosity(viscosity)
                        .temperature(LIQUID_TEMPERATURE)
                        .canExtinguish(false)
                        .supportsBoating(false)
                        .canHydrate(false)));
    }

    /**
     * Both liquids go through liquidType, so they differ only in name, density and viscosity: tar
     * 1200 and 6000, fuel 800 and 1200.
     */
    public static final RegistryObject<FluidType> COAL_TAR_TYPE =
            liquidType(COAL_TAR_NAME, TAR_DENSITY, TAR_VISCOSITY);
    public static final RegistryObject<FluidType> FUME_FUEL_TYPE =
            liquidType(FUME_FUEL_NAME, FUEL_DENSITY, FUEL_VISCOSITY);
    /** sulfur dioxide is a gas: lighter than air, cannot be swum in and does not drown. */
    public static final RegistryObject<FluidType> SULFUR_DIOXIDE_TYPE =
            FLUID_TYPES.register(SULFUR_DIOXIDE_NAME, () -> new PicturedType(
                    SULFUR_DIOXIDE_NAME, SULFUR_DIOXIDE_NAME,
                    FluidType.Properties.create()
                            .descriptionId("fluid_type.teldavo_black_tech." + SULFUR_DIOXIDE_NAME)
                            .density(-10)
                            .viscosity(100)
                            .temperature(LIQUID_TEMPERATURE)
                            .canSwim(false)
                            .canDrown(false)));

    /**
     * The source and flowing fluid of one product get equal Properties from liquid() or gas().
     * These are built inside suppliers, so the RegistryObject fields they reference, some declared
     * further down, are already assigned when the suppliers run.
     */
    public static final RegistryObject<FlowingFluid> COAL_TAR =
            FLUIDS.register(COAL_TAR_NAME, () -> new ForgeFlowingFluid.Source(liquid(0)));
    public static final RegistryObject<FlowingFluid> FLOWING_COAL_TAR =
            FLUIDS.register("flowing_" + COAL_TAR_NAME, () -> new ForgeFlowingFluid.Flowing(liquid(0)));
    public static final RegistryObject<FlowingFluid> FUME_FUEL =
            FLUIDS.register(FUME_FUEL_NAME, () -> new ForgeFlowingFluid.Source(liquid(1)));
    public static final RegistryObject<FlowingFluid> FLOWING_FUME_FUEL =
            FLUIDS.register("flowing_" + FUME_FUEL_NAME, () -> new ForgeFlowingFluid.Flowing(liquid(1)));
    /**
     * The gas fluids use gas(), which sets no bucket and no block, so sulfur dioxide has neither a
     * bucket item nor a liquid block here.
     */
    public static final RegistryObject<FlowingFluid> SULFUR_DIOXIDE =
            FLUIDS.register(SULFUR_DIOXIDE_NAME, () -> new ForgeFlowingFluid.Source(gas()));
    public static final RegistryObject<FlowingFluid> FLOWING_SULFUR_DIOXIDE =
            FLUIDS.register("flowing_" + SULFUR_DIOXIDE_NAME, () -> new ForgeFlowingFluid.Flowing(gas()));

    /**
     * Both liquid blocks build their properties from the same Blocks entry and receive the source
     * fluid as a RegistryObject, so the fluid is looked up only after fluids are registered.
     */
    public static final RegistryObject<LiquidBlock> COAL_TAR_BLOCK = BLOCKS.register(COAL_TAR_NAME,
            () -> new LiquidBlock(COAL_TAR, BlockBehaviour.Properties.m_60926_(Blocks.f_49990_)));
    public static final RegistryObject<LiquidBlock> FUME_FUEL_BLOCK = BLOCKS.register(FUME_FUEL_NAME,
            () -> new LiquidBlock(FUME_FUEL, BlockBehaviour.Properties.m_60926_(Blocks.f_49990_)));

    /**
     * Both buckets take their source fluid and identical item property chains; only fume fuel uses
     * its own FumeFuelBucketItem class.
     */
    public static final RegistryObject<Item> COAL_TAR_BUCKET = ITEMS.register(COAL_TAR_NAME + "_bucket",
            () -> new BucketItem(COAL_TAR, new Item.Properties().m_41495_(Items.f_42446_).m_41487_(1)));
    public static final RegistryObject<Item> FUME_FUEL_BUCKET = ITEMS.register(FUME_FUEL_NAME + "_bucket",
            () -> new FumeFuelBucketItem(FUME_FUEL,
                    new Item.Properties().m_41495_(Items.f_42446_).m_41487_(1)));

    /** forge fluid tags of the three products. */
    public static final net.minecraft.tags.TagKey<Fluid> COAL_TAR_TAG =
            net.minecraft.tags.FluidTags.create(new net.minecraft.resources.ResourceLocation("forge", "coal_tar"));
    /**
     * The tags are bare keys in the forge namespace; which fluids belong to them is decided by tag
     * data, not by this class.
     */
    public static final net.minecraft.tags.TagKey<Fluid> FUME_FUEL_TAG =
            net.minecraft.tags.FluidTags.create(new net.minecraft.resources.ResourceLocation("forge", "fume_fuel"));
    public static final net.minecraft.tags.TagKey<Fluid> SULFUR_DIOXIDE_TAG =
            net.minecraft.tags.FluidTags.create(new net.minecraft.resources.ResourceLocation("forge", "sulfur_dioxide"));

    /**
     * Chooses the Properties by product code: 0 builds coal tar, and any other value falls to the
     * default branch and builds fume fuel, so liquid(1) and liquid(5) agree. A new Properties is
     * built per call, so the source and the flowing fluid each hold their own copy with the same
     * references.
     */
    private static ForgeFlowingFluid.Properties liquid(int product) {
        return switch (product) {
            case 0 -> new ForgeFlowingFluid.Properties(COAL_TAR_TYPE, COAL_TAR, FLOWING_COAL_TAR)
                    .bucket(COAL_TAR_BUCKET)
                    .block(COAL_TAR_BLOCK);
            default -> new ForgeFlowingFluid.Properties(FUME_FUEL_TYPE, FUME_FUEL, FLOWING_FUME_FUEL)
                    .bucket(FUME_FUEL_BUCKET)
                    .block(FUME_FUEL_BLOCK);
        };
    }

    /**
     * Unlike liquid(), sets only the type and the source and flowing fluids.
     */
    private static ForgeFlowingFluid.Properties gas() {
        return new ForgeFlowingFluid.Properties(SULFUR_DIOXIDE_TYPE, SULFUR_DIOXIDE, FLOWING_SULFUR_DIOXIDE);
    }

    /**
     * Shared properties for every machine grade; the last call hands FacingMachineBlock::light to
     * the builder as a function rather than a fixed value.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties machine() {
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.m_284310_()
                .m_284180_(net.minecraft.world.level.material.MapColor.f_283927_)
                .m_60913_(5.0f, 6.0f)
                .m_60918_(net.minecraft.world.level.block.SoundType.f_56743_)
                .m_60999_()
                .m_60953_(FacingMachineBlock::light);
    }

    /** Registry name of a machine at the given grade. */
    public static String blockName(String family, int tier) {
        // Delegates to OxygenRules, so the names used here and any other code asking OxygenRules
        // for a machine name always agree.
        return OxygenRules.blockName(family, tier);
    }

    /** the items of every machine grade, in registration order, for the creative tab. */
    private static final java.util.List<RegistryObject<Item>> MACHINE_ITEMS = new java.util.ArrayList<>();

    /**
     * Registers one FacingMachineBlock and one MachineItem per grade, from 0 to
     * MachineGrades.count() - 1, each under blockName(family, grade). It returns the blocks as a
     * read-only list indexed by grade. Because it appends to MACHINE_ITEMS, that field must stay
     * declared above every field that calls this method, or it would still be null during class
     * initialization. Example: with three grades, fume_refinery yields three blocks and three
     * items, at list indexes 0, 1 and 2.
     */
    private static java.util.List<RegistryObject<Block>> machines(String family,
                                             java.util.function.BiFunction<net.minecraft.core.BlockPos,
                                                     net.minecraft.world.level.block.state.BlockState,
                                                     MachineBlockEntity> maker,
                                             MachineItem.Figures figures) {
        java.util.List<RegistryObject<Block>> grades = new java.util.ArrayList<>();
        for (int grade = 0; grade < MachineGrades.count(); grade++) {
            // A final copy of the loop counter is needed because the suppliers run later and must
            // each see their own grade; capturing grade itself would not compile.
            final int g = grade;
            RegistryObject<Block> block = BLOCKS.register(blockName(family, grade),
                    () -> new FacingMachineBlock(machine(), maker, g));
            grades.add(block);
            // The item's rarity comes from BlackTechBattlesuit.rarity for the same grade, and
            // figures is passed on to MachineItem; for the two families below it is refineryLines
            // or generatorLines.
            MACHINE_ITEMS.add(ITEMS.register(blockName(family, grade),
                    () -> new MachineItem(
                            block.get(), new Item.Properties().m_41497_(BlackTechBattlesuit.rarity(g)),
                            figures)));
        }
        // Callers get an unmodifiable view, so the block entity type builders below see exactly
        // the registered grades.
        return java.util.Collections.unmodifiableList(grades);
    }

    /**
     * Adds a gray description line and a gray figures line. Only the first figure depends on tier,
     * through FumeRules.refineryRate; the other two are fixed numbers formatted by
     * MachineMenu.figure.
     */
    private static void refineryLines(int tier, java.util.List<net.minecraft.network.chat.Component> tooltip) {
        String ns = "teldavo_black_tech";
        tooltip.add(net.minecraft.network.chat.Component.m_237115_("tooltip." + ns + ".fume_refinery")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(net.minecraft.network.chat.Component.m_237110_(
                        "tooltip." + ns + ".fume_refinery.figures",
                        MachineMenu.figure(FumeRules.refineryRate(tier)),
                        MachineMenu.figure(1000L),
                        MachineMenu.figure(400L))
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
    }

    /**
     * Like refineryLines, but the first two figures follow the tier through FumeRules. The third is
     * what the best flue pipes pass, GeneratorRules.efficiency of the top pipe grade
     * (MachineGrades.count() - 1), so it is the same whatever tier the tooltip is for.
     */
    private static void generatorLines(int tier, java.util.List<net.minecraft.network.chat.Component> tooltip) {
        String ns = "teldavo_black_tech";
        tooltip.add(net.minecraft.network.chat.Component.m_237115_("tooltip." + ns + ".fume_generator")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(net.minecraft.network.chat.Component.m_237110_(
                        "tooltip." + ns + ".fume_generator.figures",
                        MachineMenu.figure(FumeRules.generatorRate(tier)),
                        MachineMenu.figure(FumeRules.generatorPercent(tier)),
                        MachineMenu.figure(GeneratorRules.efficiency(MachineGrades.count() - 1)))
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
    }

    /**
     * Declared after MACHINE_ITEMS so machines() can append to it; both families put their items
     * into that one list, refineries first.
     */
    public static final java.util.List<RegistryObject<Block>> FUME_REFINERIES =
            machines("fume_refinery", FumeRefineryBlockEntity::new, BlackTechFumes::refineryLines);

    public static final java.util.List<RegistryObject<Block>> FUME_GENERATORS =
            machines("fume_generator", FumeGeneratorBlockEntity::new, BlackTechFumes::generatorLines);

    /** one block entity type shared by every flue pipe block. */
    public static final RegistryObject<BlockEntityType<FluePipeBlockEntity>> FLUE_PIPE_TYPE =
            TYPES.register("flue_pipe",
                    () -> BlockEntityType.Builder.m_155273_(FluePipeBlockEntity::new,
                                    BlackTechGenerators.FLUE_PIPES.stream()
                                            .map(RegistryObject::get).toArray(Block[]::new))
                            .m_58966_(null));
    /** one type for every grade; the grade lives in the block. */
    public static final RegistryObject<BlockEntityType<FumeRefineryBlockEntity>> FUME_REFINERY_TYPE =
            TYPES.register("fume_refinery",
                    () -> BlockEntityType.Builder.m_155273_(FumeRefineryBlockEntity::new,
                                    FUME_REFINERIES.stream().map(RegistryObject::get).toArray(Block[]::new))
                            .m_58966_(null));
    /**
     * Each type's supplier turns the grade list into a block array at registration time, so one
     * type is valid for every grade of its family; FLUE_PIPE_TYPE likewise takes every block in
     * BlackTechGenerators.FLUE_PIPES.
     */
    public static final RegistryObject<BlockEntityType<FumeGeneratorBlockEntity>> FUME_GENERATOR_TYPE =
            TYPES.register("fume_generator",
                    () -> BlockEntityType.Builder.m_155273_(FumeGeneratorBlockEntity::new,
                                    FUME_GENERATORS.stream().map(RegistryObject::get).toArray(Block[]::new))
                            .m_58966_(null));

    /**
     * The flue pipe passes its constructor reference straight to IForgeMenuType.create, while the
     * other two menus go through a lambda that adds the menu type and a family string.
     */
    public static final RegistryObject<MenuType<FluePipeMenu>> FLUE_PIPE_MENU =
            MENUS.register("flue_pipe", () -> IForgeMenuType.create(FluePipeMenu::new));
    /**
     * The factory reads its own field through the class name, because a simple-name self-reference
     * in an initializer does not compile. It runs only when a client menu is built, after the
     * field has been set.
     */
    public static final RegistryObject<MenuType<FumeMenu>> FUME_REFINERY_MENU =
            MENUS.register("fume_refinery", () -> IForgeMenuType.create((id, inv, buf) ->
                    new FumeMenu(BlackTechFumes.FUME_REFINERY_MENU.get(), "fume_refinery", id, inv, buf)));
    public static final RegistryObject<MenuType<FumeMenu>> FUME_GENERATOR_MENU =
            MENUS.register("fume_generator", () -> IForgeMenuType.create((id, inv, buf) ->
                    new FumeMenu(BlackTechFumes.FUME_GENERATOR_MENU.get(), "fume_generator", id, inv, buf)));

    /** adds the machine items and the two buckets to the mod's tab. */
    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // Returns for every tab except BlackTechBlocks.TAB. That tab receives only MACHINE_ITEMS
        // and the two buckets rather than ITEMS.getEntries(), so any other item added to ITEMS
        // stays out of the tab unless it is also added here.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        for (RegistryObject<Item> item : MACHINE_ITEMS) {
            event.accept(item);
        }
        event.accept(COAL_TAR_BUCKET);
        event.accept(FUME_FUEL_BUCKET);
    }

    /**
     * Attaches all six registers and the tab listener; it must run once with the mod bus before
     * registration events fire, or none of the entries above are created.
     */
    public static void register(IEventBus modBus) {
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        TYPES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(BlackTechFumes::fillTab);
    }

    private BlackTechFumes() {}
}
