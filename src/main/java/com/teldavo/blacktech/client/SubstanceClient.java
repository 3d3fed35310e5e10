/*
 * At client setup, walks every entry in BlackTechSubstances.ALL and gives the still and flowing
 * blocks of each kind 1 or 2 substance the same render layer.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSubstances;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client renderer setup for the substances: for substances of kind 1 or 2, both the still and the
 * flowing block get their render layer set. Registered on the MOD bus, dispatched on CLIENT only.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SubstanceClient {
    private SubstanceClient() {
    }

    @SubscribeEvent
    public static void onSubstanceClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            for (BlackTechSubstances.Entry entry : BlackTechSubstances.ALL.values()) {
                // Any other kind gets no layer set here. The kind is read per entry, so a new
                // substance of kind 1 or 2 needs no change in this class.
                if (entry.substance.kind() == 1
                        || entry.substance.kind() == 2) {
                    // Still and flowing are always set together, so both blocks of one substance
                    // draw in one layer.
                    ItemBlockRenderTypes.setRenderLayer(entry.still(), RenderType.m_110466_());
                    ItemBlockRenderTypes.setRenderLayer(entry.flowing(), RenderType.m_110466_());
                }
            }
        });
    }
}
