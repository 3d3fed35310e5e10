// Stand-in for Minecraft's `ModelBlockRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Draws a baked model's quads into a consumer (nothing is drawn). */
public class ModelBlockRenderer {
    /** Forge: draws a model with a tint, light and overlay (nothing is drawn). */
    public void renderModel(PoseStack.Pose pose, VertexConsumer out, BlockState state, BakedModel model, float red,
            float green, float blue, int light, int overlay, ModelData data, RenderType type) {
    }
}
