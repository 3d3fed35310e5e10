/*
 * Extends the machine screen with six product rows, each made of a fill bar textured from the
 * machine's own sheet, a text label and a hover tooltip. The background, label and render passes
 * each call the parent first and then loop over stores 0 to 5, so the rows are laid over the base
 * layout. Every row's position comes from productY, which keeps the bar, the label and the hover
 * area aligned.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.FumeMenu;
import com.teldavo.blacktech.content.MachineMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The refinery: the base machine layout with one product bar and line
 * per product tank.
 */
public class FumeRefineryScreen extends MachineScreen {

    /** First product line's top, and the pitch between lines, panel-local pixels. */
    public static final int PRODUCT_Y = 82;
    public static final int PRODUCT_PITCH = 14;

    private final FumeMenu refinery;
    private final net.minecraft.resources.ResourceLocation sheet;

    public FumeRefineryScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The cast requires the menu to be a FumeMenu; any other MachineMenu fails here with a
        // ClassCastException.
        this.refinery = (FumeMenu) menu;
        // The texture path is built from menu.machine(), so each machine reads its own sheet under
        // textures/gui.
        this.sheet = new ResourceLocation("teldavo_black_tech",
                "textures/gui/" + menu.machine() + ".png");
    }

    /** Panel top of product line N. */
    static int productY(int store) { return PRODUCT_Y + store * PRODUCT_PITCH; }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        super.m_7286_(g, partial, mx, my);
        for (int i = 0; i < 6; i++) {
            int y = productY(i);
            if (CultivationLook.kit()) {
                // The kit slot frame starts one pixel up and to the left and is 142 wide, so it
                // frames the 140-wide fill.
                CultivationLook.slot(g, f_97735_ + 8 - 1, f_97736_ + y - 1, 142, PRODUCT_PITCH);
            } else {
                CultivationLook.bar(g, f_97735_ + 8, f_97736_ + y, 140, 12);
            }
            int fill = refinery.barFill("fluid", refinery.product(i), refinery.productCapacity(i), 140);
            // The fill is cut from row v = 250 - 12 = 238 of the 256 by 256 sheet: 12 pixels tall
            // and fill pixels wide.
            if (fill > 0) g.m_280163_(sheet, f_97735_ + 8, f_97736_ + y, 0f, 250f - 12f,
                    fill, 12, 256, 256);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        super.m_280003_(g, mx, my);
        for (int i = 0; i < 6; i++) {
            final int store = i;
            SharpText.draw(g, f_96547_, refinery.productLine(store),
                    () -> MachineMenu.shortly(() -> refinery.productLine(store)),
                    8 + 3, productY(i) + 2, 140 - 6, 0xFFE6E6E6, true);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        super.m_88315_(g, mx, my, partial);
        for (int i = 0; i < 6; i++) {
            // The hover area matches the 12-pixel bar, so the 2-pixel gap before the next row
            // shows no tooltip.
            if (m_6774_(8, productY(i), 140, 12, mx, my)) {
                final int store = i;
                g.m_280666_(f_96547_,
                        List.of(MachineMenu.exactly(() -> refinery.productLine(store))),
                        mx, my);
            }
        }
    }
}
