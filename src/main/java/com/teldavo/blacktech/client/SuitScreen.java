/*
 * Draws the battlesuit window for a SuitMenu and handles its hovers and clicks. The per-tick
 * method feeds the menu's energy and qi numbers into two rate readings and records what each
 * hinted slot holds. The render path then draws the background, labels and tooltips from those
 * readings, from the menu's numbered values, and from the wearer state looked up afresh each
 * frame. Socket positions are computed from BattlesuitRules, so painting, hit-testing and piece
 * labels agree. A left click on the rate switch goes to f_91072_ with the menu's f_38840_ and
 * button id 0.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BattlesuitArmorItem;
import com.teldavo.blacktech.content.BattlesuitRules;
import com.teldavo.blacktech.content.BattlesuitWearer;
import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.RateRules;
import com.teldavo.blacktech.content.SuitMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The battlesuit window: the spiritual-energy and qi bars, the source, drain
 * and pool lines, the module sockets of each worn piece, and the rate switch.
 */
public class SuitScreen extends AbstractContainerScreen<SuitMenu> {
    /** The spiritual-energy bar. */
    public static final int BAR_X = 8;
    /**
     * Both bars, the source, drain and pool lines, and the title room all use this width.
     */
    public static final int BAR_WIDTH = 204;
    public static final int BAR_HEIGHT = 12;
    public static final int SE_BAR_Y = 18;
    /** The qi bar, with the qi floor marked on it. */
    public static final int QI_BAR_Y = 33;
    /** The source and drain lines. */
    public static final int SOURCE_Y = 48;
    public static final int DRAIN_Y = 58;
    /** The pool line, shown when the suit has a grade. */
    public static final int POOL_Y = 68;
    /** The inventory caption's height. */
    public static final int INVENTORY_LABEL_Y = 168;
    /**
     * A piece label sits this far above its socket row, whose top is 26 + piece * 30, so the first
     * label is at y 16.
     */
    public static final int LABEL_RISE = 10;
    /**
     * An 18-pixel well is drawn one pixel up and left of a 16-pixel item; the same value is the
     * column step between sockets.
     */
    private static final int SLOT_WELL = 18;
    /**
     * The running or waiting mark is this tall and sits one pixel below the 16-pixel socket item.
     */
    private static final int MARK_HEIGHT = 2;
    /** The qi bar's fill. */
    private static final int QI_FILL = 0xFF46B4C8;
    /** Marks the qi floor on the qi bar. */
    private static final int FLOOR_MARK = 0xFFF0D060;
    /** The mark under a powered module: running, or waiting. */
    private static final int RUNS_MARK = 0xFF6FE08A;
    private static final int WAITS_MARK = 0xFF6A6A6A;
    /** The width the title may take. */
    private static final int TITLE_ROOM = BAR_WIDTH;

    /** The sheet holding the spiritual-energy bar's fill. */
    private final ResourceLocation sheet;
    /**
     * Cleared at the start of each label pass and queried on render for the full text of any
     * shortened line under the mouse.
     */
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    /**
     * Sampled once per tick, not per frame; the spiritual-energy reading takes number 0 and the qi
     * reading number 3.
     */
    private final RateRules.Readings seReadings = new RateRules.Readings();
    private final RateRules.Readings qiReadings = new RateRules.Readings();
    /** What each hinted slot last held, by slot index. */
    private final Map<Integer, SlotHints.Taken> takes = new HashMap<>();
    /** Whether the opening click has played; see {@link #click}. */
    private boolean clicked;

    /**
     * The first two fields take the window's width and height, which the background draw later
     * uses; the inventory caption moves to INVENTORY_LABEL_Y, and the sheet is used only for the
     * spiritual-energy fill.
     */
    public SuitScreen(SuitMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        sheet = new ResourceLocation("teldavo_black_tech", "textures/gui/battlesuit_bay.png");
        f_97726_ = SuitMenu.WIDTH;
        f_97727_ = 262;
        f_97730_ = SuitMenu.INVENTORY_X;
        f_97731_ = INVENTORY_LABEL_Y;
    }

    /**
     * Clicks when the window opens, but only on the first init, since a
     * resize inits the screen again; closing clicks at a lower pitch.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!clicked) {
            clicked = true;
            click(1.0F);
        }
    }

    /**
     * Closing always clicks, at pitch 0.8, after the superclass call.
     */
    @Override
    public void m_7861_() {
        super.m_7861_();
        click(0.8F);
    }

    /**
     * When the click sound is not registered, nothing plays and no error is raised.
     */
    private static void click(float pitch) {
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) return;

        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
    }

    /**
     * Each tick adds one sample to each reading, so the rate does not depend on frame rate.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        seReadings.add(f_97732_.number(0));
        qiReadings.add(f_97732_.number(3));
        // Remember what each active hinted slot holds, for its ghost and tooltip.
        long until = SlotHints.until();
        // Inactive slots are skipped, so their last record stays as it was; until is read once, so
        // every slot in this pass shares it.
        for (int at : HINTED) {
            Slot slot = f_97732_.f_38839_.get(at);
            if (slot.m_6659_())
                takes.computeIfAbsent(at, ignored -> SlotHints.of(slot)).read(slot, until);
        }
    }

    /** The hinted slots: every slot before the store, then the spirit slot. */
    private static final int[] HINTED = hinted();

    /** One line of text, in pixels. */
    private static final int LINE_HEIGHT = 9;

    /**
     * Builds 0 to STORE_FIRST - 1 followed by SPIRIT_SLOT; if STORE_FIRST were 4, the array would
     * be 0, 1, 2, 3, then the spirit slot, five entries in all.
     */
    private static int[] hinted() {
        int[] out = new int[SuitMenu.STORE_FIRST + 1];
        int at = 0;
        for (int slot = 0; slot < SuitMenu.STORE_FIRST; slot++) out[at++] = slot;
        out[at] = SuitMenu.SPIRIT_SLOT;
        return out;
    }

    /**
     * A linear scan over the STORE_FIRST + 1 entries of HINTED.
     */
    private static boolean hinted(int index) {
        for (int slot : HINTED) if (slot == index) return true;
        return false;
    }

    /**
     * Null when there is no game or no player, and callers then treat every socket as empty.
     */
    private BattlesuitWearer.State suit() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? BattlesuitWearer.state(f_96541_.f_91074_) : null;
    }

    /**
     * Where a socket is painted: one row per piece, its sockets left to
     * right in index order.
     */
    static int socketX(int socket) {
        // The column is the count of lower-indexed sockets on the same piece, so sockets keep
        // index order even if a piece's sockets are not contiguous; the third socket of a piece
        // sits at 222 + 2 * 18 = 258.
        int piece = BattlesuitRules.socketPiece(socket);
        int column = 0;
        for (int i = 0; i < socket; i++)
            if (BattlesuitRules.socketPiece(i) == piece) column++;
        return 222 + column * SLOT_WELL;
    }

    /**
     * Rows are 30 pixels apart starting at y 26, piece 0 first, so piece 2 is at 86.
     */
    static int socketY(int socket) {
        return 26 + BattlesuitRules.socketPiece(socket) * 30;
    }

    /** The socket under a screen point, or -1. */
    private int socketUnder(double mouseX, double mouseY) {
        // The first match wins, and the hit box is the 16-pixel item area, not the 18-pixel well.
        for (int socket = 0; socket < BattlesuitRules.socketCount(); socket++)
            if (m_6774_(socketX(socket), socketY(socket), 16, 16, mouseX, mouseY)) return socket;

        return -1;
    }

    private boolean overSwitch(double mouseX, double mouseY) {
        // The switch exists only while the menu reports a grade of 0 or more; a negative grade
        // hides it and makes it unclickable.
        return f_97732_.grade() >= 0
                && m_6774_(250, 144, SuitMenu.SWITCH_WIDTH, 18, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button counts. After sending, the press clicks at a higher pitch and
        // returns true, so the superclass does not also handle it.
        if (button == 0 && overSwitch(mouseX, mouseY) && f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
            click(1.2F);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the first call, then the superclass draw, then m_280072_. Every custom
        // tooltip below comes after these, so it is painted on top.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        // The lookup takes window-relative coordinates; the full text shows only when f_97734_ is
        // null, so it never covers a slot's tooltip.
        Component whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
        if (whole != null && f_97734_ == null) graphics.m_280557_(f_96547_, whole, mouseX, mouseY);
        // The bars show their exact figures and rate; the qi bar also its floor.
        if (m_6774_(BAR_X, SE_BAR_Y, BAR_WIDTH, BAR_HEIGHT, mouseX, mouseY))
            graphics.m_280245_(f_96547_,
                    SharpText.lines(f_96547_, List.of(
                            MachineMenu.exactly(this::seLine),
                            MachineMenu.rateLine("spiritual_energy", seReadings.perSecond()))),
                    mouseX, mouseY);
        else if (m_6774_(BAR_X, QI_BAR_Y, BAR_WIDTH, BAR_HEIGHT, mouseX, mouseY))
            graphics.m_280245_(f_96547_,
                    SharpText.lines(f_96547_, List.of(
                            MachineMenu.exactly(this::qiLine),
                            MachineMenu.rateLine("qi", qiReadings.perSecond()),
                            Component.m_237110_("screen.teldavo_black_tech.suit.qi_floor",
                                    MachineMenu.figure(f_97732_.qiFloor()), MachineMenu.figure(50L)))),
                    mouseX, mouseY);

        // A hinted slot under the mouse names what it last held.
        if (f_97734_ != null && hinted(f_97734_.f_40219_)) {
            // A slot that was never active has no entry, and null is passed as it is; a null
            // result draws nothing.
            Component taken = SlotHints.tooltip(takes.get(f_97734_.f_40219_), f_97734_);
            if (taken != null) graphics.m_280557_(f_96547_, taken, mouseX, mouseY);
        }

        // Socket lines are rebuilt every frame from the current wearer state.
        int socket = socketUnder(mouseX, mouseY);
        if (socket >= 0) graphics.m_280666_(f_96547_, socketLines(socket), mouseX, mouseY);

        if (overSwitch(mouseX, mouseY)) graphics.m_280666_(f_96547_, f_97732_.switchLines(), mouseX, mouseY);

        // The pool line's tooltip, shown when the suit has a grade.
        if (f_97732_.grade() >= 0
                && m_6774_(BAR_X, POOL_Y, BAR_WIDTH, LINE_HEIGHT, mouseX, mouseY))
            graphics.m_280666_(f_96547_, f_97732_.poolLines(), mouseX, mouseY);
    }

    /**
     * A socket in full: what it is, what stands in it, and whether a
     * powered one is running.
     */
    private List<Component> socketLines(int socket) {
        // The first line names the socket, its piece and its kind; the piece index from
        // socketPiece indexes PIECES directly.
        String ns = "teldavo_black_tech";
        List<Component> lines = new ArrayList<>();

        lines.add(Component.m_237110_("screen." + ns + ".bay.socket",
                Component.m_237115_("socket." + ns + "." + BattlesuitRules.socketName(socket)),
                Component.m_237115_("piece." + ns + "." + BattlesuitRules.PIECES[BattlesuitRules.socketPiece(socket)]),
                Component.m_237115_("kind." + ns + "." + BattlesuitRules.socketKind(socket))));

        BattlesuitWearer.State suit = suit();
        // With no wearer state, every socket reads as empty.
        ItemStack module = suit == null ? ItemStack.f_41583_ : suit.module(socket);
        if (module.m_41619_()) {
            lines.add(Component.m_237115_("screen." + ns + ".suit.empty_socket"));
        } else {
            lines.add(module.m_41786_());
            // Only powered kinds report run state, read from running() by socket number; suit
            // cannot be null here, since a null suit gives the empty stack above.
            if (BattlesuitRules.powered(BattlesuitRules.socketKind(socket)))
                lines.add(Component.m_237115_("screen." + ns
                        + (suit.running()[socket] ? ".bay.runs" : ".bay.waits")));
        }

        return lines;
    }

    /** The spiritual-energy line, shared with the tooltip's exact figures. */
    private Component seLine() {
        // Uses numbers 0 and 1, the same pair the bar fill uses.
        return Component.m_237110_("bar.teldavo_black_tech.spiritual_energy",
                MachineMenu.figure(f_97732_.number(0)), MachineMenu.figure(f_97732_.number(1)));
    }

    /** The qi line, shared with the tooltip's exact figures. */
    private Component qiLine() {
        // Uses numbers 3 and 4, the pair behind the qi bar; number 4 also scales the floor mark.
        return Component.m_237110_("screen.teldavo_black_tech.suit.qi_bar",
                MachineMenu.figure(f_97732_.number(3)), MachineMenu.figure(f_97732_.number(4)));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);

        // A well behind every active slot, then the ghosts of the hinted slots.
        for (Slot slot : f_97732_.f_38839_)
            if (slot.m_6659_())
                well(graphics, f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1, SLOT_WELL, SLOT_WELL);
        // Ghosts are drawn for every hinted slot, active or not, and a missing record is passed as
        // null.
        for (int at : HINTED)
            SlotHints.ghost(graphics, takes.get(at), f_97732_.f_38839_.get(at), f_97735_, f_97736_);

        // The spiritual-energy bar, filled from the sheet.
        CultivationLook.bar(graphics, f_97735_ + BAR_X, f_97736_ + SE_BAR_Y, BAR_WIDTH, BAR_HEIGHT);
        // The fill is cropped from the sheet region starting at v 168 in a 256 by 256 texture, at
        // the filled width; a zero fill draws nothing.
        int se = MachineRules.barFill(f_97732_.number(0), f_97732_.number(1), BAR_WIDTH);
        if (se > 0)
            graphics.m_280163_(sheet, f_97735_ + BAR_X, f_97736_ + SE_BAR_Y,
                    0, 168, se, BAR_HEIGHT, 256, 256);

        // The qi bar, with a mark at the qi floor.
        CultivationLook.bar(graphics, f_97735_ + BAR_X, f_97736_ + QI_BAR_Y, BAR_WIDTH, BAR_HEIGHT);
        // The qi fill is a flat colour rather than part of the sheet.
        long sea = f_97732_.number(4);
        int qi = MachineRules.barFill(f_97732_.number(3), sea, BAR_WIDTH);
        if (qi > 0)
            graphics.m_280509_(f_97735_ + BAR_X, f_97736_ + QI_BAR_Y,
                    f_97735_ + BAR_X + qi, f_97736_ + QI_BAR_Y + BAR_HEIGHT, QI_FILL);
        // With a zero sea there is nothing to scale the floor against, so no mark is drawn.
        // Otherwise a one-pixel line ends at the floor's fill width: if barFill gives 102, the
        // mark covers pixels 101 to 102 from the bar's start.
        if (sea > 0) {
            int floor = MachineRules.barFill(f_97732_.qiFloor(), sea, BAR_WIDTH);
            graphics.m_280509_(f_97735_ + BAR_X + floor - 1, f_97736_ + QI_BAR_Y,
                    f_97735_ + BAR_X + floor, f_97736_ + QI_BAR_Y + BAR_HEIGHT, FLOOR_MARK);
        }

        // The sockets: a well each, the worn module in it, and under a
        // powered module a mark for running or waiting.
        BattlesuitWearer.State suit = suit();
        // Every socket gets a well even when empty; the item and the mark need a non-empty module.
        for (int socket = 0; socket < BattlesuitRules.socketCount(); socket++) {
            int x = f_97735_ + socketX(socket);
            int y = f_97736_ + socketY(socket);
            well(graphics, x - 1, y - 1, SLOT_WELL, SLOT_WELL);

            ItemStack module = suit == null ? ItemStack.f_41583_ : suit.module(socket);
            if (!module.m_41619_()) {
                graphics.m_280480_(module, x, y);
                // Whenever the module is non-empty, suit is non-null, so reading running() here is
                // sound.
                if (BattlesuitRules.powered(BattlesuitRules.socketKind(socket)))
                    graphics.m_280509_(x, y + 16 + 1, x + 16, y + 16 + 1 + MARK_HEIGHT,
                            suit.running()[socket] ? RUNS_MARK : WAITS_MARK);
            }
        }

        // Drawn only when the menu has a grade, matching overSwitch.
        if (f_97732_.grade() >= 0) switchButton(graphics, mouseX, mouseY);
    }

    /** A slot well: the kit's slot when the kit is present, a sunk box otherwise. */
    private static void well(GuiGraphics graphics, int x, int y, int width, int height) {
        // kit() is asked on every call, so the style follows its current answer.
        if (CultivationLook.kit()) CultivationLook.slot(graphics, x, y, width, height);
        else CultivationLook.sunk(graphics, x, y, width, height);
    }

    /** The rate switch: the kit's button if it draws one, else a sunk box with centred text. */
    private void switchButton(GuiGraphics graphics, int mouseX, int mouseY) {
        // When the kit's button draws, it returns true and the fallback is skipped. The fallback
        // centres the text at half the switch width and (18 - 9) / 2 + 1 = 5 pixels down.
        Component word = f_97732_.switchWord();
        int x = f_97735_ + 250;
        int y = f_97736_ + 144;
        boolean hovered = overSwitch(mouseX, mouseY);

        if (CultivationLook.button(graphics, f_96547_, x, y,
                SuitMenu.SWITCH_WIDTH, 18, word, true, hovered)) return;

        CultivationLook.sunk(graphics, x, y, SuitMenu.SWITCH_WIDTH, 18);
        Font look = CultivationLook.font(f_96547_);
        graphics.m_280653_(look, word,
                x + SuitMenu.SWITCH_WIDTH / 2, y + (18 - LINE_HEIGHT) / 2 + 1,
                CultivationLook.ink(0xFFE6E6E6));
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared first, so the hover lookup in render sees only lines drawn in this pass.
        shortened.clear();
        Font look = CultivationLook.font(f_96547_);
        CultivationLook.title(graphics, look, f_96539_, f_97728_, f_97729_, TITLE_ROOM,
                0xFFE6E6E6);
        graphics.m_280614_(look, f_169604_, f_97730_, f_97731_,
                CultivationLook.muted(0xFFE6E6E6), false);

        // The bar figures are inset 3 pixels on each side and 2 down, in 198 pixels of room. They
        // go through SharpText directly, not through shortened, so their full text appears only in
        // the bar tooltips.
        figures(graphics, this::seLine, SE_BAR_Y);
        figures(graphics, this::qiLine, QI_BAR_Y);

        // The source, drain and pool lines, shortened to fit.
        shortened.draw(graphics, look, f_97732_.sourceLine(), () -> MachineMenu.shortly(f_97732_::sourceLine),
                BAR_X, SOURCE_Y, BAR_WIDTH, CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow());
        shortened.draw(graphics, look, f_97732_.drainLine(), () -> MachineMenu.shortly(f_97732_::drainLine),
                BAR_X, DRAIN_Y, BAR_WIDTH, CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow());
        if (f_97732_.grade() >= 0)
            shortened.draw(graphics, look, f_97732_.poolLine(), () -> MachineMenu.shortly(f_97732_::poolLine),
                    BAR_X, POOL_Y, BAR_WIDTH, CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow());

        // Each piece's name, or a not-worn line, above its row of sockets.
        String ns = "teldavo_black_tech";
        // Each piece label may take the width of the widest socket row, WIDEST_ROW wells of 18
        // pixels.
        int room = SuitMenu.WIDEST_ROW * SLOT_WELL;
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            // With no game or player, every piece reads as not worn.
            ItemStack worn = f_96541_ != null && f_96541_.f_91074_ != null
                    ? f_96541_.f_91074_.m_6844_(SLOTS[piece]) : ItemStack.f_41583_;
            // The worn item's name shows only when pieceOf reports this same piece index, so any
            // other item in that slot counts as not worn.
            Component name = BattlesuitArmorItem.pieceOf(worn) == piece
                    ? worn.m_41786_()
                    : Component.m_237110_("screen." + ns + ".suit.not_worn",
                    Component.m_237115_("piece." + ns + "." + BattlesuitRules.PIECES[piece]));
            // Labels pass no short form and no shadow.
            shortened.draw(graphics, look, name, null,
                    222, 26 + piece * 30 - LABEL_RISE,
                    room, CultivationLook.muted(0xFFE6E6E6), false);
        }
    }

    /**
     * Read by the same piece index as PIECES, so it must be at least as long and in the same
     * order.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private void figures(GuiGraphics graphics, Supplier<Component> line, int y) {
        SharpText.draw(graphics, f_96547_, line.get(), () -> MachineMenu.shortly(line),
                BAR_X + 3, y + 2, BAR_WIDTH - 6, 0xFFE6E6E6, true);
    }
}
