// Stand-in for Minecraft's `OverlayTexture` (host): only the members this mod calls.
package net.minecraft.client.renderer.texture;

/** The packed overlay coordinates (hurt flash / white flash). */
public final class OverlayTexture {
    public static final int f_118083_ = m_118093_(0, 10); // NO_OVERLAY

    private OverlayTexture() {
    }

    public static int m_118093_(int u, int v) { // pack
        return u | v << 16;
    }
}
