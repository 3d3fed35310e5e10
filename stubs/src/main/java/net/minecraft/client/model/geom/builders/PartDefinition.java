// Stand-in for Minecraft's `PartDefinition` (host): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/** A named part: its boxes, its pose and its child parts. */
public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** Adds (or replaces) the named child part; returns it. */
    public PartDefinition m_171599_(String name, CubeListBuilder builder, PartPose pose) { // addOrReplaceChild
        PartDefinition child = new PartDefinition(builder.m_171557_(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) child.children.putAll(old.children);
        return child;
    }

    public PartDefinition m_171597_(String name) { // getChild
        PartDefinition child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("No part named " + name);
        return child;
    }

    public PartPose pose() {
        return pose;
    }

    /** Bakes this part and its children into model parts. */
    public ModelPart m_171583_(int textureWidth, int textureHeight) { // bake
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.m_171583_(textureWidth, textureHeight)));
        List<ModelPart.Cube> made = new ArrayList<>();
        for (CubeDefinition cube : cubes) made.add(cube.m_171455_(textureWidth, textureHeight));
        ModelPart part = new ModelPart(made, baked);
        part.m_233573_(pose);
        part.m_171322_(pose);
        return part;
    }

    static PartDefinition root() {
        return new PartDefinition(List.of(), PartPose.f_171404_);
    }
}
