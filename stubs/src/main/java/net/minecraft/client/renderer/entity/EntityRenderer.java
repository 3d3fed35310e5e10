// Stand-in for Minecraft's `EntityRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws an entity each frame; the base draws nothing but keeps the shadow settings. */
public abstract class EntityRenderer<T extends Entity> {
    protected final Font f_174005_; // font (from the context)
    protected float f_114477_; // shadowRadius
    protected float f_114478_ = 1.0F; // shadowStrength

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_174005_ = context == null ? Font.plain() : context.m_174028_();
    }

    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) { // render
    }

    public abstract ResourceLocation m_5478_(T entity); // getTextureLocation

    public Font m_114481_() { // getFont
        return f_174005_;
    }

    public float shadowRadius() {
        return f_114477_;
    }
}
