/*
 * Draws and drives the matter vessel window on the client: two gauges read from the menu, a
 * filtered and scrolled element board, the held drive's readout and load/unload buttons. Every
 * action reaches the server as a numbered menu button through press: 0 loads, 1 unloads, and 10
 * plus an element index picks that element. The shown list rebuilt by refresh and the scroll row
 * are shared by the paint, the labels, the hit tests, the wheel and the thumb, which all take
 * scroll * COLUMNS as the first visible entry. Each tick feeds rate readings that the tooltips and
 * the flow animation read. Each frame the label pass refills the shortened-label register, and the
 * tooltip pass then queries it.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.MatterDriveItem;
import com.teldavo.blacktech.content.MatterRules;
import com.teldavo.blacktech.content.MatterVesselMenu;
import com.teldavo.blacktech.content.RateRules;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * {@link MatterVesselMenu}'s window: the chamber's matter and spiritual energy gauges, a
 * searchable, scrollable board of the elements it holds, the held drive's readout, and the
 * buttons that move matter between the chamber and the drive.
 */
public class MatterVesselScreen extends AbstractContainerScreen<MatterVesselMenu> {
    /**
     * The window's size in pixels; the constructor hands both to the container screen, and the
     * background is painted across them.
     */
    public static final int WIDTH = 262;
    public static final int HEIGHT = 260;

    /** the chamber gauge and the spiritual energy gauge one strip down - both {@link #BAR_WIDTH}
        long. */
    public static final int BAR_X = 8;
    public static final int BAR_Y = 18;
    public static final int SE_BAR_Y = 33;
    public static final int BAR_WIDTH = 240;
    public static final int JOINED_Y = 49;                 // the drives summary, under the strips
    public static final int SEARCH_X = 8;                 // the search bar
    public static final int SEARCH_Y = 60;
    public static final int SEARCH_WIDTH = 120;
    public static final int SEARCH_HEIGHT = 12;
    public static final int COUNT_X = 136;                // the element count, right of the search bar
    public static final int GRID_X = 8;                   // the element board below
    public static final int GRID_Y = 76;
    public static final int COLUMNS = 4;                  // four columns of 60px cells
    public static final int ROWS = 4;                    // four rows in view; the rest scroll
    public static final int CELL_WIDTH = 60;
    public static final int CELL_HEIGHT = 20;
    public static final int SCROLL_X = 251;               // the scroll track beside the board
    public static final int SCROLL_WIDTH = 4;
    /**
     * 78 is the 80 px groove, four rows of 20, less one pixel at each end.
     */
    static final int TRACK = 78;                          // px, down the side of the grid; the thumb rides in it

    /** The thumb's shortest length. */
    static final int LEAST_THUMB = 10;
    public static final int DRIVE_X = 206;  // the held drive's slot
    public static final int DRIVE_Y = 178;
    public static final int INVENTORY_X = 8; // the player's inventory rows
    public static final int INVENTORY_Y = 178;
    public static final int HOTBAR_Y = 236;
    public static final int INVENTORY_LABEL_Y = 166;
    public static final int LOAD_X = 176;   // the load/unload buttons, beside the drive
    public static final int LOAD_Y = 198;
    public static final int UNLOAD_Y = 216;
    public static final int BUTTON_WIDTH = 78;  // a load/unload button's footprint
    public static final int BUTTON_HEIGHT = 14;
    public static final int DRIVE_LINE_Y = 236;   // the held drive's readout

    /** A chosen element's cell: a translucent white veil laid over it. */
    private static final int CHOSEN_VEIL = 0x40FFFFFF;
    private static final int SLOT_WELL = 18;       // a slot's well, one pixel round the 16px item
    private static final int TEXT_X = 20;          // a cell's text, right of the atom glyph
    private static final int SECOND_LINE = 10;     // a cell's amount line, under its name
    private static final int FAINT = 80;           // an element none of which is held
    private static final int WHOLE = 255;
    private static final String ATOMS_RATE = "atoms";
    /**
     * The title's width budget, passed to CultivationLook.title.
     */
    private static final int TITLE_ROOM = 246;

    /**
     * Sprite sheet sampled as 256 by 256: row v 210 feeds the chamber fill and the lit thumb, row
     * v 168 feeds the energy fill and the idle thumb.
     */
    private final ResourceLocation plate = new ResourceLocation("teldavo_black_tech", "textures/gui/matter_decompiler.png");
    /** Labels cut short to fit their room; hovering one shows its whole text. Cleared at the
        start of every label pass, so a hover only answers to what was drawn this frame. */
    private final SharpText.Shortened shortened = new SharpText.Shortened();

    /**
     * Rate samplers fed one figure per tick by the tick hook: the great kind takes the chamber's
     * BigInteger count, and the plain kind takes the energy figure, whose rate is compared to zero
     * as a number.
     */
    private final RateRules.GreatReadings readings = new RateRules.GreatReadings();
    private final RateRules.Readings seReadings = new RateRules.Readings();
    /** The element indices matching the search word - rebuilt by {@link #refresh()} when the
        window opens and on every search edit, so the render path does no filtering. */
    private final List<Integer> shown = new ArrayList<>();

    /**
     * Widgets made anew on every setup pass; the tick hook switches the two buttons on and off.
     */
    private EditBox search;
    private LookButton load;
    private LookButton unload;
    /**
     * The first visible board row: the board starts at entry scroll * COLUMNS, so scroll 2 starts
     * at entry 8. Refresh, the wheel and the drag all keep it within 0..maxScroll().
     */
    private int scroll;
    /**
     * Set after the first setup pass, so running setup again on a resize plays no second opening
     * click.
     */
    private boolean clicked;

    /**
     * Sizes the window and moves the inventory label down to its row under the board.
     */
    public MatterVesselScreen(MatterVesselMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = WIDTH;
        f_97727_ = HEIGHT;
        f_97731_ = INVENTORY_LABEL_Y;
    }

    /**
     * Runs on open and again on each resize, so every widget is rebuilt at the current origin, and
     * the old search text is read before the new box replaces the old.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        String ns = "teldavo_black_tech";
        var was = search == null ? "" : search.m_94155_();     // survives a resize, not just the first open
        // The box sits 2 px inside the well painted at SEARCH_X, SEARCH_Y, and is 4 px narrower
        // and 2 px shorter, so it fits within that well's frame.
        search = new EditBox(f_96547_, f_97735_ + SEARCH_X + 2, f_97736_ + SEARCH_Y + 2, SEARCH_WIDTH - 4, SEARCH_HEIGHT - 2,
                Component.m_237115_("matter." + ns + ".window.search"));
        search.m_94182_(false);
        search.m_94202_(-1644826);
        search.m_257771_(Component.m_237115_("matter." + ns + ".window.search").m_130940_(ChatFormatting.DARK_GRAY));
        // The carried text is restored before the responder is attached, so restoring it doesn't
        // reset the scroll row.
        search.m_94144_(was);
        // Every edit returns to the top and refilters, since the old scroll row may lie past the
        // end of the new, shorter list.
        search.m_94151_(query -> {
            scroll = 0;
            refresh();
        });
        m_142416_(search);
        load = new LookButton(f_97735_ + LOAD_X, f_97736_ + LOAD_Y, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237115_("matter." + ns + ".window.load"), b -> press(0),
                Component.m_237115_("matter." + ns + ".window.load_tip"));
        unload = new LookButton(f_97735_ + LOAD_X, f_97736_ + UNLOAD_Y, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237115_("matter." + ns + ".window.unload"), b -> press(1),
                Component.m_237115_("matter." + ns + ".window.unload_tip"));
        m_142416_(load);
        m_142416_(unload);
        // Filters once with the restored text, so a resized window shows the same matches.
        refresh();
        if (!clicked) {             // the opening click, once; closing plays its own
            clicked = true;
            click(1.0F);
        }
    }

    /**
     * Closing plays the lower 0.8 click, against 1.0 on opening and 1.2 for a button press.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        click(0.8F);
    }

    /**
     * Sends a button id to the server's side of the open menu by its container id. Without a
     * client or its game-mode handler there is no channel, so it returns without playing the
     * click.
     */
    private void press(int button) {
        if (f_96541_ == null || f_96541_.f_91072_ == null) return;
        f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
        click(1.2F);
    }

    /**
     * Plays the window click at volume 0.6 and the given pitch; nothing plays if the sound isn't
     * registered.
     */
    private static void click(float pitch) {
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
    }

    /** {@code element.teldavo_black_tech.<word>} by word-table index. */
    private static Component name(int element) {
        // ELEMENT_WORDS needs an entry for every index below MatterRules.elements(), since refresh
        // asks for each one.
        return Component.m_237115_("element.teldavo_black_tech." + MatterRules.ELEMENT_WORDS[element]);
    }

    /**
     * Rebuilds shown as the ascending element indices whose symbol or translated name contains the
     * trimmed, lower-cased search text; an empty search keeps every element. Locale.ROOT keeps the
     * lower-casing the same in any game language, so a query of " AB " is matched as "ab".
     */
    private void refresh() {
        shown.clear();
        String asked = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        for (int e = 0; e < MatterRules.elements(); e++) {
            String symbol = MatterRules.ELEMENTS[e].toLowerCase(Locale.ROOT);
            String named = name(e).getString().toLowerCase(Locale.ROOT);
            if (asked.isEmpty() || symbol.contains(asked) || named.contains(asked)) shown.add(e);
        }
        // The list may have shrunk, so the row is pulled back into range; the search responder has
        // already zeroed it, but setup calls this with the row kept from before the resize.
        scroll = ScrollRules.clamp(scroll, 0, maxScroll());
    }

    /**
     * The furthest scroll row for the current list at four columns and four visible rows; the
     * wheel, the drag and refresh all stop there.
     */
    private int maxScroll() {
        return ScrollRules.most(shown.size(), COLUMNS, ROWS);
    }

    /** The thumb's length on the track. */
    private int thumb() {
        return ScrollRules.thumb(TRACK, ROWS, maxScroll(), LEAST_THUMB);
    }

    /** The thumb's offset along the track, for both the paint and the hits. */
    private int thumbAt() {
        return ScrollRules.thumbAt(TRACK, thumb(), scroll, maxScroll());
    }

    /** Where the cursor sits along the track; drag math counts from the track's origin. */
    private int alongTrack(double mouseY) {
        // The track starts one pixel below GRID_Y, inside the well's edge, the same origin the
        // thumb is painted from; a cursor at the window's top plus GRID_Y + 11 gives 10.
        return (int) Math.floor(mouseY) - (f_97736_ + GRID_Y + 1);
    }

    /** The cursor over the track itself - thumb or bare groove, so a click anywhere on the rail
        catches it. */
    private boolean overScroll(double mouseX, double mouseY) {
        // Tested against the whole 80 px groove rather than the 78 px track, so its edge pixels
        // count too. Coordinates are window-relative, and the hover test adds the origin.
        return m_6774_(SCROLL_X, GRID_Y, SCROLL_WIDTH, ROWS * CELL_HEIGHT, mouseX, mouseY);
    }

    /** The element shown in the board cell under the cursor, or -1. */
    private int cellUnder(double mouseX, double mouseY) {
        // Walks only the visible cells and stops at the first one past the end of shown, so blank
        // cells on a short last page never hit. The result is an element index, not a cell
        // position.
        for (int i = 0; i < COLUMNS * ROWS; i++) {
            int at = scroll * COLUMNS + i;
            if (at >= shown.size()) return -1;
            if (m_6774_(cellX(i), cellY(i), CELL_WIDTH, CELL_HEIGHT, mouseX, mouseY)) return shown.get(at);
        }
        return -1;
    }

    /**
     * Cell i counts across, then down: i 5 is column 1, row 1, at x 8 + 60 = 68 and, from cellY, y
     * 76 + 20 = 96, both window-relative.
     */
    private static int cellX(int i) {
        return GRID_X + (i % COLUMNS) * CELL_WIDTH;
    }

    private static int cellY(int i) {
        return GRID_Y + (i / COLUMNS) * CELL_HEIGHT;
    }

    /** While the search bar has focus it takes every key but Escape, so typing doesn't trigger
        the window's own keys. */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // The box handles the key first. If it declines but can still take input, the key is
        // reported handled anyway, so the window's own key bindings don't act while the player is
        // typing.
        if (key != 256 && search.m_93696_()) {
            return search.m_7933_(key, scan, modifiers) || search.m_94204_()
                    || super.m_7933_(key, scan, modifiers);
        }
        return super.m_7933_(key, scan, modifiers);
    }

    /** The wheel scrolls the board from anywhere over it or its scroll track. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The catch area runs from the board's left edge to the track's right edge: 251 - 8 + 4 =
        // 247 px wide and 80 px tall. ScrollRules.wheeled keeps the result within 0..maxScroll().
        if (m_6774_(GRID_X, GRID_Y, SCROLL_X - GRID_X + SCROLL_WIDTH, ROWS * CELL_HEIGHT, mouseX, mouseY)) {
            scroll = ScrollRules.wheeled(scroll, delta, maxScroll());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /** Whether the scroll thumb is held, armed on the track and followed by {@link #m_7979_}. */
    private boolean dragging;
    /** The cursor's offset inside the thumb when the drag seized it. */
    private int grip;

    /** A click on a board cell sends that element's button to the menu; a click on the scroll
        track seizes the thumb at the pointer. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Cells are tested first, so a left click on a visible element always goes to the menu as
        // 10 plus its index: element 5 is sent as button 15.
        int cell = cellUnder(mouseX, mouseY);
        if (button == 0 && cell >= 0) {
            press(10 + cell);
            return true;
        }
        if (button == 0 && overScroll(mouseX, mouseY)) {
            int pointer = alongTrack(mouseY);
            // The grip is taken before the scroll moves, so the thumb lands under the pointer at
            // that offset; this one click both jumps the board and arms the drag.
            grip = ScrollRules.grip(thumb(), thumbAt(), pointer);
            scroll = ScrollRules.dragged(TRACK, thumb(), maxScroll(), pointer, grip);
            // The assignment yields true, which marks the click as handled.
            return dragging = true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** The board follows the thumb while it is held, however far the pointer leaves the track. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging && button == 0) {
            // Reads the pointer afresh on each move instead of summing the drag deltas, and uses
            // the grip kept since the press, so the board stays matched to the pointer.
            scroll = ScrollRules.dragged(TRACK, thumb(), maxScroll(), alongTrack(mouseY), grip);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** Letting go stops the drag. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Clearing the flag inside the negation returns true, so the release that ends a drag is
        // consumed.
        if (dragging && button == 0) return !(dragging = false);
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** Tooltips: a shortened label's whole text, the two gauges' exact figures and rates, and
        the element under the cursor. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world, then the base render paints the background, slots and labels and the
        // hovered slot's tooltip; the gauge and element tooltips below are drawn after, over all
        // of it.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        String ns = "teldavo_black_tech";
        // The label pass inside the base render above has just refilled the register, so it
        // answers only for labels drawn this frame. The register takes window-relative
        // coordinates.
        Component whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);  // a shortened label's own whole
        if (whole != null) {
            graphics.m_280557_(f_96547_, whole, mouseX, mouseY);
        }
        // The gauge strip is 12 px tall. Hovering it lists the byte space, the exact held and
        // space figures, and the chamber's atoms-per-second rate.
        if (m_6774_(BAR_X, BAR_Y, BAR_WIDTH, 12, mouseX, mouseY)) {
            Component used = MachineMenu.exactly(() ->
                    Component.m_237110_("matter." + ns + ".window.used", MachineMenu.great(f_97732_.held()),
                            MachineMenu.great(f_97732_.space())));
            graphics.m_280245_(f_96547_, SharpText.lines(f_96547_,
                    List.of(spaceLine(), used, MachineMenu.rateLine(ATOMS_RATE, readings.perSecond()))), mouseX, mouseY);
        } else if (m_6774_(BAR_X, SE_BAR_Y, BAR_WIDTH, 12, mouseX, mouseY)) {
            // energy: the stored figures and the rate
            graphics.m_280245_(f_96547_, SharpText.lines(f_96547_, List.of(
                    MachineMenu.exactly(this::seLine),
                    MachineMenu.rateLine("spiritual_energy", seReadings.perSecond()))), mouseX, mouseY);
        }
        // The element index under the cursor picks both its name and its exact held amount from
        // the menu.
        int cell = cellUnder(mouseX, mouseY);
        if (cell >= 0) {
            graphics.m_280666_(f_96547_, List.of(
                    Component.m_237110_("matter." + ns + ".window.element", MatterRules.ELEMENTS[cell], name(cell)),
                    Component.m_237110_("matter." + ns + ".window.holds",
                            MachineMenu.exactly(() -> MachineMenu.great(f_97732_.element(cell)))).m_130940_(ChatFormatting.GRAY)),
                    mouseX, mouseY);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // One sample per tick keeps the per-second rates fed even while no tooltip is open, since
        // the background's flow animation reads them too.
        readings.add(f_97732_.held());
        seReadings.add(f_97732_.se());
        // Both buttons also need a filled drive slot; an empty stack disables them whatever the
        // chamber or drive holds.
        boolean drive = !f_97732_.drive().m_41619_();
        load.f_93623_ = drive && f_97732_.held().signum() > 0;                                        // once the chamber holds any
        unload.f_93623_ = drive && MatterRules.total(MatterDriveItem.held(f_97732_.drive())).signum() > 0;  // once the drive holds any
    }

    /** The chamber gauge's fill, rounded up: nothing held is visibly nothing, anything held shows
        at least one pixel. */
    static int fill(BigInteger used, BigInteger space, int width) {
        // Works in BigInteger, so huge counts never overflow: used * width / space, plus one for
        // any remainder, capped at width. With width 240, 1 of 1000 gives 0 remainder 240, so 1
        // px; 500 of 1000 gives exactly 120; used above space caps at 240. Null, zero or negative
        // figures give 0.
        if (used != null && space != null && used.signum() > 0 && space.signum() > 0) {
            BigInteger[] parts = used.multiply(BigInteger.valueOf(width)).divideAndRemainder(space);
            // The quotient is capped before intValue, so an overfull chamber can't yield an
            // oversized or wrapped int.
            int whole = parts[0].min(BigInteger.valueOf(width)).intValue();
            return Math.min(width, whole + (parts[1].signum() > 0 ? 1 : 0));
        }
        return 0;
    }

    /**
     * The chamber's used and total space, each turned into bytes by MatterRules and written as
     * text; drawn over the gauge and shown first in its tooltip.
     */
    private Component spaceLine() {
        return Component.m_237110_("matter.teldavo_black_tech.window.space",
                MatterRules.written(MatterRules.bytesUsed(f_97732_.held())),
                MatterRules.written(MatterRules.bytesSpace(f_97732_.space())));
    }

    /** The spiritual energy summary, shared by the gauge's label and its tooltip. */
    private Component seLine() {
        return Component.m_237110_("matter.teldavo_black_tech.window.se",
                MachineMenu.figure(f_97732_.se()), MachineMenu.figure(f_97732_.seSpace()));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        // The flow animation runs while the chamber figure or the energy figure is changing,
        // judged by the tick-fed rates.
        MatterLook.flow(graphics, f_97735_, f_97736_, FlowRules.STORE, FlowRules.STORE.length,
                readings.perSecond().signum() != 0 || seReadings.perSecond() != 0, 2000L, true);

        // The chamber's gauge: a bar, its fill from the plate's row at v 210.
        CultivationLook.bar(graphics, f_97735_ + BAR_X, f_97736_ + BAR_Y, BAR_WIDTH, 12);
        int width = fill(f_97732_.held(), f_97732_.space(), BAR_WIDTH);
        if (width > 0) graphics.m_280163_(plate, f_97735_ + BAR_X, f_97736_ + BAR_Y, 0.0F, 210.0F, width, 12, 256, 256);

        // The spiritual energy gauge, its fill from the plate's row at v 168.
        CultivationLook.bar(graphics, f_97735_ + BAR_X, f_97736_ + SE_BAR_Y, BAR_WIDTH, 12);
        // The energy fill comes from MachineRules.barFill, not from this class's fill.
        int se = MachineRules.barFill(f_97732_.se(), f_97732_.seSpace(), BAR_WIDTH);
        if (se > 0) graphics.m_280163_(plate, f_97735_ + BAR_X, f_97736_ + SE_BAR_Y, 0.0F, 168.0F, se, 12, 256, 256);

        // the search bar's well
        well(graphics, f_97735_ + SEARCH_X, f_97736_ + SEARCH_Y, SEARCH_WIDTH, SEARCH_HEIGHT);

        // The element board: a veil over each chosen element, and every shown element's atom
        // glyph, faint where none of it is held
        for (int i = 0; i < COLUMNS * ROWS; i++) {
            int at = scroll * COLUMNS + i;
            // Stops at the end of the filtered list, leaving the later cells blank.
            if (at >= shown.size()) break;
            int e = shown.get(at);
            if (f_97732_.chosen(e)) {
                // The veil ends one pixel short of the cell's right edge, which leaves a gap
                // between neighbouring columns.
                graphics.m_280509_(f_97735_ + cellX(i), f_97736_ + cellY(i),
                        f_97735_ + cellX(i) + CELL_WIDTH - 1, f_97736_ + cellY(i) + CELL_HEIGHT, CHOSEN_VEIL);
            }
            // The glyph's alpha is 255 when any of the element is held, and 80 when none is.
            MatterLook.atom(graphics, e, f_97735_ + cellX(i), f_97736_ + cellY(i) + 1,
                    f_97732_.element(e).signum() > 0 ? WHOLE : FAINT);
        }

        // a well behind every slot of the menu
        for (Slot slot : f_97732_.f_38839_) {
            well(graphics, f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1, SLOT_WELL, SLOT_WELL);
        }

        // The scroll track and its thumb, lit while hovered or dragged.
        well(graphics, f_97735_ + SCROLL_X, f_97736_ + GRID_Y, SCROLL_WIDTH, ROWS * CELL_HEIGHT);
        // The thumb is sampled from the plate's v 210 row while hovered or held, else from v 168,
        // the same rows as the two gauge fills. It is 2 px wide and sits one pixel in from the
        // groove.
        int lit = dragging || overScroll(mouseX, mouseY) ? 210 : 168;
        graphics.m_280163_(plate, f_97735_ + SCROLL_X + 1, f_97736_ + GRID_Y + 1 + thumbAt(), 0.0F, lit, 2,
                thumb(), 256, 256);
    }

    /** A sunken well: the kit's slot art where it is in use, else a plain sunk box. */
    private static void well(GuiGraphics graphics, int x, int y, int width, int height) {
        if (CultivationLook.kit()) CultivationLook.slot(graphics, x, y, width, height);
        else CultivationLook.sunk(graphics, x, y, width, height);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        String ns = "teldavo_black_tech";
        shortened.clear();                 // fresh ground each frame: a hover is only its own for the one frame
        // Everything in this pass is placed relative to the window's origin, unlike the background
        // pass, which adds it.
        Font look = CultivationLook.font(f_96547_);
        CultivationLook.title(graphics, look, f_96539_, f_97728_, f_97729_, TITLE_ROOM, -1644826);
        // The chamber's two summaries, over their gauges.
        SharpText.draw(graphics, f_96547_, spaceLine(), null, 11, 20, 234, -1644826, true);
        // The energy line is given a shorter wording through MachineMenu.shortly; the space line
        // above gets none.
        SharpText.draw(graphics, f_96547_, seLine(), () -> MachineMenu.shortly(this::seLine),
                11, 35, 234, -1644826, true);
        int ink = CultivationLook.ink(-1644826);
        int muted = CultivationLook.muted(-1644826);
        boolean shadow = CultivationLook.shadow();
        // The drives summary: how many vessels are joined and the room they have left.
        Supplier<Component> joined = () -> Component.m_237110_("matter." + ns + ".window.joined",
                MachineMenu.figure(f_97732_.vessels()), MatterRules.written(MatterRules.bytesSpace(f_97732_.left())));
        shortened.draw(graphics, look, joined.get(), () -> MachineMenu.shortly(joined),
                GRID_X, JOINED_Y, BAR_WIDTH, muted, shadow);
        // Right of the search bar: how many elements are chosen, else how many are held, else empty.
        int held = 0;
        int chosen = 0;
        for (int e = 0; e < MatterRules.elements(); e++) {
            held += f_97732_.element(e).signum() > 0 ? 1 : 0;
            chosen += f_97732_.chosen(e) ? 1 : 0;
        }
        // Chosen wins: with 3 chosen, the chosen count shows even while the chamber holds matter.
        // With none chosen, the held count over the element total shows, and an empty chamber
        // shows the empty line.
        Component count = chosen > 0 ? Component.m_237110_("matter." + ns + ".window.chosen", chosen)
                : f_97732_.held().signum() > 0
                ? Component.m_237110_("matter." + ns + ".window.count", held, MatterRules.elements())
                : Component.m_237115_("matter." + ns + ".window.empty");
        shortened.draw(graphics, look, count, null, COUNT_X, SEARCH_Y + 2, SEARCH_WIDTH - 8, muted, shadow);
        graphics.m_280614_(look, f_169604_, f_97730_, f_97731_, muted, false);

        // The held drive's used and total bytes, under the buttons.
        Component driveLine;
        if (f_97732_.drive().m_41619_()) {
            driveLine = Component.m_237115_("matter." + ns + ".window.no_drive");
        } else {
            BigInteger used = MatterRules.total(MatterDriveItem.held(f_97732_.drive()));
            // A stack whose item isn't a MatterDriveItem counts as zero capacity.
            BigInteger whole = f_97732_.drive().m_41720_() instanceof MatterDriveItem d
                    ? d.capacity() : BigInteger.ZERO;
            driveLine = Component.m_237110_("matter." + ns + ".window.drive",
                    MatterRules.written(MatterRules.bytesUsed(used)), MatterRules.written(MatterRules.bytesSpace(whole)));
        }
        shortened.draw(graphics, look, driveLine, null, LOAD_X, DRIVE_LINE_Y, BUTTON_WIDTH, muted, shadow);

        // The element board: each cell's name line, then its held amount.
        int room = CELL_WIDTH - TEXT_X - 1;   // the cell's text room right of the glyph
        for (int i = 0; i < COLUMNS * ROWS; i++) {
            int at = scroll * COLUMNS + i;
            if (at >= shown.size()) break;
            int e = shown.get(at);
            // The figure is read once and captured by the supplier below, so the cut and full
            // forms show the same number.
            BigInteger figure = f_97732_.element(e);
            int colour = figure.signum() > 0 ? ink : muted;
            Component line = Component.m_237110_("matter." + ns + ".window.element", MatterRules.ELEMENTS[e], name(e));
            shortened.draw(graphics, look, line, null, cellX(i) + TEXT_X, cellY(i) + 1, room, colour, shadow);
            Supplier<Component> great = () -> Component.m_237113_(MachineMenu.great(figure));
            shortened.draw(graphics, look, great.get(), () -> MachineMenu.shortly(great),
                    cellX(i) + TEXT_X, cellY(i) + SECOND_LINE + 1, room, muted, shadow);
        }
    }
}
