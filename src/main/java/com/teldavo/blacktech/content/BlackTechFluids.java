/*
 * Registers a steam-like fluid: a Forge fluid type with its physical flags and client textures, a
 * source fluid, a flowing fluid and the liquid block that places it in the world. The three
 * deferred registers create these entries only when registration runs, so the entries refer to
 * each other through RegistryObject handles rather than through instances. register must be given
 * the mod event bus for any of them to exist.
 */
package com.teldavo.blacktech.content;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** 灵能蒸汽：流体类型、源/流动流体与液体方块。 */
public final class BlackTechFluids {
    private BlackTechFluids() {
    }

    public static final DeferredRegister<FluidType> TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "teldavo_black_tech");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(ForgeRegistries.FLUIDS, "teldavo_black_tech");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "teldavo_black_tech");

    public static final String SPIRIT_STEAM_NAME = "spirit_steam";

    public static final int DENSITY = 100;
    public static final int VISCOSITY = 200;
    public static final int TEMPERATURE = 410;

    /**
     * The translation key is the block's key, so the fluid and its block share one display name.
     * The false flags stop entities from swimming or drowning in it, keep it from putting out
     * fire, give boats no support and stop it from hydrating farmland.
     */
    public static final RegistryObject<FluidType> SPIRIT_STEAM_TYPE = TYPES.register("spirit_steam",
            () -> new SteamType(FluidType.Properties.create()
                    .descriptionId("block.teldavo_black_tech." + SPIRIT_STEAM_NAME)
                    .density(DENSITY)
                    .viscosity(VISCOSITY)
                    .temperature(TEMPERATURE)
                    .canSwim(false)
                    .canDrown(false)
                    .canExtinguish(false)
                    .supportsBoating(false)
                    .canHydrate(false)));

    /**
     * The source and the flowing fluid each call properties() to get their own Properties object,
     * and both objects point at the same three handles.
     */
    public static final RegistryObject<FlowingFluid> SPIRIT_STEAM = FLUIDS.register(SPIRIT_STEAM_NAME,
            () -> new ForgeFlowingFluid.Source(properties()));
    public static final RegistryObject<FlowingFluid> FLOWING_SPIRIT_STEAM =
            FLUIDS.register("flowing_" + SPIRIT_STEAM_NAME,
                    () -> new ForgeFlowingFluid.Flowing(properties()));
    public static final RegistryObject<LiquidBlock> SPIRIT_STEAM_BLOCK = BLOCKS.register(SPIRIT_STEAM_NAME,
            () -> new LiquidBlock(SPIRIT_STEAM, BlockBehaviour.Properties.m_60926_(Blocks.f_49990_)));

    /**
     * Each handle is resolved only when it is read, so the source, flowing fluid, block and bucket
     * can refer to one another without an ordering problem. The bucket handle belongs to
     * BlackTechBlocks, and that register must also be on the bus for the bucket to resolve.
     */
    private static ForgeFlowingFluid.Properties properties() {
        return new ForgeFlowingFluid.Properties(SPIRIT_STEAM_TYPE, SPIRIT_STEAM, FLOWING_SPIRIT_STEAM)
                .bucket(BlackTechBlocks.SPIRIT_STEAM_BUCKET)
                .block(SPIRIT_STEAM_BLOCK);
    }

    /** 带客户端贴图扩展的流体类型。 */
    private static final class SteamType extends FluidType {
        private SteamType(FluidType.Properties properties) {
            super(properties);
        }

        @Override
        public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
            // The textures resolve to teldavo_black_tech:block/spirit_steam_still and
            // teldavo_black_tech:block/spirit_steam_flow, and each is built once for each
            // extension object.
            consumer.accept(new IClientFluidTypeExtensions() {
                private final ResourceLocation still =
                        new ResourceLocation("teldavo_black_tech", "block/" + SPIRIT_STEAM_NAME + "_still");
                private final ResourceLocation flowing =
                        new ResourceLocation("teldavo_black_tech", "block/" + SPIRIT_STEAM_NAME + "_flow");

                @Override
                public ResourceLocation getStillTexture() {
                    return still;
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return flowing;
                }
            });
        }
    }

    /**
     * Without this call no entry is created, and calling get() on any of the handles above would
     * fail.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
    }
}
