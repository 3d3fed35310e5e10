/*
 * Places panels on a column beside a container screen. x and y each pass the piece index, the
 * visibility array from shown, and the screen's and container's geometry to RailRules, which does
 * the placing. Visibility is recomputed on every call, so a piece's origin always follows
 * whichever other pieces are showing at that moment.
 */
package com.teldavo.blacktech.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * The side-rail column, computed in one place: every panel on the rail asks here for its origin,
 * so no two panels fight over a spot.
 *
 * <p>A panel composed of pieces calls {@link #x}/{@link #y} once per piece, so the pieces move
 * together and stay one panel.
 *
 * <p>Pieces: 0 = the camo socket's frame, 1 = the shop bag's box.
 */
final class SideRail {
    private SideRail() {
    }

    /** Which pieces are showing right now. */
    static boolean[] shown(AbstractContainerScreen<?> screen) {
        // Array order is the piece numbering: index 0 must stay the camo socket and index 1 the
        // shop bag, because RailRules receives the piece number and this array together.
        return new boolean[]{
                CamoSocket.wears(screen),
                ImmortalClient.ShopBag.wears(screen),
        };
    }

    static int x(AbstractContainerScreen<?> screen, int piece) {
        return RailRules.x(piece, shown(screen), screen.f_96543_, screen.f_96544_,
                screen.getGuiLeft(), screen.getGuiTop(), screen.getXSize(), screen.getYSize());
    }

    static int y(AbstractContainerScreen<?> screen, int piece) {
        return RailRules.y(piece, shown(screen), screen.f_96543_, screen.f_96544_,
                screen.getGuiLeft(), screen.getGuiTop(), screen.getXSize(), screen.getYSize());
    }
}
