/*
 * Wires the mod into Forge when it is constructed, but only once the dependency check passes. A
 * COMMON config, two config listeners, each content group's register call and a forced-chunk
 * callback all hang off the same mod event bus. When the dependency is absent, the constructor
 * returns right after logging, so none of that exists and the config handlers can never run. The
 * two handlers share BlackTechConfig state: the first load takes moved defaults before publishing,
 * a reload only publishes again, and both log Energies.describe() once publishing is done.
 */
package com.teldavo.blacktech;

import com.mojang.logging.LogUtils;
import com.teldavo.blacktech.config.BlackTechConfig;
import com.teldavo.blacktech.content.BlackTechBattlesuit;
import com.teldavo.blacktech.content.BlackTechBeam;
import com.teldavo.blacktech.content.BlackTechBlocks;
import com.teldavo.blacktech.content.BlackTechBroadband;
import com.teldavo.blacktech.content.BlackTechCamo;
import com.teldavo.blacktech.content.BlackTechChamber;
import com.teldavo.blacktech.content.BlackTechChassis;
import com.teldavo.blacktech.content.BlackTechConveyors;
import com.teldavo.blacktech.content.BlackTechCultivator;
import com.teldavo.blacktech.content.BlackTechDecor;
import com.teldavo.blacktech.content.BlackTechDense;
import com.teldavo.blacktech.content.BlackTechDoors;
import com.teldavo.blacktech.content.BlackTechDrones;
import com.teldavo.blacktech.content.BlackTechDynamos;
import com.teldavo.blacktech.content.BlackTechEmitters;
import com.teldavo.blacktech.content.BlackTechFleet;
import com.teldavo.blacktech.content.BlackTechFluids;
import com.teldavo.blacktech.content.BlackTechFormations;
import com.teldavo.blacktech.content.BlackTechFumes;
import com.teldavo.blacktech.content.BlackTechFusion;
import com.teldavo.blacktech.content.BlackTechGenerators;
import com.teldavo.blacktech.content.BlackTechGrid;
import com.teldavo.blacktech.content.BlackTechHalls;
import com.teldavo.blacktech.content.BlackTechHolo;
import com.teldavo.blacktech.content.BlackTechImmortal;
import com.teldavo.blacktech.content.BlackTechLifts;
import com.teldavo.blacktech.content.BlackTechLines;
import com.teldavo.blacktech.content.BlackTechLogistics;
import com.teldavo.blacktech.content.BlackTechMachines;
import com.teldavo.blacktech.content.BlackTechMatter;
import com.teldavo.blacktech.content.BlackTechMenus;
import com.teldavo.blacktech.content.BlackTechMotion;
import com.teldavo.blacktech.content.BlackTechOxygen;
import com.teldavo.blacktech.content.BlackTechParts;
import com.teldavo.blacktech.content.BlackTechPower;
import com.teldavo.blacktech.content.BlackTechPrefabs;
import com.teldavo.blacktech.content.BlackTechQiankun;
import com.teldavo.blacktech.content.BlackTechRecipes;
import com.teldavo.blacktech.content.BlackTechScreens;
import com.teldavo.blacktech.content.BlackTechSects;
import com.teldavo.blacktech.content.BlackTechSensors;
import com.teldavo.blacktech.content.BlackTechShields;
import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.BlackTechSpirit;
import com.teldavo.blacktech.content.BlackTechSubstances;
import com.teldavo.blacktech.content.BlackTechSun;
import com.teldavo.blacktech.content.BlackTechTanks;
import com.teldavo.blacktech.content.BlackTechTransformers;
import com.teldavo.blacktech.content.BlackTechVents;
import com.teldavo.blacktech.content.BlackTechWires;
import com.teldavo.blacktech.content.Energies;
import com.teldavo.blacktech.content.QiRelayBlockEntity;
import com.teldavo.blacktech.content.RecordLoot;

import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Mod entry. This mod builds on Teldavo Cultivation World, so when that mod
 * is not loaded it logs an error and registers nothing.
 */
@Mod(TeldavoBlackTech.MOD_ID)
public class TeldavoBlackTech {
    public static final String MOD_ID = "teldavo_black_tech";
    /**
     * Checked against ModList once, in the constructor. The id alone decides, so any mod loaded
     * under this id passes the check.
     */
    public static final String DEPENDENCY_MOD_ID = "teldavo_cultivation";
    /**
     * Shared static logger. Each message below puts MOD_ID in brackets itself rather than relying
     * on the logger's own name.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * All listeners and content groups are wired through context.getModEventBus(), fetched again
     * for each call. The config spec goes through the static ModLoadingContext instead.
     */
    public TeldavoBlackTech(FMLJavaModLoadingContext context) {
        // This check comes first so that nothing below, not even the config spec, is registered
        // without the dependency.
        if (!ModList.get().isLoaded(DEPENDENCY_MOD_ID)) {
            LOGGER.error("[{}] The mod '{}' is not installed."
                    + " Black Tech is built on Teldavo Cultivation World"
                    + " and does nothing without it.", MOD_ID, DEPENDENCY_MOD_ID);
            // Returning here leaves a constructed but inert mod object: no listener is added, so
            // onConfigLoad and onConfigReload are never called.
            return;
        }

        // Both handlers compare against this exact spec instance by reference, so the instance
        // registered here must stay the one BlackTechConfig.SPEC refers to.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, BlackTechConfig.SPEC);
        // Forge picks the event type from the handler's parameter type, so loading events reach
        // only onConfigLoad and reloading events only onConfigReload.
        context.getModEventBus().addListener(TeldavoBlackTech::onConfigLoad);
        context.getModEventBus().addListener(TeldavoBlackTech::onConfigReload);

        // Every content group below receives the same bus and is reached only on the
        // dependency-present path. The calls run strictly in the order written, one per group.
        BlackTechBlocks.register(context.getModEventBus());
        BlackTechMachines.register(context.getModEventBus());
        BlackTechMenus.register(context.getModEventBus());
        BlackTechRecipes.register(context.getModEventBus());
        BlackTechLines.register(context.getModEventBus());
        BlackTechSounds.register(context.getModEventBus());
        RecordLoot.register(context.getModEventBus());
        BlackTechDecor.register(context.getModEventBus());
        BlackTechHalls.register(context.getModEventBus());
        BlackTechFormations.register(context.getModEventBus());
        BlackTechFluids.register(context.getModEventBus());
        BlackTechBattlesuit.register(context.getModEventBus());
        BlackTechGenerators.register(context.getModEventBus());
        BlackTechFumes.register(context.getModEventBus());
        BlackTechPower.register(context.getModEventBus());
        BlackTechOxygen.register(context.getModEventBus());
        BlackTechScreens.register(context.getModEventBus());
        BlackTechEmitters.register(context.getModEventBus());
        BlackTechSpirit.register(context.getModEventBus());
        BlackTechWires.register(context.getModEventBus());
        BlackTechTransformers.register(context.getModEventBus());
        BlackTechDense.register(context.getModEventBus());
        BlackTechMatter.register(context.getModEventBus());
        BlackTechLogistics.register(context.getModEventBus());
        BlackTechConveyors.register(context.getModEventBus());
        BlackTechSects.register(context.getModEventBus());
        BlackTechHolo.register(context.getModEventBus());
        BlackTechCamo.register(context.getModEventBus());
        BlackTechImmortal.register(context.getModEventBus());
        BlackTechVents.register(context.getModEventBus());
        BlackTechGrid.register(context.getModEventBus());
        BlackTechChamber.register(context.getModEventBus());
        BlackTechDoors.register(context.getModEventBus());
        BlackTechParts.register(context.getModEventBus());
        BlackTechChassis.register(context.getModEventBus());
        BlackTechCultivator.register(context.getModEventBus());
        BlackTechSensors.register(context.getModEventBus());
        BlackTechBeam.register(context.getModEventBus());
        BlackTechMotion.register(context.getModEventBus());
        BlackTechFusion.register(context.getModEventBus());
        BlackTechSun.register(context.getModEventBus());
        BlackTechTanks.register(context.getModEventBus());
        BlackTechDynamos.register(context.getModEventBus());
        BlackTechDrones.register(context.getModEventBus());
        BlackTechFleet.register(context.getModEventBus());
        BlackTechLifts.register(context.getModEventBus());
        BlackTechShields.register(context.getModEventBus());
        BlackTechQiankun.register(context.getModEventBus());
        BlackTechBroadband.register(context.getModEventBus());
        BlackTechSubstances.register(context.getModEventBus());
        BlackTechPrefabs.register(context.getModEventBus());

        // Qi relays validate their forced chunk tickets when the world loads.
        ForgeChunkManager.setForcedChunkLoadingCallback(MOD_ID, QiRelayBlockEntity::validate);
    }

    /** Takes in moved defaults, then publishes the loaded config. */
    private static void onConfigLoad(ModConfigEvent.Loading event) {
        // Ignores events for any spec other than the one registered above. The test compares
        // references, not contents.
        if (event.getConfig().getSpec() != BlackTechConfig.SPEC) return;
        // Runs only on the first load and before publish, so whatever publish sends out already
        // includes the moved defaults. onConfigReload never calls this.
        BlackTechConfig.takeMovedDefaults();
        BlackTechConfig.publish();
        // Logged only after publish has run, in the same bracketed MOD_ID format as the
        // missing-dependency error.
        LOGGER.info("[{}] Config loaded: {}", MOD_ID, Energies.describe());
    }

    /**
     * Uses the same spec guard as onConfigLoad, so a reload of any other config returns untouched.
     */
    private static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() != BlackTechConfig.SPEC) return;
        // Only republishes here. Moved defaults are taken once, at load, and not again on a
        // reload.
        BlackTechConfig.publish();
        LOGGER.info("[{}] Config reloaded: {}", MOD_ID, Energies.describe());
    }
}
