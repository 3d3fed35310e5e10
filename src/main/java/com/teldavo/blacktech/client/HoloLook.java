/*
 * The render type every hologram glow is drawn in: the projector's ring, beam, mesh quads and
 * scan band (HoloRenderer) and the helper's figure (HelperFigure). Those callers write plain
 * coloured quads, position and colour only, so the glow is the host's untextured, translucent,
 * additive quad type, the one the shield dome and the drone print effect also draw in.
 */
package com.teldavo.blacktech.client;

import net.minecraft.client.renderer.RenderType;

/** The look of hologram light. */
final class HoloLook {

    private HoloLook() {
    }

    /** Untextured coloured quads that add their light to what lies behind them. */
    static final RenderType GLOW = RenderType.m_110502_();
}
