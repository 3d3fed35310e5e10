// Stand-in for Minecraft's `EntityModelSet` (host): only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions by id (vanilla ones plus those registered by mods); bakes parts from them. */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new LinkedHashMap<>(LayerDefinitions.m_171110_());

    /** A fresh root part of the layer. */
    public ModelPart m_171103_(ModelLayerLocation layer) { // bakeLayer
        LayerDefinition definition = roots.get(layer);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
        return definition.m_171564_();
    }

    /** Host: adds a layer definition (from the layer definition event). */
    public void register(ModelLayerLocation layer, LayerDefinition definition) {
        roots.put(layer, definition);
    }

    public Map<ModelLayerLocation, LayerDefinition> roots() {
        return java.util.Collections.unmodifiableMap(roots);
    }
}
