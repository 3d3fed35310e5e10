/*
 * Creates deferred registrations for each SubstanceRules.ALL substance: a fluid type, a source
 * fluid and a flowing fluid, plus a block and a bucket for poured substances. Each substance's
 * registry objects are collected in an Entry and kept in a name-ordered map. The registrations are
 * queued in the static initializer, which runs when the class is first used, for example by
 * register; register then hands the four registers and the tab listener to the mod bus. Fluid
 * properties and client textures are built lazily from the Entry and its substance, once the
 * registries create the objects.
 */
package com.teldavo.blacktech.content;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.SoundActions;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers every {@linkplain SubstanceRules substance}: its fluid type, its
 * still and flowing fluid, and — when it is poured — its block and its bucket.
 */
public final class BlackTechSubstances {

    private BlackTechSubstances() {
    }

    /**
     * All four registers use the mod's namespace and are attached to the bus only in register.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(ForgeRegistries.FLUIDS, "teldavo_black_tech");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teldavo_black_tech");

    /** One substance and everything registered for it. */
    public static final class Entry {
        public final SubstanceRules.Substance substance;
        /**
         * The registry objects are assigned once in the static initializer; get() on them works
         * only after the registries have been filled.
         */
        RegistryObject<FluidType> type;
        RegistryObject<FlowingFluid> still;
        RegistryObject<FlowingFluid> flowing;
        /** Present only for poured substances. */
        RegistryObject<LiquidBlock> block;
        /**
         * Null for substances that are not poured, like block.
         */
        RegistryObject<Item> bucket;

        Entry(SubstanceRules.Substance substance) {
            this.substance = substance;
        }

        public FlowingFluid still() {
            return still.get();
        }

        public FlowingFluid flowing() {
            return flowing.get();
        }

        /** Built when a fluid is created, once the registry objects are in place. */
        ForgeFlowingFluid.Properties properties() {
            ForgeFlowingFluid.Properties properties =
                    new ForgeFlowingFluid.Properties(type, still, flowing);
            if (block != null) {
                properties.block(block);
            }
            if (bucket != null) {
                properties.bucket(bucket);
            }
            // Kind 3 also selects the other block base and the other bucket sounds further down.
            if (substance.kind() == 3) // molten: flows slowly and not far.
                properties.tickRate(30).levelDecreasePerBlock(2).slopeFindDistance(2);
            return properties;
        }
    }

    /** Every substance, by its name. */
    private static final Map<String, Entry> BY_NAME = new LinkedHashMap<>();
    /**
     * A read-only view in the order of SubstanceRules.ALL.
     */
    public static final Map<String, Entry> ALL = Collections.unmodifiableMap(BY_NAME);

    static {
        for (SubstanceRules.Substance substance : SubstanceRules.ALL) {
            Entry entry = new Entry(substance);
            String name = substance.name();
            // Example: a substance named "brine" gives fluid type and source "brine", flowing
            // fluid "flowing_brine", block "brine" and item "brine_bucket".
            entry.type = FLUID_TYPES.register(name, () -> new SubstanceType(substance));
            // The suppliers capture entry and call properties() only when the fluid is created, by
            // which time the block and bucket fields below have been set.
            entry.still = FLUIDS.register(name, () -> new ForgeFlowingFluid.Source(entry.properties()));
            entry.flowing = FLUIDS.register("flowing_" + name, () -> new ForgeFlowingFluid.Flowing(entry.properties()));
            // Only poured substances get a block and a bucket.
            if (SubstanceRules.poured(substance)) {
                // The block gets the still fluid's RegistryObject. Kind 3 copies the properties of
                // Blocks.f_49991_ and gives every state the substance's light level; other kinds
                // copy Blocks.f_49990_.
                entry.block = BLOCKS.register(name, () -> new SubstanceBlock(entry.still, substance,
                        substance.kind() == 3
                                ? BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49991_)
                                        .m_60953_(state -> substance.light())
                                : BlockBehaviour.Properties.m_60926_(net.minecraft.world.level.block.Blocks.f_49990_)));
                // The bucket holds the still fluid's RegistryObject, so it resolves to the source
                // fluid.
                entry.bucket = ITEMS.register(name + "_bucket",
                        () -> new BucketItem(entry.still, new Item.Properties()
                                .m_41495_(net.minecraft.world.item.Items.f_42446_)
                                .m_41487_(1)));
            }
            BY_NAME.put(name, entry);
        }
    }

    /** The fluid type of one substance; its textures and tint are given on the client. */
    static final class SubstanceType extends FluidType {

        private final SubstanceRules.Substance substance;
        /**
         * Filled on the first texture request. Being volatile, a thread that sees the array also
         * sees its contents; two threads may both build it, with equal results.
         */
        private volatile ResourceLocation[] pictures;

        SubstanceType(SubstanceRules.Substance substance) {
            super(properties(substance));
            this.substance = substance;
        }

        /**
         * Static because it runs inside the super(...) call, before the substance field is
         * assigned.
         */
        private static FluidType.Properties properties(SubstanceRules.Substance substance) {
            boolean molten = substance.kind() == 3;
            // Kind 0 cannot drown and only kind 2 can be swum in; fluids never turn into sources
            // and never put out fire.
            FluidType.Properties properties = FluidType.Properties.create()
                    .descriptionId("fluid_type.teldavo_black_tech." + substance.name())
                    .density(substance.density())
                    .viscosity(SubstanceRules.viscosity(substance.kind()))
                    .temperature(substance.temperature())
                    .lightLevel(substance.light())
                    .canSwim(substance.kind() == 2)
                    .canDrown(substance.kind() != 0)
                    .canExtinguish(false)
                    .canConvertToSource(false);
            // Bucket sounds are set only when a bucket exists; molten substances use one pair of
            // sounds and the rest another.
            if (SubstanceRules.poured(substance)) {
                properties.sound(SoundActions.BUCKET_FILL,
                        molten ? SoundEvents.f_11783_ : SoundEvents.f_11781_)
                        .sound(SoundActions.BUCKET_EMPTY,
                                molten ? SoundEvents.f_11780_ : SoundEvents.f_11778_);
            }
            return properties;
        }

        @Override
        public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
            consumer.accept(new IClientFluidTypeExtensions() {
                @Override
                public ResourceLocation getStillTexture() {
                    return picture("_still");
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return picture("_flow");
                }

                @Override
                public int getTintColor() {
                    // Forces a fully opaque alpha. Example: colour 0x3366CC gives 0xFF3366CC.
                    return 0xFF000000 | substance.colour();
                }
            });
        }

        /** Both textures, built on the first call and kept. */
        private ResourceLocation picture(String end) {
            // The volatile field is read once into a local so the check and the use see the same
            // array.
            ResourceLocation[] kept = pictures;
            if (kept == null) {
                // Textures depend only on the kind, so all substances of one kind share them and
                // differ only in tint. Example: if kindWord gives "k", the paths are
                // block/substance/k_still and block/substance/k_flow.
                String kind = SubstanceRules.kindWord(substance.kind());
                kept = new ResourceLocation[]{
                        new ResourceLocation("teldavo_black_tech", "block/substance/" + kind + "_still"),
                        new ResourceLocation("teldavo_black_tech", "block/substance/" + kind + "_flow")};
                pictures = kept;
            }
            // Any ending other than "_still" gives the flowing texture.
            return "_still".equals(end) ? kept[0] : kept[1];
        }
    }

    private static void fillTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires for every tab; only the mod's own tab is filled.
        if (!event.getTabKey().equals(BlackTechBlocks.TAB.getKey())) {
            return;
        }
        // Every bucket goes into the mod's tab.
        for (RegistryObject<Item> item : ITEMS.getEntries()) {
            event.accept(item);
        }
    }

    /**
     * Call once with the mod bus; calling it also runs the static initializer that queues every
     * registration.
     */
    public static void register(IEventBus modBus) {
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BlackTechSubstances::fillTab);
    }
}
