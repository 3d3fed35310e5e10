// Stand-in for Forge's `ForgeMod` (host): Forge's own registry entries: its attributes and the fluid types of the
// vanilla fluids. The start attaches them to a bus with ForgeMod.register before posting the registry events.
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final String MOD_ID = "forge";
    public static final ResourceKey<Registry<Attribute>> ATTRIBUTE_KEY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "attribute"));

    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ATTRIBUTE_KEY, MOD_ID);
    private static final DeferredRegister<FluidType> VANILLA_FLUID_TYPES = DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "minecraft");

    /** Extra reach for using blocks, added to the base reach. */
    public static final RegistryObject<Attribute> BLOCK_REACH = ATTRIBUTES.register("block_reach",
            () -> new Attribute("forge.block_reach", 4.5D, 0.0D, 1024.0D));
    /** Extra height an entity steps up without jumping. */
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = ATTRIBUTES.register("step_height_addition",
            () -> new Attribute("forge.stepHeight", 0.0D, -512.0D, 512.0D));
    public static final RegistryObject<Attribute> ENTITY_REACH = ATTRIBUTES.register("entity_reach",
            () -> new Attribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D));

    public static final RegistryObject<FluidType> EMPTY_TYPE = VANILLA_FLUID_TYPES.register("empty",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air").density(0).temperature(0).viscosity(0)));
    public static final RegistryObject<FluidType> WATER_TYPE = VANILLA_FLUID_TYPES.register("water",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water").canExtinguish(true).canHydrate(true).supportsBoating(true)));
    public static final RegistryObject<FluidType> LAVA_TYPE = VANILLA_FLUID_TYPES.register("lava",
            () -> new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava").lightLevel(15).density(3000).viscosity(6000).temperature(1300).canSwim(false).canDrown(false)));

    /** Forge's own mod bus: GameData posts the registry events on it first. */
    public static final IEventBus BUS = new net.minecraftforge.eventbus.EventBus(MOD_ID + " mod bus");

    static {
        register(BUS);
    }

    /** Attaches Forge's registers to the bus; the vanilla fluids get their types when theirs register. */
    private static void register(IEventBus bus) {
        ATTRIBUTES.register(bus);
        VANILLA_FLUID_TYPES.register(bus);
        bus.addListener(EventPriority.LOWEST, false, RegisterEvent.class, event -> {
            if (!event.getRegistryKey().equals(ForgeRegistries.Keys.FLUID_TYPES)) return;
            Fluids.f_76191_.setFluidType(EMPTY_TYPE.get());
            Fluids.f_76193_.setFluidType(WATER_TYPE.get());
            Fluids.f_76192_.setFluidType(WATER_TYPE.get());
            Fluids.f_76195_.setFluidType(LAVA_TYPE.get());
            Fluids.f_76194_.setFluidType(LAVA_TYPE.get());
        });
    }
}
