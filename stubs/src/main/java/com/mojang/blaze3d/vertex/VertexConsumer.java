// Stand-in for Minecraft's `VertexConsumer` (host): only the members this mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Receives vertices element by element; each element call returns this for chaining. */
public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z); // vertex

    VertexConsumer m_6122_(int red, int green, int blue, int alpha); // color

    VertexConsumer m_7421_(float u, float v); // uv

    VertexConsumer m_7122_(int u, int v); // overlayCoords

    VertexConsumer m_7120_(int u, int v); // uv2 (light)

    VertexConsumer m_5601_(float x, float y, float z); // normal

    void m_5752_(); // endVertex

    void m_7404_(int red, int green, int blue, int alpha); // defaultColor

    void m_141991_(); // unsetDefaultColor

    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) { // color (floats)
        return m_6122_((int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f));
    }

    default VertexConsumer m_193479_(int argb) { // color (packed argb)
        return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer m_85969_(int packedLight) { // uv2 (packed light)
        return m_7120_(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer m_86008_(int packedOverlay) { // overlayCoords (packed)
        return m_7122_(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { // vertex through a matrix
        Vector4f at = matrix.transform(new Vector4f(x, y, z, 1f));
        return m_5483_(at.x(), at.y(), at.z());
    }

    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) { // normal through a matrix
        Vector3f n = matrix.transform(new Vector3f(x, y, z));
        return m_5601_(n.x(), n.y(), n.z());
    }

    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
            float u, float v, int overlay, int light, float nx, float ny, float nz) { // vertex (all elements)
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(nx, ny, nz);
        m_5752_();
    }
}
