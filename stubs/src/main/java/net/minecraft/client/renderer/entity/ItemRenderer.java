// Stand-in for Minecraft's `ItemRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Finds an item stack's model and draws it (nothing is drawn). */
public class ItemRenderer {
    private final ModelManager models;

    public ItemRenderer(ModelManager models) {
        this.models = models;
    }

    /** The stack's model: the item's inventory model, resolved through its overrides. */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) { // getModel
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        BakedModel model = models.m_119422_(new ModelResourceLocation(id, "inventory"));
        ClientLevel client = level instanceof ClientLevel c ? c : null;
        BakedModel resolved = model.m_7343_().m_173464_(model, stack, client, entity, seed);
        return resolved == null ? models.m_119409_() : resolved;
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) { // renderStatic
    }
}
