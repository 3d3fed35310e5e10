// Replacement for the cultivation mod's `CultivationMod`: only the members this mod calls.
package com.teldavo.cultivation;

import com.teldavo.cultivation.registry.CultivationCores;
import com.teldavo.cultivation.registry.CultivationItems;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The cultivation world's entry point, loaded by the host like any mod: it puts the cultivation
 * blocks, items, effects and cores on the mod bus.
 */
@Mod(CultivationMod.MOD_ID)
public class CultivationMod {
    public static final String MOD_ID = "teldavo_cultivation";

    public CultivationMod(FMLJavaModLoadingContext context) {
        CultivationItems.register(context.getModEventBus());
        CultivationCores.register(context.getModEventBus());
    }
}
