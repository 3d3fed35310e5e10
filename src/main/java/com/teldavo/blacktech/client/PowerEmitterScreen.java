/*
 * Builds the emitter window's buttons from captions the menu supplies and keeps them current. Init
 * clears the Said list and adds each button together with the supplier that made its caption. The
 * tick then calls every supplier again, so changes from the server show without reopening. A left
 * click sends the button's own id; right clicks over reach or cap are caught first and send 21 or
 * 28 instead.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.EmitterRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.PowerEmitterMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The emitter's window: buttons for on, reach, one feed per kind, sharing, cap and
 * owner. Each button's words come from the menu and are refreshed every tick;
 * right-click on reach and cap steps the other way.
 */
public class PowerEmitterScreen extends MachineScreen {

    // ---- layout constants ----
    public static final int SET_X = 8, SET_WIDTH = 160, SET_HEIGHT = 12, ON_WIDTH = 40;
    public static final int REACH_X = SET_X + ON_WIDTH + 4, REACH_WIDTH = 80;
    /** The first row: on and reach. */
    public static final int FIRST_ROW_Y = 58;
    /** The feed buttons, two to a row. */
    public static final int FEEDS_Y = FIRST_ROW_Y + 26, ROW_PITCH = 14;
    /** A feed button's width and the gap between the two in a row. */
    public static final int HALF_WIDTH = 79, HALF_GAP = 2;

    /**
     * The cast fails at once if this screen is opened for a menu that is not a PowerEmitterMenu.
     */
    private final PowerEmitterMenu emitter;
    /**
     * One entry per button from the latest init; the tick walks it to refresh captions.
     */
    private final List<Said> said = new ArrayList<>();
    private LookButton reachButton;
    private LookButton capButton;

    private record Said(LookButton button, Supplier<Component> words) {}

    public PowerEmitterScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.emitter = (PowerEmitterMenu) menu;
    }

    public int reach() {
        return emitter.reach();
    }

    public PowerEmitterMenu emitter() {
        return emitter;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Init runs again on a resize, so the old pairs are dropped before the new buttons are
        // recorded.
        said.clear();
        int x = f_97735_ + SET_X;
        int y = f_97736_ + FIRST_ROW_Y;
        add(x, y, ON_WIDTH, emitter::onLine, 20, "on");
        reachButton = add(f_97735_ + REACH_X, y, REACH_WIDTH, emitter::reachLine, 22, "reach");
        for (int kind = 0; kind < EmitterRules.KIND_WORDS.size(); kind++) {
            final int k = kind;
            // Two feeds to a row: kind 3 lands in column 1, row 1, 81 pixels right and 14 down,
            // and sends id 26.
            int column = kind % 2, row = kind / 2;
            add(x + column * (HALF_WIDTH + HALF_GAP), f_97736_ + FEEDS_Y + row * ROW_PITCH,
                    HALF_WIDTH, () -> emitter.feedLine(k), 23 + kind,
                    "feed." + EmitterRules.KIND_WORDS.get(kind));
        }
        // Leaves room for two feed rows: 84 + 28 puts sharing at 112, with cap and owner 14 and 28
        // below it.
        int below = f_97736_ + FEEDS_Y + ROW_PITCH * 2;
        add(x, below, SET_WIDTH, emitter::sharingLine, 27, "share");
        capButton = add(x, below + ROW_PITCH, SET_WIDTH, emitter::capLine, 29, "cap");
        add(x, below + ROW_PITCH * 2, SET_WIDTH, emitter::ownerLine, 30, "owner");
    }

    private LookButton add(int x, int y, int width, Supplier<Component> words, int button, String tip) {
        // The caption is read once here; after that only the tick updates it.
        LookButton made = m_142416_(new LookButton(x, y, width, SET_HEIGHT, words.get(),
                b -> send(button), emitter.tip(tip)));
        said.add(new Said(made, words));
        return made;
    }

    private void send(int button) {
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
        }
    }

    // Right-click on reach or cap sends the other step.
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the right button is caught; a right click anywhere else falls through to the normal
        // click handling.
        if (button == 1) {
            if (reachButton != null && reachButton.m_5953_(mx, my)) {
                // Reach's left click sends 22, so 21 is its other step.
                send(21);
                return true;
            }
            if (capButton != null && capButton.m_5953_(mx, my)) {
                // Cap's left click sends 29, so 28 is its other step.
                send(28);
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    // Every button's words are read again each tick.
    @Override
    protected void m_181908_() {
        super.m_181908_();
        for (Said one : said) {
            one.button().m_93666_(one.words().get());
        }
    }

}
