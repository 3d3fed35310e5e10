/*
 * Draws the refiner's gauge: for each entry of OxygenRules.REFINED, a 140 by 12 bar filled in
 * proportion to that store's amount, with the store's line of text over it and an exact reading as
 * a tooltip on hover. The background, label and render passes each loop over the same indices and
 * place every row with keptY.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.OxygenMenu;
import com.teldavo.blacktech.content.OxygenRules;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The refiner's gauge: one bar with a line of words per refined product.
 */
public class OxygenRefinerScreen extends MachineScreen {
    /**
     * Where the first refined product's bar stands, and how far apart the bars
     * are.
     */
    public static final int KEPT_Y = 84;
    public static final int KEPT_PITCH = 15;

    private final OxygenMenu refiner;
    private final ResourceLocation sheet;

    public OxygenRefinerScreen(MachineMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.refiner = (OxygenMenu) menu;
        this.sheet = new ResourceLocation("teldavo_black_tech", "textures/gui/" + menu.machine() + ".png");
    }

    /** The y of one output store's bar. */
    static int keptY(int store) {
        // Store 0 sits at y 84 and store 2 at 84 + 2 * 15 = 114; bars are 12 tall, leaving 3
        // pixels between them.
        return KEPT_Y + store * KEPT_PITCH;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        /* One bar per refined product: framed as a slot in the cultivation look,
         * a plain bar otherwise, with the fill taken from the sheet. */
        for (int i = 0; i < OxygenRules.REFINED.length; i++) {
            int y = keptY(i);
            if (CultivationLook.kit()) {
                // The slot frame is one pixel larger on every side, 142 by 14.
                CultivationLook.slot(graphics, f_97735_ + 8 - 1, f_97736_ + y - 1, 140 + 2, 12 + 2);
            } else {
                CultivationLook.bar(graphics, f_97735_ + 8, f_97736_ + y, 140, 12);
            }
            // barFill gives the filled pixels out of 140; at 0 nothing is drawn, otherwise the
            // fill comes from the sheet at u 0, v 238, starting at the bar's left edge.
            int fill = refiner.barFill("fluid", refiner.kept(i), refiner.keptCapacity(i), 140);
            if (fill > 0) {
                graphics.m_280163_(sheet, f_97735_ + 8, f_97736_ + y, 0, 238, fill, 12, 256, 256);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        /* Each store's line is drawn over its bar. */
        super.m_280003_(graphics, mouseX, mouseY);
        for (int i = 0; i < OxygenRules.REFINED.length; i++) {
            int store = i;
            // The text starts 3 pixels inside the bar at x 11, is 134 wide so it stops 3 pixels
            // short of the right edge, and sits 2 pixels below the bar's top.
            SharpText.draw(graphics, this.f_96547_, refiner.keptLine(store),
                    () -> MachineMenu.shortly(() -> refiner.keptLine(store)),
                    11, keptY(store) + 2, 134, 0xFFE6E6E6, true);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < OxygenRules.REFINED.length; i++) {
            int store = i;
            // The hover area is the bar itself, 140 by 12 at x 8.
            if (m_6774_(8, keptY(i), 140, 12, mouseX, mouseY)) {
                graphics.m_280666_(this.f_96547_, List.of(MachineMenu.exactly(() -> refiner.keptLine(store))), mouseX, mouseY);
            }
        }
    }
}
