/*
 * Adds a port card to the shared machine window: a channel line, a name box with tune and untune
 * buttons, a reach line and, for ports of kind 2, send and receive captions. Each label pass reads
 * the port's block entity from the client level at the menu's position, so every line has a
 * fallback for when none is there. Tuning sends a ConveyorNetwork.Tune packet with the typed name,
 * while untuning is menu button 13. Overflowing card lines go into the Shortened store, and
 * m_88315_ shows them whole on hover, adding the price tiers over the reach line.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.ConveyorNetwork;
import com.teldavo.blacktech.content.ItemPortBlock;
import com.teldavo.blacktech.content.ItemPortBlockEntity;
import com.teldavo.blacktech.content.MachineBlock;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.PortRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * PortScreen — the item port's window.
 *
 * <p>A card shows the port's channel and tuner, a name box with buttons to tune
 * and untune, and the port's reach, which grows with its grade.
 */
public class PortScreen extends MachineScreen {

    /**
     * Must match the mod id, because it builds both the teleporter keys and the tooltip key.
     */
    private static final String NS = "teldavo_black_tech";

    /** The card behind the channel lines. */
    public static final int CARD_X = 6, CARD_Y = 82, CARD_WIDTH = 164, CARD_HEIGHT = 80;
    /** Card lines, window columns. */
    public static final int LEFT = 8, ROW = 12, CHANNEL_LINE_Y = CARD_Y + 4, TYPE_ROW_Y = CARD_Y + 15;
    /** The width of the name box and of each button beside it. */
    public static final int NAME_BOX = 80, NAME_KEY = 38;
    /**
     * CARD_Y + 29 = 111 puts the reach line below the 12-pixel name row, which runs from 97 to
     * 109.
     */
    public static final int REACH_LINE_Y = CARD_Y + 29;

    /**
     * Null until init; tune and the key handler both check for that.
     */
    private EditBox nameBox;
    /** The card's lines run on the shortening engine: a line cut to fit shows
     * whole on the cursor's tooltip. */
    private final SharpText.Shortened cut = new SharpText.Shortened();

    public PortScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    private static Component words(String key, Object... args) {
        // Every card key is prefixed teleporter., so words("tune") reads
        // teleporter.teldavo_black_tech.tune.
        return Component.m_237110_("teleporter." + NS + "." + key, args);
    }

    private ItemPortBlockEntity port() {
        // Null when there is no client level, the menu has no position, or the entity there is not
        // an item port.
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && f_97732_.pos() != null
                && mc.f_91073_.m_7702_(f_97732_.pos()) instanceof ItemPortBlockEntity be
                ? be : null;
    }

    private void tune() {
        // A name PortRules.named rejects is not sent, and the text stays in the box.
        if (nameBox == null || PortRules.named(nameBox.m_94155_()) == null) {
            return;
        }
        ConveyorNetwork.CHANNEL.sendToServer(new ConveyorNetwork.Tune(f_97732_.pos(), nameBox.m_94155_()));
        // Emptied once sent, so a second press cannot send the same name again.
        nameBox.m_94144_("");
    }

    private void press(int button) {
        // Untune and any other menu button go out keyed by the menu's f_38840_; nothing is sent
        // without a client game mode.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The box runs from x 8 to 88; tune sits at 90 to 128 and untune at 130 to 168, all inside
        // the card's 6 to 170.
        nameBox = m_142416_(new EditBox(f_96547_, f_97735_ + LEFT, f_97736_ + TYPE_ROW_Y,
                NAME_BOX, 12, words("name_hint")));
        nameBox.m_94199_(20);
        nameBox.m_257771_(words("name_hint"));
        // Tune sends the typed name; untune is a menu button.
        m_142416_(new LookButton(f_97735_ + LEFT + NAME_BOX + 2, f_97736_ + TYPE_ROW_Y,
                NAME_KEY, 12, words("tune"), b -> tune(), words("tune.tip")));
        m_142416_(new LookButton(f_97735_ + LEFT + NAME_BOX + 2 + NAME_KEY + 2, f_97736_ + TYPE_ROW_Y,
                NAME_KEY, 12, words("untune"), b -> press(13), words("untune.tip")));
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While typing, keys go to the name box first.
        if (nameBox != null && nameBox.m_93696_()) {
            // A key the box uses is consumed here and reaches nothing else.
            if (nameBox.m_7933_(key, scan, modifiers)) {
                return true;
            }
            // The inventory key must not close the window while typing.
            if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
                return true;
            }
        }
        // Unfocused typing, and keys the box ignores other than the inventory key, fall through to
        // the normal handling.
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The card is drawn first, so whatever the machine's background draws lands on top of it.
        CultivationLook.card(graphics, f_97735_ + CARD_X, f_97736_ + CARD_Y, CARD_WIDTH, CARD_HEIGHT);
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
    }

    /** One card line, drawn centred; a line cut to fit is kept whole for the
     * cursor's tooltip. */
    private void cardLine(GuiGraphics graphics, Font font, Component line, int y, int colour) {
        // Centred at 6 + 164 / 2 = 88 with 156 pixels of room, so a kept line spans x 10 to 166
        // and is one line of the font tall.
        if (SharpText.centred(graphics, font, line, null, CARD_X + CARD_WIDTH / 2, y,
                CARD_WIDTH - 8, colour, CultivationLook.shadow())) {
            cut.keep(line, CARD_X + CARD_WIDTH / 2 - (CARD_WIDTH - 8) / 2, y,
                    CARD_WIDTH - 8, font.f_92710_);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        // Emptied after the machine's own labels and before any card line, so only this frame's
        // cut lines can be hovered.
        cut.clear();
        Font font = CultivationLook.font(f_96547_);
        int ink = CultivationLook.ink(-1644826);
        int quiet = CultivationLook.muted(-1644826);
        ItemPortBlockEntity port = port();
        String channel = port == null ? null : port.channel();
        // tuner() is reached only when a channel was read, which means a port was found.
        cardLine(graphics, font, channel == null ? words("no_channel")
                        : words("channel", channel, port.tuner()),
                CHANNEL_LINE_Y, ink);
        // With no port the grade falls back to 0, and the reach shown is the grade-0 reach.
        int grade = grade(port);
        // Checked in order: across worlds first, then Long.MAX_VALUE, which reads as the whole
        // world, and otherwise a block count.
        Component reach = PortRules.acrossWorlds(grade) ? words("reach.worlds")
                : PortRules.reach(grade) == Long.MAX_VALUE ? words("reach.world")
                : words("reach.blocks", MachineMenu.figure(PortRules.reach(grade)));
        cardLine(graphics, font, reach, REACH_LINE_Y, quiet);
        // Captions are only drawn when the port's block is an ItemPortBlock of kind 2.
        if (port != null && port.m_58900_().m_60734_() instanceof ItemPortBlock ip
                && ip.kind() == 2) {
            // A port of kind 2 labels its sending and receiving rows.
            graphics.m_280614_(font, words("sends"), LEFT, CARD_Y + 44, quiet, false);
            graphics.m_280614_(font, words("receives"), LEFT, CARD_Y + 62, quiet, false);
        }
    }

    private static int grade(ItemPortBlockEntity port) {
        // A block that is not a MachineBlock, or a missing port, counts as grade 0.
        return port != null && port.m_58900_().m_60734_() instanceof MachineBlock mb ? mb.grade() : 0;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (f_97734_ != null) {
            return; // a slot tooltip already owns the cursor
        }
        // A card line cut to fit shows whole under the cursor.
        Component whole = cut.under(mouseX - f_97735_, mouseY - f_97736_);
        // Hovering the reach line also shows the price tiers.
        if (m_6774_(CARD_X, REACH_LINE_Y, CARD_WIDTH, ROW - 2, mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            if (whole != null) {
                lines.add(whole);
            }
            // The three tier figures are fixed at 10, 100 and 1000 and do not follow the grade.
            lines.add(Component.m_237110_("tooltip." + NS + ".item_teleporter.price",
                    MachineMenu.figure(10L),
                    MachineMenu.figure(100L),
                    MachineMenu.figure(1000L)));
            // A cut reach line shows whole above the price line, in one tooltip.
            graphics.m_280666_(f_96547_, lines, mouseX, mouseY);
        } else if (whole != null) {
            graphics.m_280557_(f_96547_, whole, mouseX, mouseY);
        }
    }
}
