// Stand-in for Minecraft's `BakedQuad` (host): only the members this mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One baked face: its packed vertex data, tint index, facing, sprite and shading flags. */
public class BakedQuad {
    protected final int[] f_111292_; // vertices
    protected final int f_111293_; // tintIndex
    protected final Direction f_111294_; // direction
    protected final TextureAtlasSprite f_111295_; // sprite
    private final boolean shade;
    private final boolean ambientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this(vertices, tintIndex, direction, sprite, shade, true);
    }

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade,
            boolean ambientOcclusion) {
        this.f_111292_ = vertices;
        this.f_111293_ = tintIndex;
        this.f_111294_ = direction;
        this.f_111295_ = sprite;
        this.shade = shade;
        this.ambientOcclusion = ambientOcclusion;
    }

    public int[] m_111303_() { return f_111292_; } // getVertices

    public boolean m_111304_() { return f_111293_ != -1; } // isTinted

    public int m_111305_() { return f_111293_; } // getTintIndex

    public Direction m_111306_() { return f_111294_; } // getDirection

    public TextureAtlasSprite m_173410_() { return f_111295_; } // getSprite

    public boolean m_111307_() { return shade; } // isShade

    public boolean hasAmbientOcclusion() { return ambientOcclusion; } // Forge
}
