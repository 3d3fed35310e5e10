/*
 * Shows the crane's screen with two side-by-side keys that send codes 13 and 14 through press.
 * keys() rebuilds both labels from the crane block entity found at the menu's position in the
 * level held in f_91073_. It runs once right after the keys are created, because they start with
 * the m_237119_ component, and again on every m_181908_ call.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.ConveyorCraneBlockEntity;
import com.teldavo.blacktech.content.CraneRules;
import com.teldavo.blacktech.content.MachineMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The crane's screen: one key cycles the arm's reach, the other its mode. Both labels are read
 * back from the crane block entity each tick.
 */
public class CraneScreen extends MachineScreen {
    public static final int KEYS_X = 8;
    public static final int KEYS_Y = 61;
    /** Width of each of the two keys. */
    public static final int KEY_WIDTH = 46;
    /**
     * The second key starts at 8 + 46 + 2 = 56, so the pair spans x 8 to 102.
     */
    public static final int KEY_GAP = 2;
    public static final int KEY_HEIGHT = 11;

    private static final String NS = "teldavo_black_tech";

    private LookButton reachKey;
    private LookButton modeKey;

    public CraneScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    private ConveyorCraneBlockEntity crane() {
        var level = Minecraft.m_91087_().f_91073_;
        // Null when there is no level, the menu has no position, or the block entity there is not
        // a crane; keys() then falls back to reach 1 and mode 0.
        return level != null && this.f_97732_.pos() != null
                && level.m_7702_(this.f_97732_.pos()) instanceof ConveyorCraneBlockEntity c ? c : null;
    }

    private void press(int button) {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.reachKey = this.m_142416_(new LookButton(this.f_97735_ + KEYS_X, this.f_97736_ + KEYS_Y,
                KEY_WIDTH, KEY_HEIGHT, Component.m_237119_(), b -> this.press(13),
                Component.m_237115_("crane." + NS + ".reach.tip")));
        this.modeKey = this.m_142416_(new LookButton(this.f_97735_ + KEYS_X + KEY_WIDTH + KEY_GAP,
                this.f_97736_ + KEYS_Y, KEY_WIDTH, KEY_HEIGHT, Component.m_237119_(),
                b -> this.press(14), Component.m_237115_("crane." + NS + ".mode.tip")));
        this.keys();
    }

    private void keys() {
        // Returns early if called before m_7856_ has created the keys.
        if (this.reachKey == null) {
            return;
        }
        var crane = crane();
        int reach = crane == null ? 1 : crane.reach();
        int mode = crane == null ? 0 : crane.mode();
        this.reachKey.m_93666_(Component.m_237110_("crane." + NS + ".reach",
                MachineMenu.figure(reach)));
        this.modeKey.m_93666_(Component.m_237115_("crane." + NS + ".mode."
                + CraneRules.MODE_WORDS[mode]));
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        this.keys();
    }
}
