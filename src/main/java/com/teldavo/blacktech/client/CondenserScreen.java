/*
 * Shows a condenser screen with one wide button whose label and tooltip come from the menu, read
 * through its StoneChoice side. The constructor keeps that view, m_7856_ places the button, and
 * m_181908_ refreshes the label on every call but rebuilds the tooltip only when its text changes.
 * Pressing the button sends code 13 through press.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.StoneChoice;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CondenserScreen extends MachineScreen {
    public static final int STONE_X = 8;
    public static final int STONE_Y = 61;
    public static final int STONE_WIDTH = 96;
    public static final int STONE_HEIGHT = 11;

    private final StoneChoice choice;
    private LookButton stoneButton;
    private String shownTip = "";

    public CondenserScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The menu must also implement StoneChoice; any other menu fails here with a
        // ClassCastException.
        this.choice = (StoneChoice) menu;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.stoneButton = this.m_142416_(new LookButton(this.f_97735_ + STONE_X, this.f_97736_ + STONE_Y,
                STONE_WIDTH, STONE_HEIGHT, this.choice.stoneLine(), button -> this.press(),
                this.choice.stoneTip()));
    }

    private void press() {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 13);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Returns early if m_181908_ runs before m_7856_ has created the button.
        if (this.stoneButton == null) {
            return;
        }
        this.stoneButton.m_93666_(this.choice.stoneLine());
        Component tip = this.choice.stoneTip();
        // Comparing the plain strings means an unchanged tip does not build a new Tooltip on every
        // call.
        if (!tip.getString().equals(this.shownTip)) {
            this.shownTip = tip.getString();
            this.stoneButton.m_257544_(Tooltip.m_257550_(tip));
        }
    }
}
