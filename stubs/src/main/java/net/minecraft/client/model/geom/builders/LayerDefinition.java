// Stand-in for Minecraft's `LayerDefinition` (host): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** A mesh with its texture size; baking gives a fresh root part each time. */
public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int textureWidth;
    private final int textureHeight;

    private LayerDefinition(MeshDefinition mesh, int textureWidth, int textureHeight) {
        this.mesh = mesh;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static LayerDefinition m_171565_(MeshDefinition mesh, int textureWidth, int textureHeight) { // create
        return new LayerDefinition(mesh, textureWidth, textureHeight);
    }

    public ModelPart m_171564_() { // bakeRoot
        return mesh.m_171576_().m_171583_(textureWidth, textureHeight);
    }

    public int textureWidth() { return textureWidth; }

    public int textureHeight() { return textureHeight; }
}
