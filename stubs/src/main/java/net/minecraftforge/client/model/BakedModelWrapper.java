// Stand-in for Forge's `BakedModelWrapper` (host): a baked model that passes every question to the model it wraps.
package net.minecraftforge.client.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Forwards only the methods below to originalModel; Forge's wrapper also forwards item transforms,
 * item render types, render passes, applyTransform and getModelData, which this class does not
 * forward.
 */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) {
        this.originalModel = originalModel;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand) { // getQuads
        return originalModel.m_213637_(state, side, rand);
    }

    @Override
    public boolean m_7541_() { // useAmbientOcclusion
        return originalModel.m_7541_();
    }

    @Override
    public boolean useAmbientOcclusion(BlockState state) {
        return originalModel.useAmbientOcclusion(state);
    }

    @Override
    public boolean m_7539_() { // isGui3d
        return originalModel.m_7539_();
    }

    @Override
    public boolean m_7547_() { // usesBlockLight
        return originalModel.m_7547_();
    }

    @Override
    public boolean m_7521_() { // isCustomRenderer
        return originalModel.m_7521_();
    }

    @Override
    public TextureAtlasSprite m_6160_() { // getParticleIcon
        return originalModel.m_6160_();
    }

    @Override
    public ItemOverrides m_7343_() { // getOverrides
        return originalModel.m_7343_();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData extraData, RenderType renderType) {
        return originalModel.getQuads(state, side, rand, extraData, renderType);
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        return originalModel.getParticleIcon(data);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return originalModel.getRenderTypes(state, rand, data);
    }
}
