/*
 * Registers the prefab structure placement type and the mod's prefab (common) and traffic (client)
 * config files; register must be called once with the mod event bus.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.PrefabConfig;
import com.teldavo.blacktech.config.TrafficConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Prefab structure placement and the prefab and traffic configs. */
public final class BlackTechPrefabs {

    private BlackTechPrefabs() {
    }

    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.f_256888_, "teldavo_black_tech");

    /**
     * The outer supplier defers creation to registration time; the inner lambda is the placement
     * type itself, and all it does is hand back PrefabSpread.CODEC so that placement can be
     * decoded.
     */
    public static final RegistryObject<StructurePlacementType<PrefabSpread>> SPREAD =
            PLACEMENTS.register("prefab_spread", () -> () -> PrefabSpread.CODEC);

    /**
     * The placement register has to reach the bus before registry events fire, otherwise SPREAD
     * stays empty.
     */
    public static void register(IEventBus modBus) {
        PLACEMENTS.register(modBus);
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON, PrefabConfig.SPEC, "teldavo_black_tech-prefabs.toml");
        // Traffic settings are client-side.
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.CLIENT, TrafficConfig.SPEC, "teldavo_black_tech-traffic.toml");
    }
}
