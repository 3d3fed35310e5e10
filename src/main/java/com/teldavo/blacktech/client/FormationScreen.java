/*
 * Draws a status screen for a formation, switching between a storage layout and a turbine layout
 * on the menu's turbine() flag. Every value shown comes from the menu's numbered readings: 0 and 1
 * feed the bar and the line centred on it, 2 to 10 and 15 to 16 feed the lines below it, and 17
 * picks the throttle word. Each tick adds reading 0 to a Readings sample, which the bar tooltip
 * turns into a per-second rate, and refreshes the throttle text. Labels too wide for the panel are
 * drawn shortened and registered with a Shortened tracker. The tracker is cleared at each label
 * pass and queried on every render to show the full text under the mouse.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.FormationMenu;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.RateRules;
import com.teldavo.blacktech.content.TurbineRules;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Status screen of a formation, or of a turbine with its throttle button. */
public class FormationScreen extends AbstractContainerScreen<FormationMenu> {
    public static final int WIDTH = 200;
    public static final int HEIGHT = 120;

    /**
     * PAD insets the bar and text on both sides, so the usable width is 200 - 2 * 10 = 180 pixels.
     * BAR_Y and BAR_HEIGHT place the bar both for drawing and for its hover test.
     */
    private static final int PAD = 10, BAR_Y = 30, BAR_HEIGHT = 10, LINE = 10, PIXEL = 1;
    private static final int EMBER = 0xFFE65A3C;
    private static final int JADE  = 0xFF34966C;
    private static final int STEAM = 0xFFB4C8C0;

    /** Throttle button bounds, panel-local pixels; a press sends button id 17. */
    public static final int THROTTLE_WIDTH = 70;
    public static final int THROTTLE_HEIGHT = 14;
    public static final int THROTTLE_X = 120;
    public static final int THROTTLE_Y = 7;

    /**
     * Stays null for formations that are not turbines, which is why m_181908_ checks it before
     * updating the label.
     */
    private LookButton throttle;                           // only set for a turbine
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    /**
     * Gets one sample of reading 0 per tick, and gives the per-second rate shown in the bar
     * tooltip.
     */
    private final RateRules.Readings readings = new RateRules.Readings();

    public FormationScreen(FormationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = WIDTH;
        this.f_97727_ = HEIGHT;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Only turbines get a throttle button; for every other formation throttle stays null.
        if (!f_97732_.turbine()) return;
        this.throttle = m_142416_(new LookButton(this.f_97735_ + THROTTLE_X, this.f_97736_ + THROTTLE_Y,
                THROTTLE_WIDTH, THROTTLE_HEIGHT, throttleWord(),
                b -> {
                    if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                        // The guard makes a press do nothing while f_96541_ or its f_91072_ is
                        // null; otherwise button id 17 is sent along with the menu's f_38840_.
                        this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 17);
                    }
                },
                Component.m_237115_("screen.teldavo_black_tech.formation.throttle_tip")));
    }

    private Component throttleWord() {
        // Reading 17 is cast to int and passed through TurbineRules.throttle before it indexes
        // THROTTLE_NAMES. The chosen word completes the translation key.
        String word = TurbineRules.THROTTLE_NAMES.get(
                TurbineRules.throttle((int) f_97732_.number(17)));
        return Component.m_237115_("screen.teldavo_black_tech.formation.throttle." + word);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        super.m_88315_(g, mx, my, partial);
        m_280072_(g, mx, my);

        // Shortened stores its areas in panel-local pixels, so the mouse position is shifted by
        // the panel origin before the lookup. A null result means no shortened label is under the
        // mouse.
        Component whole = shortened.under(mx - f_97735_, my - f_97736_);
        if (whole != null) g.m_280557_(f_96547_, whole, mx, my);

        // This is the same rectangle as the bar drawn in m_7286_: x 10, y 30, 180 wide and 10
        // tall. Turbines show the steam held with a fluid rate; other formations show stored
        // energy with a forge_energy rate.
        if (m_6774_(PAD, BAR_Y, f_97726_ - 2 * PAD, BAR_HEIGHT, mx, my)) {
            Component held = f_97732_.line(f_97732_.turbine() ? "steam" : "stored",
                    f_97732_.number(0), f_97732_.number(1));
            String unit = f_97732_.turbine() ? "fluid" : "forge_energy";
            g.m_280245_(f_96547_, SharpText.lines(f_96547_,
                    List.of(held, MachineMenu.rateLine(unit, readings.perSecond()))), mx, my);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Exactly one sample per tick, so the rate in the bar tooltip is built from tick-spaced
        // values of reading 0.
        readings.add(f_97732_.number(0));
        // Updated every tick because reading 17 can change while the screen is open.
        if (throttle != null) throttle.m_93666_(throttleWord());
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mx, int my) {
        CultivationLook.window(g, f_97735_, f_97736_, f_97726_, f_97727_);

        int width = f_97726_ - 2 * PAD;
        CultivationLook.bar(g, f_97735_ + PAD, f_97736_ + BAR_Y, width, BAR_HEIGHT);
        // fill is in pixels out of the 180-pixel width. Nothing is drawn when it is 0, as with an
        // empty store.
        int fill = MachineRules.barFill(f_97732_.number(0), f_97732_.number(1), width);
        int colour = f_97732_.turbine() ? STEAM : EMBER;
        if (fill > 0) g.m_280509_(f_97735_ + PAD, f_97736_ + BAR_Y, f_97735_ + PAD + fill, f_97736_ + BAR_Y + BAR_HEIGHT, colour);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        // Cleared before every label pass so that areas from the previous frame cannot raise the
        // full-text tooltip.
        shortened.clear();
        if (f_97732_.turbine()) { turbineLabels(g); return; }
        int avail = f_97726_ - 2 * PAD;
        Font font = CultivationLook.font(f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6);
        CultivationLook.title(g, font, f_96539_, PAD, 10, avail, 0xFFE6E6E6);
        centred(g, () -> f_97732_.line("stored", f_97732_.number(0), f_97732_.number(1)), avail);

        // The lines start at 30 + 10 + 10 = 50 and step by 10 to 60, 70 and 80; the fault line
        // skips one line and lands at 100.
        int y = BAR_Y + BAR_HEIGHT + 10;
        fit(g, font, () -> f_97732_.line("flow", f_97732_.number(2), f_97732_.number(3)), PAD, y, avail, ink);
        fit(g, font, () -> f_97732_.line("rate", f_97732_.number(4)), PAD, y += LINE, avail, ink);
        fit(g, font, () -> f_97732_.line("parts", f_97732_.number(5), f_97732_.number(6), f_97732_.number(7)), PAD, y += LINE, avail, ink);
        fit(g, font, () -> f_97732_.line("size", f_97732_.number(8), f_97732_.number(9), f_97732_.number(10)), PAD, y += LINE, avail, ink);
        // The colour follows fault(): JADE when it is 0, EMBER for any other value.
        fit(g, font, () -> f_97732_.faultLine(), PAD, y += LINE * 2, avail,
                CultivationLook.onPanel(f_97732_.fault() == 0 ? JADE : EMBER));
    }

    private void turbineLabels(GuiGraphics g) {
        int avail = f_97726_ - 2 * PAD;
        Font font = CultivationLook.font(f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6);
        // The title stops short of the throttle button.
        CultivationLook.title(g, font, f_96539_, PAD, 10, 106, 0xFFE6E6E6);
        // The steam line keeps the full 180 width because it sits on the bar, below the button.
        // The title's 106 ends at x 116, which is 4 pixels before THROTTLE_X at 120.
        centred(g, () -> f_97732_.line("steam", f_97732_.number(0), f_97732_.number(1)), avail);

        int y = BAR_Y + BAR_HEIGHT + 10;
        fit(g, font, () -> f_97732_.line("turbine_flow", f_97732_.number(2), f_97732_.number(3)), PAD, y, avail, ink);
        // The energy line pairs reading 4 with reading 15, and the parts line takes readings 5,
        // 16, 6 and 7 in that order.
        fit(g, font, () -> f_97732_.line("turbine_energy", f_97732_.number(4), f_97732_.number(15)), PAD, y += LINE, avail, ink);
        fit(g, font, () -> f_97732_.line("turbine_parts", f_97732_.number(5), f_97732_.number(16), f_97732_.number(6), f_97732_.number(7)), PAD, y += LINE, avail, ink);
        fit(g, font, () -> f_97732_.line("size", f_97732_.number(8), f_97732_.number(9), f_97732_.number(10)), PAD, y += LINE, avail, ink);
        // Unlike the formation layout, the colour here follows whole(): JADE when it is true,
        // EMBER otherwise.
        fit(g, font, () -> f_97732_.faultLine(), PAD, y += LINE * 2, avail,
                CultivationLook.onPanel(f_97732_.whole() ? JADE : EMBER));
    }

    private void fit(GuiGraphics g, Font font, Supplier<Component> line, int x, int y, int avail, int colour) {
        // The full text is fetched once for drawing, while MachineMenu.shortly receives the
        // supplier itself to build the shorter form.
        shortened.draw(g, font, line.get(), () -> MachineMenu.shortly(line), x, y, avail, colour, false);
    }

    private void centred(GuiGraphics g, Supplier<Component> line, int avail) {
        SharpText.Fitted fitted = SharpText.fit(f_96547_, line.get(), () -> MachineMenu.shortly(line), avail);
        // Centres the line within avail and never starts left of PAD. A 100-pixel line starts at
        // 10 + (180 - 100) / 2 = 50, and a line wider than 180 starts at 10.
        int x = PAD + Math.max(0, (avail - fitted.width()) / 2);
        // Drawn at BAR_Y + 1, on top of the bar itself, with no shadow.
        g.m_280649_(f_96547_, fitted.text(), x, BAR_Y + 1, 0xFFE6E6E6, false);
        // Only a shortened line is kept for the hover tooltip, with the full text and f_92710_ as
        // the height of its area.
        if (fitted.shortened()) shortened.keep(line.get(), x, BAR_Y + 1, fitted.width(), f_96547_.f_92710_);
    }
}
