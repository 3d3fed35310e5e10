// Stand-in for Minecraft's `FaceBakery` (host): only the members this mod calls.
package net.minecraft.client.renderer.block.model;

import org.joml.Vector3f;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/** Bakes one element face into a quad: four corners (x, y, z, colour, u, v, light, normal) packed as ints. */
public class FaceBakery {
    /** Ints per vertex in a baked quad. */
    public static final int VERTEX_INTS = 8;

    public BakedQuad m_111600_(Vector3f from, Vector3f to, BlockElementFace face, TextureAtlasSprite sprite,
            Direction facing, BlockModelRotation rotation, Object elementRotation, boolean shade,
            ResourceLocation name) { // bakeQuad
        float x0 = from.x() / 16f, y0 = from.y() / 16f, z0 = from.z() / 16f;
        float x1 = to.x() / 16f, y1 = to.y() / 16f, z1 = to.z() / 16f;
        // The rotation, elementRotation and name arguments are never read in this stub, so the
        // corners stay axis-aligned, unlike Minecraft, which turns the face by the element and
        // model rotations before packing it.
        float[][] corners = switch (facing) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        int[] data = new int[4 * VERTEX_INTS];
        for (int corner = 0; corner < 4; corner++) {
            int at = corner * VERTEX_INTS;
            data[at] = Float.floatToRawIntBits(corners[corner][0]);
            data[at + 1] = Float.floatToRawIntBits(corners[corner][1]);
            data[at + 2] = Float.floatToRawIntBits(corners[corner][2]);
            data[at + 3] = -1;
            data[at + 4] = Float.floatToRawIntBits(sprite == null ? 0f : sprite.m_118367_(face.f_111357_.m_111392_(corner)));
            data[at + 5] = Float.floatToRawIntBits(sprite == null ? 0f : sprite.m_118393_(face.f_111357_.m_111396_(corner)));
            data[at + 6] = 0;
            data[at + 7] = facing.ordinal();
        }
        return new BakedQuad(data, face.f_111355_, facing, sprite, shade);
    }
}
