// Stand-in for Minecraft's `Sheets` (host): only the members this mod calls.
package net.minecraft.client.renderer;

/** The render types for drawing from the block sheet. */
public final class Sheets {
    private Sheets() {
    }

    public static RenderType m_110789_() { return RenderType.m_110451_(); } // solidBlockSheet

    public static RenderType m_110790_() { return RenderType.m_110463_(); } // cutoutBlockSheet

    public static RenderType m_110792_() { return RenderType.m_110466_(); } // translucentCullBlockSheet
}
