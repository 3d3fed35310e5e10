/*
 * Draws the overseer screen on top of the base machine screen, with a card of controls for one
 * chosen grid network. The layout constants place two steppers, three mode buttons, a draw and a
 * remove button, a name box with add and rename keys, and two lines of figures. Buttons change
 * nothing locally: each sends a numbered menu click from 13 to 19 to the server, and add and
 * rename send a Name packet on the grid channel. Each tick the button labels are rebuilt from the
 * chosen row tag, which is read from the overseer block entity at the menu's position in the
 * client level, and the label pass draws its text from that same row.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.GridNetwork;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.NetworkRules;
import com.teldavo.blacktech.content.Overseer;
import com.teldavo.blacktech.content.OverseerBlockEntity;
import com.teldavo.blacktech.content.OverseerMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class OverseerScreen extends MachineScreen {
    /**
     * The menu cast to OverseerMenu, kept for its block position.
     */
    private final OverseerMenu overseer;
    /** Top-left corner of the card that holds the chosen network's rows. */
    public static final int CARD_X = 6;
    public static final int CARD_Y = 82;
    public static final int CARD_WIDTH = 164;
    public static final int CARD_HEIGHT = 80;
    public static final int ROW = 12;
    /** Left margin of the card's rows. */
    public static final int LEFT = 8;
    /** Size of the steppers at the ends of the name line; also every button's height. */
    public static final int STEP_KEY = 12;
    /** One of three buttons on a line. */
    public static final int THIRD = 52;
    /** Step from one third to the next. {@code 52 + 2 + 52 + 2 + 52 = 160}. */
    public static final int THIRD_PITCH = THIRD + 2;

    /** Two thirds and the gap between them. */
    public static final int WIDE = THIRD_PITCH + THIRD;
    /** Width of the name box. */
    public static final int NAME_BOX = 80;
    /** Width of the add and rename keys. */
    public static final int NAME_KEY = 38;
    /**
     * Vertical offsets of the card's lines from the screen's top. The button rows are 13 apart,
     * which is one 12-pixel button plus a 1-pixel gap, and the two text lines sit below them.
     */
    public static final int NAME_ROW_Y = 85;
    public static final int MODE_ROW_Y = 98;
    public static final int DRAW_ROW_Y = 111;
    public static final int TYPE_ROW_Y = 124;
    public static final int SUPPLY_LINE_Y = 139;
    public static final int BLOCKS_LINE_Y = 150;
    /**
     * 8 + 12 + 2 = 22, the first pixel after the left stepper and a 2-pixel gap.
     */
    public static final int NAME_X = LEFT + STEP_KEY + 2;
    /** Width the chosen line may take between the two steppers. */
    public static final int NAME_ROOM = 130;
    /**
     * 22 + 130 + 2 = 154, so the right stepper ends at 166, inside the card, which runs from 6 to
     * 170.
     */
    public static final int NEXT_X = NAME_X + NAME_ROOM + 2;

    /**
     * Kept so keys() can rewrite their labels each tick; they stay null until init runs, and
     * keys() checks for that.
     */
    private LookButton focus;
    private LookButton cut;
    private LookButton cap;
    private LookButton draw;
    /** Name typed for a new or renamed network. */
    private EditBox nameBox;

    /**
     * The cast throws if the menu is not an OverseerMenu.
     */
    public OverseerScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.overseer = (OverseerMenu) menu;
    }

    /**
     * Looked up again on every call rather than stored; gives null when there is no client level
     * or the block entity at that position is not an overseer.
     */
    private OverseerBlockEntity entity() {
        Minecraft game = Minecraft.m_91087_();
        return game.f_91073_ != null && game.f_91073_.m_7702_(this.overseer.pos()) instanceof OverseerBlockEntity found ? found : null;
    }

    /** Sends a menu button click to the server. */
    private void press(int button) {
        // Does nothing if either reference is null; otherwise sends the click with the menu's
        // container id so the server can route it to this menu.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        }
    }

    /** Sends the typed name, if it is a valid one, to add or rename a network. */
    private void name(boolean rename) {
        // Nothing is sent if init has not run yet or if NetworkRules.named rejects the text by
        // returning null. After a send the box is cleared, so pressing again does not send the
        // same name twice.
        if (this.nameBox == null) {
        } else if (NetworkRules.named(this.nameBox.m_94155_()) == null) {
        } else {
            GridNetwork.CHANNEL.sendToServer(new GridNetwork.Name(this.overseer.pos(), rename, this.nameBox.m_94155_()));
            this.nameBox.m_94144_("");
        }
    }

    /**
     * For example, words("add") resolves the translation key
     * screen.teldavo_black_tech.overseer.add, with args filling its placeholders.
     */
    private static Component words(String key, Object... args) {
        return net.minecraft.network.chat.Component.m_237110_("screen.teldavo_black_tech.overseer." + key, args);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The two steppers send clicks 13 and 14 and share one tooltip.
        this.m_142416_(new LookButton(this.f_97735_ + LEFT, this.f_97736_ + NAME_ROW_Y, STEP_KEY, STEP_KEY, Component.m_237113_("<"),
                b -> this.press(13), words("step.tip")));
        this.m_142416_(new LookButton(this.f_97735_ + NEXT_X, this.f_97736_ + NAME_ROW_Y, STEP_KEY, STEP_KEY, Component.m_237113_(">"),
                b -> this.press(14), words("step.tip")));
        // The three mode buttons are created with empty labels; keys() at the end of init fills
        // them in.
        this.focus = this.m_142416_(new LookButton(this.f_97735_ + LEFT, this.f_97736_ + MODE_ROW_Y, THIRD, STEP_KEY,
                Component.m_237119_(), b -> this.press(15), words("focus.tip")));
        this.cut = this.m_142416_(new LookButton(this.f_97735_ + LEFT + THIRD_PITCH, this.f_97736_ + MODE_ROW_Y, THIRD, STEP_KEY,
                Component.m_237119_(), b -> this.press(16), words("cut.tip")));
        // The third slot starts at 8 + 54 * 2 = 116 and ends at 168.
        this.cap = this.m_142416_(new LookButton(this.f_97735_ + LEFT + THIRD_PITCH * 2, this.f_97736_ + MODE_ROW_Y, THIRD, STEP_KEY,
                Component.m_237119_(), b -> this.press(17), words("cap.tip")));
        // The draw button is WIDE, 54 + 52 = 106 pixels, so it covers the first two slots and
        // leaves the third slot at 116 for the remove button.
        this.draw = this.m_142416_(new LookButton(this.f_97735_ + LEFT, this.f_97736_ + DRAW_ROW_Y, WIDE, STEP_KEY, Component.m_237119_(),
                b -> this.press(18), words("draw.tip")));
        this.m_142416_(new LookButton(this.f_97735_ + LEFT + THIRD_PITCH * 2, this.f_97736_ + DRAW_ROW_Y, THIRD, STEP_KEY,
                words("remove"), b -> this.press(19), words("remove.tip")));
        this.nameBox = this.m_142416_(new EditBox(this.f_96547_, this.f_97735_ + LEFT, this.f_97736_ + TYPE_ROW_Y, NAME_BOX, STEP_KEY,
                words("name_hint")));
        // Limits the typed name to 20 characters.
        this.nameBox.m_94199_(20);
        this.nameBox.m_257771_(words("name_hint"));
        // The add key starts at 8 + 80 + 2 = 90, and the rename key at 90 + 38 + 2 = 130, ending
        // at 168.
        this.m_142416_(new LookButton(this.f_97735_ + LEFT + NAME_BOX + 2, this.f_97736_ + TYPE_ROW_Y, NAME_KEY, STEP_KEY, words("add"),
                b -> this.name(false), words("add.tip", MachineMenu.figure(10L))));
        this.m_142416_(new LookButton(this.f_97735_ + LEFT + NAME_BOX + 2 + NAME_KEY + 2, this.f_97736_ + TYPE_ROW_Y, NAME_KEY, STEP_KEY,
                words("rename"), b -> this.name(true), words("rename.tip")));
        // Fills the labels right away, so the buttons are not blank until the first tick.
        this.keys();
    }

    /**
     * An empty tag stands in when there is no block entity, so readers get 0 from numeric reads
     * and false from key checks instead of a null.
     */
    private CompoundTag row() {
        OverseerBlockEntity found = this.entity();
        return found == null ? new CompoundTag() : found.chosenRow();
    }

    /** Name of the network this row draws from, or the "none" word. */
    private Component drawnFrom(CompoundTag row) {
        // A missing Draw key becomes -1, which means the row draws from nothing. Otherwise the
        // Table list of compound tags (type 10) is scanned for an entry whose Id matches. For
        // example, Draw 3 picks the entry with Id 3 and shows its name. If there is no block
        // entity or no entry matches, the result is the none word.
        int from = row.m_128441_("Draw") ? row.m_128451_("Draw") : -1;
        OverseerBlockEntity found = this.entity();
        if (from == -1) {
        } else if (found == null) {
            return words("draw.none");
        } else {
            ListTag list = found.table().m_128437_("Table", 10);
            for (int i = 0; i < list.size(); i++) {
                if (list.m_128728_(i).m_128451_("Id") == from) {
                    return Overseer.nameOf(list.m_128728_(i));
                }
            }

            return words("draw.none");
        }
        return words("draw.none");
    }

    private void keys() {
        if (this.focus == null) {
        } else {
            CompoundTag row = this.row();
            // The mode goes through NetworkRules.mode first. A result of 1 shows focus as on, 2
            // shows cut as on, and any other value shows both as off.
            int mode = NetworkRules.mode(row.m_128451_("Mode"));
            this.focus.m_93666_(words("focus." + (mode == 1 ? "on" : "off")));
            this.cut.m_93666_(words("cut." + (mode == 2 ? "on" : "off")));
            // NetworkRules.cap picks the CAPS index from the stored Cap value; an entry of zero or
            // less shows the no-cap word instead of a figure.
            long capped = NetworkRules.CAPS[NetworkRules.cap(row.m_128451_("Cap"))];
            this.cap.m_93666_(capped <= 0L ? words("cap.none") : words("cap", MachineMenu.figure(capped)));
            this.draw.m_93666_(words("draw", this.drawnFrom(row)));
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Rebuilding the labels every tick makes them follow changes to the block entity's data
        // without reopening the screen.
        this.keys();
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While the name box has focus it gets the key first. A key it does not use but that
        // matches the checked key mapping from the game options is still consumed here, so typing
        // cannot trigger that mapping on the screen. All other keys go to the parent handler.
        if (this.nameBox != null && this.nameBox.m_93696_()) {
            if (this.nameBox.m_7933_(key, scan, modifiers)) {
                return true;
            } else {
                if (this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
                    return true;
                }
            }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(graphics, partialTick, mouseX, mouseY);
        // Uses the left edge plus 6, the same value as CARD_X.
        CultivationLook.card(graphics, this.f_97735_ + 6, this.f_97736_ + CARD_Y, CARD_WIDTH, CARD_HEIGHT);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        Font look = CultivationLook.font(this.f_96547_);
        int ink = CultivationLook.ink(-1644826);
        int quiet = CultivationLook.muted(-1644826);
        CompoundTag row = this.row();
        // A row without an Id shows the none word. The State value is clamped into STATE_WORDS:
        // with three words, a state of 7 uses index 2 and a negative state uses index 0.
        Component name = row.m_128441_("Id") ? words("chosen", Overseer.nameOf(row),
                Component.m_237115_("state.teldavo_black_tech.network." + NetworkRules.STATE_WORDS.get(Math.max(0,
                        Math.min(NetworkRules.STATE_WORDS.size() - 1, row.m_128451_("State")))))) : words("none");
        // The chosen line is centred in the room between the two steppers.
        SharpText.centred(graphics, look, name, null, NAME_X + NAME_ROOM / 2, NAME_ROW_Y + 2, NAME_ROOM, ink,
                CultivationLook.shadow());
        // Four long figures: FE supply and demand, then SE supply and demand; a missing key shows
        // 0. The line is centred at 6 + 82 = 88, with 164 - 8 = 156 pixels of room.
        Component supply = words("supply", MachineMenu.figure(row.m_128454_("FeSupply")), MachineMenu.figure(row.m_128454_("FeDemand")),
                MachineMenu.figure(row.m_128454_("SeSupply")), MachineMenu.figure(row.m_128454_("SeDemand")));
        SharpText.centred(graphics, look, supply, null, CARD_X + CARD_WIDTH / 2, SUPPLY_LINE_Y, CARD_WIDTH - LEFT,
                quiet, CultivationLook.shadow());
        // The block count is read as an int, while the two drawn amounts are read as longs.
        Component blocks = words("blocks", MachineMenu.figure(row.m_128451_("Blocks")), MachineMenu.figure(row.m_128454_("FeDrawn")),
                MachineMenu.figure(row.m_128454_("SeDrawn")));
        SharpText.centred(graphics, look, blocks, null, CARD_X + CARD_WIDTH / 2, BLOCKS_LINE_Y, CARD_WIDTH - LEFT,
                quiet, CultivationLook.shadow());
    }
}
