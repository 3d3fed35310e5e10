// Stand-in for Minecraft's `LivingEntityRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity's model and then its layers (nothing is drawn; the model is posed). */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_; // model
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>(); // layers

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) { // addLayer
        return f_115291_.add(layer);
    }

    /** The layers added, in order. */
    public List<RenderLayer<T, M>> layers() {
        return List.copyOf(f_115291_);
    }

    @Override
    public M m_7200_() { // getModel
        return f_115290_;
    }

    protected void m_7546_(T entity, PoseStack pose, float partialTick) { // scale
    }

    /** Poses the model, applies the scale, then runs each layer. */
    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) { // render
        pose.m_85836_();
        m_7546_(entity, pose, partialTick);
        float age = entity.f_19797_ + partialTick;
        f_115290_.m_6973_(entity, 0.0F, 0.0F, age, 0.0F, 0.0F);
        for (RenderLayer<T, M> layer : f_115291_) {
            layer.m_6494_(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, age, 0.0F, 0.0F);
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }
}
