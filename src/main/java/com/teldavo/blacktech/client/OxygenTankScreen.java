/*
 * Shows the tank's gauge with one takes button whose label comes from tank.takesLine(). A click
 * sends menu button id 14 to the server, and each tick reads the label again so it follows the
 * tank's changed setting.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.OxygenMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The tank's gauge, with one button that switches what the tank takes.
 */
public class OxygenTankScreen extends MachineScreen {
    /**
     * Where the takes button stands.
     */
    public static final int TAKES_X = 8;
    public static final int TAKES_Y = 56;
    public static final int TAKES_WIDTH = 110;
    public static final int TAKES_HEIGHT = 12;

    private final OxygenMenu tank;
    private LookButton takesButton;

    public OxygenTankScreen(MachineMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.tank = (OxygenMenu) menu;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        takesButton = m_142416_(new LookButton(f_97735_ + TAKES_X, f_97736_ + TAKES_Y, TAKES_WIDTH, TAKES_HEIGHT,
                tank.takesLine(), (button) -> press(),
                Component.m_237115_("oxygen.teldavo_black_tech.takes.tip")));
    }

    private void press() {
        // The click is dropped while either reference is null.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 14);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The null check covers ticks that come before setup has created the button.
        if (takesButton != null) {
            takesButton.m_93666_(tank.takesLine());
        }
    }
}
