// Stand-in for Minecraft's `LightTexture` (host): only the members this mod calls.
package net.minecraft.client.renderer;

/** Packed light values: block light in the low half, sky light in the high half. */
public final class LightTexture {
    public static final int f_173040_ = 0xF000F0; // FULL_BRIGHT
    public static final int f_173041_ = 0xF000F0; // FULL_BLOCK
    public static final int f_173042_ = 0xF00000; // FULL_SKY

    private LightTexture() {
    }

    public static int m_109885_(int block, int sky) { // pack
        return block << 4 | sky << 20;
    }

    public static int m_109883_(int packed) { // block
        return packed >> 4 & 0xFFFF;
    }

    public static int m_109894_(int packed) { // sky
        return packed >> 20 & 0xFFFF;
    }
}
