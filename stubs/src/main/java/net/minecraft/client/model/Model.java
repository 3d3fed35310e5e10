// Stand-in for Minecraft's `Model` (host): only the members this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Something drawn into a vertex consumer under a pose. */
public abstract class Model {
    public abstract void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float red, float green,
            float blue, float alpha); // renderToBuffer
}
