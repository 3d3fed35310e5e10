// Stand-in for Minecraft's `BlockRenderDispatcher` (host): only the members this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Draws single block states (nothing is drawn) and finds their models. */
public class BlockRenderDispatcher {
    private final BlockModelShaper shaper;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(BlockModelShaper shaper) {
        this.shaper = shaper;
    }

    public BlockModelShaper m_110907_() { // getBlockModelShaper
        return shaper;
    }

    public ModelBlockRenderer m_110937_() { // getModelRenderer
        return modelRenderer;
    }

    public BakedModel m_110910_(BlockState state) { // getBlockModel
        return shaper.m_110893_(state);
    }

    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) { // renderSingleBlock
        renderSingleBlock(state, pose, buffers, light, overlay, ModelData.EMPTY, null);
    }

    /** Forge: draws one block state with model data in a render layer (nothing is drawn). */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            ModelData data, RenderType type) {
    }
}
