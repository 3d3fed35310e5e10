// Stand-in for Minecraft's `CubeDefinition` (host): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

/** One box of a part: origin and size in pixels, growth, texture offset and mirror flag. */
public record CubeDefinition(float x, float y, float z, float width, float height, float depth, CubeDeformation grow,
        int texU, int texV, boolean mirror) {

    /** The baked cube: its bounds grown by the deformation. */
    public ModelPart.Cube m_171455_(int textureWidth, int textureHeight) { // bake
        return new ModelPart.Cube(x - grow.growX, y - grow.growY, z - grow.growZ,
                x + width + grow.growX, y + height + grow.growY, z + depth + grow.growZ, texU, texV, mirror);
    }
}
