// Replacement for the cultivation mod's `CultivationReferenceStyle`: only the members this mod calls.
package com.teldavo.cultivation.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Reference pieces of the cultivation world's window look. Found by name and called through a
 * method handle; drawing is the host's business, so nothing is drawn here.
 */
public final class CultivationReferenceStyle {
    private CultivationReferenceStyle() {
    }

    /** An item slot frame; {@code highlighted} for a slot under the cursor. */
    public static void slot(GuiGraphics graphics, int x, int y, int width, int height, boolean highlighted) {
    }
}
