// Stand-in for Minecraft's `SimpleBakedModel` (host): only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A model with fixed quads: the unculled ones and one list per side. */
public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;
    private final TextureAtlasSprite particle;

    public SimpleBakedModel(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled, TextureAtlasSprite particle) {
        this.unculled = List.copyOf(unculled);
        this.culled = new EnumMap<>(Direction.class);
        this.culled.putAll(culled);
        this.particle = particle;
    }

    /** A model with no quads (what a missing model is here). */
    public static SimpleBakedModel empty(TextureAtlasSprite particle) {
        return new SimpleBakedModel(List.of(), Map.of(), particle);
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }

    @Override public boolean m_7541_() { return true; }
    @Override public boolean m_7539_() { return true; }
    @Override public boolean m_7547_() { return true; }
    @Override public boolean m_7521_() { return false; }
    @Override public TextureAtlasSprite m_6160_() { return particle; }
    @Override public ItemOverrides m_7343_() { return ItemOverrides.f_111734_; }
}
