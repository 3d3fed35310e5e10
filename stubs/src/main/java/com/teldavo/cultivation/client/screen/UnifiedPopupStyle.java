// Replacement for the cultivation mod's `UnifiedPopupStyle`: only the members this mod calls.
package com.teldavo.cultivation.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The cultivation world's window look: parchment panels, ink-coloured text. Found by name and
 * called through method handles, so every member is public and static. Drawing is the host's
 * business; here each piece lays out what it would draw and draws nothing.
 */
public final class UnifiedPopupStyle {
    /** Text colour of body text (ARGB). */
    public static final int INK = 0xFF2B1D0E;
    /** Text colour of secondary text (ARGB). */
    public static final int MUTED = 0xFF7A6A55;

    private UnifiedPopupStyle() {
    }

    /** A window's background panel. */
    public static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
    }

    /** A window's title, centred on {@code centreX}. */
    public static void mainTitle(GuiGraphics graphics, Font font, Component title, int centreX, int y, int colour) {
    }

    /** A card inside a panel; {@code highlighted} draws its border brighter. */
    public static void card(GuiGraphics graphics, int x, int y, int width, int height, boolean highlighted) {
    }

    /** A button with its label, in its enabled/pressed/hovered state, the label scaled by {@code textScale}. */
    public static void button(GuiGraphics graphics, Font font, int x, int y, int width, int height, Component label,
                              boolean enabled, boolean pressed, boolean hovered, float textScale) {
    }

    /** The look's own body font; null means "use the game's font". */
    public static Font bodyFont() {
        return null;
    }
}
