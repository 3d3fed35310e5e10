/*
 * Registers the drone models and one renderer per drone kind on the client. The layer handler
 * registers both model layers. The renderer handler loops over every kind, picks the avionic model
 * for flying kinds and the walker model for the rest, and builds each model from its registered
 * layer. Entity types are looked up in BlackTechDrones.TYPES by the same index as the kind, so
 * that list must hold one type per kind, in kind order.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.AvionicDroneEntity;
import com.teldavo.blacktech.content.BlackTechDrones;
import com.teldavo.blacktech.content.DroneRules;
import com.teldavo.blacktech.content.WalkerDroneEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client registration for the drones: the model layers and one renderer per kind, using the
 * avionic model for flying kinds and the walker model for the rest.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class DronesClient {

    private DronesClient() {
    }

    @SubscribeEvent
    public static void onRegisterDroneLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(AvionicDroneModel.LAYER, AvionicDroneModel::createLayer);
        event.registerLayerDefinition(WalkerDroneModel.LAYER, WalkerDroneModel::createLayer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @SubscribeEvent
    public static void onRegisterDroneRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // When the type list is empty or its first entry is not present yet, no renderers are
        // registered at all.
        if (BlackTechDrones.TYPES.isEmpty() || !BlackTechDrones.TYPES.get(0).isPresent()) {
            return;
        }
        for (int kind = 0; kind < DroneRules.count(); kind++) {
            // The loop variable is copied to a final local so the factory lambdas can capture it.
            final int k = kind;
            if (DroneRules.flies(kind)) {
                // The raw cast narrows the stored type to the entity class the chosen model
                // expects.
                EntityType<AvionicDroneEntity> type =
                        (EntityType) BlackTechDrones.TYPES.get(kind).get();
                // The renderer is built lazily from the context, and its model is built from the
                // layer registered in the other handler.
                event.registerEntityRenderer(type, context -> new DroneRenderer<>(context,
                        new AvionicDroneModel<>(context.m_174023_(AvionicDroneModel.LAYER)), k));
            } else {
                EntityType<WalkerDroneEntity> type =
                        (EntityType) BlackTechDrones.TYPES.get(kind).get();
                event.registerEntityRenderer(type, context -> new DroneRenderer<>(context,
                        new WalkerDroneModel<>(context.m_174023_(WalkerDroneModel.LAYER)), k));
            }
        }
    }
}
