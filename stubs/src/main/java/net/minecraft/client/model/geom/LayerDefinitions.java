// Stand-in for Minecraft's `LayerDefinitions` (host): only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The vanilla layers the host bakes (only the armour layers the mod uses). */
public final class LayerDefinitions {
    public static final CubeDeformation f_171106_ = new CubeDeformation(1.0F); // OUTER_ARMOR_DEFORMATION
    public static final CubeDeformation f_171105_ = new CubeDeformation(0.5F); // INNER_ARMOR_DEFORMATION

    private LayerDefinitions() {
    }

    /** The vanilla layer definitions by id. */
    public static Map<ModelLayerLocation, LayerDefinition> m_171110_() { // createRoots
        Map<ModelLayerLocation, LayerDefinition> roots = new LinkedHashMap<>();
        roots.put(ModelLayers.f_171164_, LayerDefinition.m_171565_(HumanoidArmorModel.m_269566_(f_171105_), 64, 32));
        return roots;
    }
}
