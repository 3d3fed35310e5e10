/*
 * Shows the reactor controller's panel: kind, state, heat, output, remaining, storage, tank, ball
 * figures and throttle, all read from the menu's numbered values on every frame. The four buttons
 * send ids 0 to 3 through f_96541_.f_91072_.m_105208_ with this menu's container id, and the menu
 * decides what each id does. Value 0 is the kind: 0 means nothing is linked, 2 means the sun kind,
 * and any other value is drawn as fusion.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.FusionRules;
import com.teldavo.blacktech.content.ReactorControlMenu;
import com.teldavo.blacktech.content.SunRules;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Menu values read here: 0 kind, 1 state, 2 heat, 3 throttle, 4 to 6 ball figures, 7 made, 8 left,
 * 9 store percent, 10 tank percent, 11 tier, 12 held flag.
 */
public class ReactorControlScreen extends AbstractContainerScreen<ReactorControlMenu> {
    public static final int WIDTH = 236;
    public static final int HEIGHT = 168;
    public static final int LEFT = 10;
    public static final int TITLE_Y = 8;
    public static final int KIND_Y = 22;
    public static final int HEAT_Y = 38;
    public static final int MADE_Y = 52;
    public static final int LEFT_Y = 64;
    public static final int STORE_Y = 80;
    public static final int TANK_Y = 94;
    public static final int BALL_Y = 110;
    public static final int HELD_Y = 124;
    /**
     * Column where the state word is drawn on the kind row.
     */
    public static final int STATE_X = 130;
    public static final int BAR_X = 100;
    public static final int BAR_WIDTH = 120;
    public static final int BAR_HEIGHT = 6;
    public static final int KEY_Y = 142;
    public static final int KEY_HEIGHT = 18;
    public static final int KEY_WIDTH = 54;
    public static final int FIRE_X = 10;
    public static final int HOLD_X = 68;
    /**
     * The - and + keys are square, this size on each side. THROTTLE_Y puts their caption 5 px
     * below the top of the key row.
     */
    public static final int STEP_KEY = 18;
    public static final int SOFTER_X = 140;
    public static final int HARDER_X = 208;
    public static final int THROTTLE_Y = 147;

    public ReactorControlScreen(ReactorControlMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = WIDTH;
        f_97727_ = HEIGHT;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Ids: 0 fire, 1 hold, 2 for the - key, 3 for the + key.
        m_142416_(Button.m_253074_(words("fire"), b -> press(0))
                .m_252987_(f_97735_ + FIRE_X, f_97736_ + KEY_Y, KEY_WIDTH, KEY_HEIGHT).m_253136_());
        m_142416_(Button.m_253074_(words("hold"), b -> press(1))
                .m_252987_(f_97735_ + HOLD_X, f_97736_ + KEY_Y, KEY_WIDTH, KEY_HEIGHT).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("-"),
                        b -> press(2))
                .m_252987_(f_97735_ + SOFTER_X, f_97736_ + KEY_Y, STEP_KEY, STEP_KEY).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("+"),
                        b -> press(3))
                .m_252987_(f_97735_ + HARDER_X, f_97736_ + KEY_Y, STEP_KEY, STEP_KEY).m_253136_());
    }

    private void press(int button) {
        // Sending is skipped when f_96541_ or its f_91072_ is null.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
        }
    }

    private static Component words(String key, Object... args) {
        return Component.m_237110_("screen.teldavo_black_tech.reactor_control." + key, args);
    }

    private static String figure(long value) {
        // Groups digits by the default locale, so 1234567 becomes 1,234,567 under an English
        // locale.
        return String.format("%,d", value);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, WIDTH, HEIGHT);
        // With nothing linked only the bare window is drawn, and the foreground pass writes the
        // none line.
        if (f_97732_.value(0) == 0) {
            return;
        }
        // 三条进度条：热度 / 存量 / 储罐
        CultivationLook.bar(graphics, f_97735_ + BAR_X, f_97736_ + HEAT_Y + 1, BAR_WIDTH, BAR_HEIGHT);
        CultivationLook.bar(graphics, f_97735_ + BAR_X, f_97736_ + STORE_Y + 1, BAR_WIDTH, BAR_HEIGHT);
        CultivationLook.bar(graphics, f_97735_ + BAR_X, f_97736_ + TANK_Y + 1, BAR_WIDTH, BAR_HEIGHT);
        // sun picks the tank colour below, blue for the sun kind and violet for fusion.
        boolean sun = f_97732_.value(0) == 2;
        int heat = (int) f_97732_.value(2);
        // Heat below 100 fills orange. At 100 or more it switches to gold.
        fill(graphics, HEAT_Y, heat, CultivationLook.onPanel(heat >= 100 ? 0xFFE2BA54 : 0xFFFF8A20));
        fill(graphics, STORE_Y, (int) f_97732_.value(9),
                CultivationLook.onPanel(0xFF5AE6B4));
        fill(graphics, TANK_Y, (int) f_97732_.value(10),
                CultivationLook.onPanel(sun ? 0xFF5AA0FF : 0xFFA08CC8));
    }

    private void fill(GuiGraphics graphics, int row, int percent, int color) {
        // Percent is clamped to 0..100 before scaling. 45 on the 120 px bar gives 54 px, and a
        // result of 0 draws nothing.
        int w = BAR_WIDTH * Math.max(0, Math.min(100, percent)) / 100;
        if (w > 0) {
            graphics.m_280509_(f_97735_ + BAR_X, f_97736_ + row + 1,
                    f_97735_ + BAR_X + w, f_97736_ + row + 1 + BAR_HEIGHT, color);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        Font look = CultivationLook.font(f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6);
        int quiet = CultivationLook.muted(0xFFE6E6E6);
        boolean shadow = CultivationLook.shadow();
        // The title may use 216 px, the window width less 10 px on each side.
        CultivationLook.title(graphics, look, f_96539_, LEFT, TITLE_Y, 216, ink);
        int kind = (int) f_97732_.value(0);
        // Returning here leaves only the title and the none line, matching the empty background.
        if (kind == 0) {
            graphics.m_280614_(look, words("none"), LEFT, KIND_Y, quiet, shadow);
            return;
        }
        boolean sun = kind == 2;
        int state = (int) f_97732_.value(1);
        int tier = (int) f_97732_.value(11);
        // Sun output uses the unit word SunRules.currentWord gives for the tier in value 11.
        // Fusion always shows FE.
        Component unit = sun ? Component.m_237115_("unit.teldavo_black_tech."
                + SunRules.currentWord(tier)) : Component.m_237113_("FE");
        // The state index is clamped into the chosen list, so an out-of-range value shows its
        // first or last word.
        String stateWord = sun
                ? SunRules.STATES.get(Math.max(0, Math.min(SunRules.STATES.size() - 1, state)))
                : FusionRules.STATES.get(Math.max(0, Math.min(FusionRules.STATES.size() - 1, state)));
        graphics.m_280614_(look, words(sun ? "sun" : "fusion"), LEFT, KIND_Y, quiet, shadow);
        graphics.m_280614_(look, words("state." + stateWord), STATE_X, KIND_Y, ink, shadow);
        graphics.m_280614_(look, words("heat", f_97732_.value(2)),
                LEFT, HEAT_Y, quiet, shadow);
        graphics.m_280614_(look, words("made", figure(f_97732_.value(7)), unit),
                LEFT, MADE_Y, ink, shadow);
        graphics.m_280614_(look, words("left", figure(f_97732_.value(8)), unit),
                LEFT, LEFT_Y, quiet, shadow);
        graphics.m_280614_(look, words("store", f_97732_.value(9)),
                LEFT, STORE_Y, quiet, shadow);
        graphics.m_280614_(look, words(sun ? "coolant" : "offgas",
                f_97732_.value(10)), LEFT, TANK_Y, quiet, shadow);
        graphics.m_280614_(look, words("ball", figure(f_97732_.value(4)),
                figure(f_97732_.value(5)),
                figure(f_97732_.value(6))), LEFT, BALL_Y, quiet, shadow);
        // The held line appears only while value 12 is nonzero.
        if (f_97732_.value(12) != 0) {
            graphics.m_280614_(look, words("held"), LEFT, HELD_Y, ink, shadow);
        }
        Component throttle = words("throttle", f_97732_.value(3));
        // 居中于“-”键右缘与“+”键左缘之间
        int middle = (SOFTER_X + STEP_KEY + HARDER_X) / 2;
        graphics.m_280614_(look, throttle, middle - look.m_92852_(throttle) / 2, THROTTLE_Y, ink, shadow);
    }
}
