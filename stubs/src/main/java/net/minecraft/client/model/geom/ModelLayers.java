// Stand-in for Minecraft's `ModelLayers` (host): only the members this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Vanilla model layer ids the mod names. */
public final class ModelLayers {
    public static final ModelLayerLocation f_171164_ = new ModelLayerLocation(
            new ResourceLocation("minecraft", "player"), "inner_armor"); // PLAYER_INNER_ARMOR

    private ModelLayers() {
    }
}
