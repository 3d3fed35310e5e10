/*
 * Adds a Target Key button to the shared machine screen. The button sends id 13 to the menu when
 * pressed. On each m_181908_ pass, its label and f_93623_ are refreshed from the LineMenu, and its
 * tooltip is rebuilt only when the tip's text changes.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.LineMenu;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Lines screen: the shared machine screen plus a Target Key button.
 */
public class LineScreen extends MachineScreen {

    /** Position and size of the Target Key, relative to the window. */
    public static final int TARGET_X = 8;
    public static final int TARGET_Y = 61;
    public static final int TARGET_WIDTH = 96;
    public static final int TARGET_HEIGHT = 11;

    private final LineMenu line;
    private LookButton targetKey;
    /**
     * Holds the tip text last turned into a tooltip; it starts empty, so any non-empty tip is
     * applied on the first update.
     */
    private String shownTip = "";

    public LineScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.line = (LineMenu) menu;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The label, tooltip and f_93623_ come from the LineMenu when the button is built, and are
        // then kept current by m_181908_.
        this.targetKey = this.m_142416_(new LookButton(
                this.f_97735_ + TARGET_X, this.f_97736_ + TARGET_Y, TARGET_WIDTH, TARGET_HEIGHT,
                this.line.targetLine(),
                b -> press(),
                this.line.targetTip()));
        this.targetKey.f_93623_ = this.line.keyLive();
    }

    private void press() {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            // 13 is the button id this screen sends for the Target Key; nothing is sent when there
            // is no client or game mode.
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 13);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Returns while the Target Key has not been created yet.
        if (this.targetKey == null) {
            return;
        }
        this.targetKey.m_93666_(this.line.targetLine());
        this.targetKey.f_93623_ = this.line.keyLive();

        Component tip = this.line.targetTip();
        // Tips are compared by their string form, so a new Tooltip is made only when the visible
        // text differs.
        if (!tip.getString().equals(this.shownTip)) {
            this.shownTip = tip.getString();
            this.targetKey.m_257544_(Tooltip.m_257550_(tip));
        }
    }
}
