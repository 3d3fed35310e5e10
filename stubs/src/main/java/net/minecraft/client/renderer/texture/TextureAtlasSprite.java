// Stand-in for Minecraft's `TextureAtlasSprite` (host): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A named region of an atlas; u/v bounds in 0..1 (each sprite here covers the whole sheet). */
public class TextureAtlasSprite {
    private final ResourceLocation atlas;
    private final ResourceLocation name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name, float u0, float v0, float u1, float v1) {
        this.atlas = atlas;
        this.name = name;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name) {
        this(atlas, name, 0f, 0f, 1f, 1f);
    }

    public ResourceLocation m_247685_() { return atlas; } // atlasLocation

    /** The sprite's own name. */
    public ResourceLocation name() { return name; }

    public float m_118409_() { return u0; } // getU0

    public float m_118410_() { return u1; } // getU1

    public float m_118411_() { return v0; } // getV0

    public float m_118412_() { return v1; } // getV1

    /** The u at a pixel offset 0..16 across the sprite. */
    public float m_118367_(double offset) { // getU
        return u0 + (u1 - u0) * (float) offset / 16.0F;
    }

    /** The v at a pixel offset 0..16 down the sprite. */
    public float m_118393_(double offset) { // getV
        return v0 + (v1 - v0) * (float) offset / 16.0F;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + name + " in " + atlas + "]";
    }
}
