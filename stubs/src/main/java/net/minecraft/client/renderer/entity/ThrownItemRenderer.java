// Stand-in for Minecraft's `ThrownItemRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws a thrown entity as its item (nothing is drawn). */
public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T> {
    private final ItemRenderer items;

    public ThrownItemRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context == null ? null : context.m_174025_();
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        return new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    }
}
