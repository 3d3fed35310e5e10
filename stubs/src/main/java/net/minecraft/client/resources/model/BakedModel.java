// Stand-in for Minecraft's `BakedModel` (host): only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/** A baked model: its quads per side and a few flags. The Forge additions are the defaults at the end. */
public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random); // getQuads

    boolean m_7541_(); // useAmbientOcclusion

    boolean m_7539_(); // isGui3d

    boolean m_7547_(); // usesBlockLight

    boolean m_7521_(); // isCustomRenderer

    TextureAtlasSprite m_6160_(); // getParticleIcon

    ItemOverrides m_7343_(); // getOverrides

    /** Forge: quads for a side in a render layer, with model data. */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
            RenderType renderType) {
        return m_213637_(state, side, random);
    }

    /** Forge: the render layers this model draws in. */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.m_110451_());
    }

    /** Forge: the particle sprite, with model data. */
    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return m_6160_();
    }

    /** Forge: whether ambient occlusion applies for a state. */
    default boolean useAmbientOcclusion(BlockState state) {
        return m_7541_();
    }
}
