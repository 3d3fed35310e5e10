/*
 * Draws the battlesuit bay window and turns clicks in it into menu button presses. Each tick,
 * m_181908_ samples stored amounts 0 and 2 into rate readers and records what each slot up to
 * STONE_SLOT holds, so that emptied slots can show a ghost and a hint. Rendering first draws the
 * background, bars, lamp, buttons and the optional side panel, then the cut-down labels, then
 * tooltips chosen by what the pointer is over. The panelOpen flag is shared by drawing, hover
 * tests and click handling: while it is open, and the bay has sides, the side panel takes the
 * place of the energy bars and the repair button. Clicks on repair, redstone or a face key send
 * button ids 13, 0 or the face id through m_105208_ with the container id, while the sides button
 * only flips panelOpen on the client.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BattlesuitBayMenu;
import com.teldavo.blacktech.content.BattlesuitRules;
import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.FaceRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.RateRules;
import com.teldavo.blacktech.content.SoundRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Battlesuit bay window: piece rows, two energy bars, repair button and a panel of side settings. */
public class BattlesuitBayScreen extends AbstractContainerScreen<BattlesuitBayMenu> {

    /**
     * These positions are relative to the window. The draw code adds f_97735_ and f_97736_ to
     * them, and the m_6774_ hover tests take them as they are, so a single change moves both the
     * drawing and the hit area.
     */
    private static final int RIGHT_X = BattlesuitBayMenu.RIGHT_X;
    public static final int BAR_X = RIGHT_X;
    public static final int BAR_WIDTH = 88;
    public static final int BAR_HEIGHT = 12;
    public static final int SE_BAR_Y = 24;
    public static final int STORE_BAR_Y = 42;

    public static final int LAMP_X = RIGHT_X + 81;
    public static final int LAMP_Y = 6;
    public static final int REPAIR_X = RIGHT_X + 22;
    public static final int REPAIR_Y = 62;
    public static final int REPAIR_WIDTH = 66;
    public static final int REPAIR_HEIGHT = 18;
    public static final int SIDES_X = RIGHT_X + 61;
    public static final int REDSTONE_X = RIGHT_X + 76;
    public static final int BUTTONS_Y = 88;

    /**
     * The panel spans RIGHT_X+18 to RIGHT_X+88 and starts at the same y as the first bar, so it
     * covers the bars and the repair button. That overlap is why those are neither drawn nor
     * hit-tested while the panel is open.
     */
    public static final int PANEL_X = RIGHT_X + 18;
    public static final int PANEL_Y = 24;
    public static final int PANEL_WIDTH = 70;
    public static final int PANEL_HEIGHT = 60;

    /**
     * KIND_Y gives the top of the face grid for kind 0 and kind 1; keys inside a grid sit 13 px
     * apart.
     */
    public static final int KIND_X = RIGHT_X + 22;
    public static final int GRID_X = RIGHT_X + 38;
    public static final int[] KIND_Y = {28, 56};

    /**
     * Piece names are drawn NAME_RISE pixels above their row's y, from BattlesuitBayMenu.ROW_Y.
     */
    public static final int NAME_RISE = 8;
    public static final int STATUS_Y = 124;
    public static final int TOTALS_Y = 134;
    public static final int POOL_Y = 144;
    public static final int INVENTORY_LABEL_Y = 154;

    private static final int LINE_HEIGHT = 9;
    private static final int SLOT_WELL = 18;

    /**
     * Width allowed for the title: LAMP_X less 8 and a further 4 px gap, so a long title is cut
     * before it reaches the lamp.
     */
    private static final int TITLE_ROOM = LAMP_X - 8 - 4;
    /**
     * Frame index is (time / 140 ms) % 8, so one full pulse takes 1120 ms. Because no entry is 0,
     * a working lamp never uses the idle sprite at u 176.
     */
    private static final int[] LAMP_PULSE = {1, 2, 3, 4, 4, 3, 2, 1};
    private static final long LAMP_STEP_MILLIS = 140;

    // One outline tint per generation.
    private static final int BRACKET = 5;
    /**
     * Indexed by generation, clamped to 0..4. The scan line reuses the same tint with its alpha
     * forced to 0x80.
     */
    private static final int[] FRAME_LIGHT = {
            0xFF9BC9A8, 0xFF5BA8E8, 0xFFC080F0, 0xFFFFE680, 0xFFE07028};
    /**
     * The scan mark moves down one pixel every 40 ms.
     */
    private static final long SCAN_STEP_MILLIS = 40;

    private final ResourceLocation plate;
    /**
     * Collects the areas of labels that were drawn cut short, so render can show their full text
     * on hover. It is cleared at the start of every label pass.
     */
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    /**
     * Rolling samples of stored amounts 0 and 2, taken each tick, which give the per-second rates
     * shown in the bar tooltips.
     */
    private final RateRules.Readings suitReadings = new RateRules.Readings();
    private final RateRules.Readings bayReadings = new RateRules.Readings();

    /**
     * Keyed by slot index 0..STONE_SLOT, with one record created the first time a slot is seen
     * active.
     */
    private final Map<Integer, SlotHints.Taken> takes = new HashMap<>();
    /**
     * A signature of the items in the piece slots, used to spot when the worn set changes.
     */
    private String worn = "";
    /**
     * Makes the opening click play only once for this screen, even if m_7856_ runs again.
     */
    private boolean clicked;

    private boolean panelOpen;

    public BattlesuitBayScreen(BattlesuitBayMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.plate = new ResourceLocation("teldavo_black_tech", "textures/gui/battlesuit_bay.png");
        // The window is BattlesuitBayMenu.WIDTH by 250. The inventory label sits at
        // INVENTORY_LABEL_Y, below the status, totals and pool lines.
        this.f_97726_ = BattlesuitBayMenu.WIDTH;
        this.f_97727_ = 250;
        this.f_97730_ = BattlesuitBayMenu.INVENTORY_X;
        this.f_97731_ = INVENTORY_LABEL_Y;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (!clicked) {
            clicked = true;
            click(1.0f);
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        click(0.8f);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Only the held amounts (0 and 2) are sampled; 1 and 3 are read as capacities in the bar
        // lines.
        this.suitReadings.add(this.f_97732_.number(0));
        this.bayReadings.add(this.f_97732_.number(2));

        // Builds a string such as "itemA;itemB;..." from each piece's item. Only a change in this
        // string clears the records.
        StringBuilder pieces = new StringBuilder();
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            pieces.append(this.f_97732_.piece(piece).m_41720_()).append(';');
        }
        // When the worn pieces change, records for slots 4 up to STONE_SLOT-1 are dropped and
        // fresh ones are made on the next loop. Slots 0-3 and STONE_SLOT keep their history.
        if (!pieces.toString().equals(this.worn)) {
            this.worn = pieces.toString();
            this.takes.keySet().removeIf(index -> index >= 4
                    && index < BattlesuitBayMenu.STONE_SLOT);
        }

        // One deadline from SlotHints.until() is shared by every slot read in this tick. Inactive
        // slots are skipped and do not get a record.
        long until = SlotHints.until();
        for (int slotIndex = 0; slotIndex <= BattlesuitBayMenu.STONE_SLOT; slotIndex++) {
            Slot slot = this.f_97732_.f_38839_.get(slotIndex);
            if (slot.m_6659_()) {
                this.takes.computeIfAbsent(slotIndex, ignored -> SlotHints.of(slot)).read(slot, until);
            }
        }
    }

    private static void click(float pitch) {
        // If the sound is not registered, clicks stay silent instead of failing.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) {
            return;
        }
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6f));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop goes first, then super draws the background and slots, and then the hovered
        // item's tooltip. The screen's own tooltips below are drawn after these.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        // The pointer is made window-relative to match the areas stored by shortened. The full
        // text shows only when no slot is under the pointer.
        Component whole = this.shortened.under(mouseX - this.f_97735_, mouseY - this.f_97736_);
        if (whole != null && this.f_97734_ == null) {
            graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
        }
        // The bar tooltips show the held/capacity line plus the sampled rate, but only while the
        // bars are visible.
        if (!this.panelOpen || !this.f_97732_.hasSides()) {
            if (this.m_6774_(BAR_X, SE_BAR_Y, BAR_WIDTH, BAR_HEIGHT, mouseX, mouseY)) {
                graphics.m_280245_(this.f_96547_, SharpText.lines(this.f_96547_, List.of(
                        this.f_97732_.barLine("spiritual_energy", this.f_97732_.number(0), this.f_97732_.number(1)),
                        MachineMenu.rateLine("spiritual_energy", this.suitReadings.perSecond()))), mouseX, mouseY);
            } else if (this.m_6774_(BAR_X, STORE_BAR_Y, BAR_WIDTH, BAR_HEIGHT, mouseX, mouseY)) {
                graphics.m_280245_(this.f_96547_, SharpText.lines(this.f_96547_, List.of(
                        this.f_97732_.barLine("spiritual_energy", this.f_97732_.number(2), this.f_97732_.number(3)),
                        MachineMenu.rateLine("spiritual_energy", this.bayReadings.perSecond()))), mouseX, mouseY);
            }
        }
        // An active but empty socket slot explains its socket. Any other slot up to STONE_SLOT may
        // instead show a hint from its taken-item record.
        if (this.f_97734_ instanceof BattlesuitBayMenu.SocketSlot socket && this.f_97734_.m_6659_()
                && !this.f_97734_.m_6657_()) {
            graphics.m_280666_(this.f_96547_, this.f_97732_.socketLines(socket.socket()), mouseX, mouseY);
        } else if (this.f_97734_ != null && this.f_97734_.f_40219_ <= BattlesuitBayMenu.STONE_SLOT) {
            Component taken = SlotHints.tooltip(this.takes.get(this.f_97734_.f_40219_), this.f_97734_);
            if (taken != null) {
                graphics.m_280557_(this.f_96547_, taken, mouseX, mouseY);
            }
        }

        if (overRepair(mouseX, mouseY)) {
            graphics.m_280666_(this.f_96547_, this.f_97732_.repairLines(), mouseX, mouseY);
        }

        if (overPool(mouseX, mouseY)) {
            graphics.m_280666_(this.f_96547_, this.f_97732_.poolLines(this.f_96541_.f_91074_), mouseX, mouseY);
        }
        if (overRedstone(mouseX, mouseY)) {
            graphics.m_280666_(this.f_96547_, this.f_97732_.redstoneLines(), mouseX, mouseY);
        }
        if (overSides(mouseX, mouseY)) {
            graphics.m_280666_(this.f_96547_, this.f_97732_.sidesLines(this.panelOpen), mouseX, mouseY);
        }
        // keyUnder already returns -1 when the panel is closed, so face tooltips only appear over
        // visible keys.
        int key = keyUnder(mouseX, mouseY);
        if (key >= 0) {
            graphics.m_280666_(this.f_96547_,
                    this.f_97732_.faceLines(MachineMenu.faceButtonKind(key), MachineMenu.faceButtonFace(key)),
                    mouseX, mouseY);
        }
    }

    @Override
    protected List<Component> m_280553_(ItemStack stack) {
        // Adds the socket description to a socketed item's own tooltip, leaving out the
        // description's first entry. This assumes socketLines returns at least one line.
        List<Component> lines = new ArrayList<>(super.m_280553_(stack));
        if (this.f_97734_ instanceof BattlesuitBayMenu.SocketSlot socket) {
            List<Component> about = this.f_97732_.socketLines(socket.socket());
            lines.addAll(about.subList(1, about.size()));
        }
        return lines;
    }

    private boolean overPool(double mouseX, double mouseY) {
        // Needs a local player and hasFrame(). The row spans the window width less 8 px on each
        // side, matching where the pool line is drawn.
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
                && this.f_97732_.hasFrame()
                && this.m_6774_(8, POOL_Y, this.f_97726_ - 16, LINE_HEIGHT, mouseX, mouseY);
    }

    private boolean overRepair(double mouseX, double mouseY) {
        // The repair button cannot be hovered or clicked while the panel covers it.
        return (!this.panelOpen || !this.f_97732_.hasSides())
                && this.m_6774_(REPAIR_X, REPAIR_Y, REPAIR_WIDTH, REPAIR_HEIGHT, mouseX, mouseY);
    }

    private boolean overRedstone(double mouseX, double mouseY) {
        return this.m_6774_(REDSTONE_X, BUTTONS_Y, 12, 12, mouseX, mouseY);
    }

    private boolean overSides(double mouseX, double mouseY) {
        return this.f_97732_.hasSides() && this.m_6774_(SIDES_X, BUTTONS_Y, 12, 12, mouseX, mouseY);
    }

    /**
     * Example: a face whose FACE_COLUMN value is 2 sits at GRID_X + 26. Rows work the same way
     * from KIND_Y[kind].
     */
    static int keyX(int face) {
        return GRID_X + MachineScreen.FACE_COLUMN[face] * 13;
    }

    static int keyY(int kind, int face) {
        return KIND_Y[kind] + MachineScreen.FACE_ROW[face] * 13;
    }

    /**
     * Returns the MachineMenu button id of the face key under the pointer, or -1. Kinds for which
     * hasSides(kind) is false are skipped, so their hidden keys cannot be hit.
     */
    private int keyUnder(double mouseX, double mouseY) {
        if (!this.panelOpen || !this.f_97732_.hasSides()) {
            return -1;
        }
        for (int kind = 0; kind < 2; kind++) {
            if (!this.f_97732_.hasSides(kind)) {
                continue;
            }
            for (int face = 0; face < 6; face++) {
                if (this.m_6774_(keyX(face), keyY(kind, face), 12, 12, mouseX, mouseY)) {
                    return MachineMenu.faceButton(kind, face);
                }
            }
        }
        return -1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The checks run in order: repair, then redstone, then face keys. Each sends one button
        // press and consumes the click, and all three need a game mode to send through.
        if (button == 0 && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            if (overRepair(mouseX, mouseY)) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 13);
                click(1.2f);
                return true;
            }
            if (overRedstone(mouseX, mouseY)) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
                click(1.2f);
                return true;
            }
            int key = keyUnder(mouseX, mouseY);
            if (key >= 0) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, key);
                click(1.2f);
                return true;
            }
        }
        // Toggling the panel is local only. No button id is sent, so the server never sees
        // panelOpen.
        if (button == 0 && overSides(mouseX, mouseY)) {
            this.panelOpen = !this.panelOpen;
            click(this.panelOpen ? 1.1f : 0.9f);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);

        // A recessed well is drawn under every active slot. Slot positions are offset by 1 to fit
        // the 18 px well around the 16 px item.
        for (Slot slot : this.f_97732_.f_38839_) {
            if (slot.m_6659_()) {
                well(graphics, this.f_97735_ + slot.f_40220_ - 1, this.f_97736_ + slot.f_40221_ - 1, SLOT_WELL, SLOT_WELL);
            }
        }
        // Ghosts are drawn for slots 0..STONE_SLOT from their records. Slots that never had a
        // record pass null.
        for (int slotIndex = 0; slotIndex <= BattlesuitBayMenu.STONE_SLOT; slotIndex++) {
            SlotHints.ghost(graphics, this.takes.get(slotIndex), this.f_97732_.f_38839_.get(slotIndex),
                    this.f_97735_, this.f_97736_);
        }

        well(graphics, this.f_97735_ + LAMP_X - 1, this.f_97736_ + LAMP_Y - 1, 9, 9);
        well(graphics, this.f_97735_ + REDSTONE_X - 1, this.f_97736_ + BUTTONS_Y - 1, 14, 14);
        if (this.f_97732_.hasSides()) {
            well(graphics, this.f_97735_ + SIDES_X - 1, this.f_97736_ + BUTTONS_Y - 1, 14, 14);
        }

        // The bars fill from row v 168 of the plate. They are hidden while the panel is open.
        if (!this.panelOpen || !this.f_97732_.hasSides()) {
            bar(graphics, SE_BAR_Y, 168, this.f_97732_.number(0), this.f_97732_.number(1));
            bar(graphics, STORE_BAR_Y, 168, this.f_97732_.number(2), this.f_97732_.number(3));
        }

        // step is 0 when idle, otherwise 1-4 from the pulse. The lamp sprite is picked 8 px apart
        // from u 176.
        int step = SoundRules.working(this.f_97732_.status())
                ? LAMP_PULSE[(int) ((Util.m_137550_() / LAMP_STEP_MILLIS) % LAMP_PULSE.length)] : 0;
        graphics.m_280163_(this.plate, this.f_97735_ + LAMP_X, this.f_97736_ + LAMP_Y,
                176 + step * 8, 0, 7, 7, 256, 256);

        // redstoneMode picks the column, 13 px apart, and hovering moves to the sprite row 13 px
        // lower.
        int lit = overRedstone(mouseX, mouseY) ? 13 : 0;
        graphics.m_280163_(this.plate, this.f_97735_ + REDSTONE_X, this.f_97736_ + BUTTONS_Y,
                176 + this.f_97732_.redstoneMode() * 13, 16 + lit, 12, 12, 256, 256);

        if (this.f_97732_.hasSides()) {
            // Sprite index 0-3: +1 when the panel is open, +2 when hovered. Example: open and
            // hovered gives index 3, at u 176+39.
            int face = (this.panelOpen ? 1 : 0) + (overSides(mouseX, mouseY) ? 2 : 0);
            graphics.m_280163_(this.plate, this.f_97735_ + SIDES_X, this.f_97736_ + BUTTONS_Y,
                    176 + face * 13, 106, 12, 12, 256, 256);
            if (this.panelOpen) {
                panel(graphics, mouseX, mouseY);
            }
        }

        if (!this.panelOpen || !this.f_97732_.hasSides()) {
            repairButton(graphics, mouseX, mouseY);
        }
        // step > 0 happens exactly when the status counts as working, so the scan line runs with
        // the lamp.
        bayFrame(graphics, step > 0);
    }

    private void bayFrame(GuiGraphics graphics, boolean working) {
        int generation = this.f_97732_.generation();
        // Out-of-range generations fall back to the first or last tint instead of throwing.
        int light = FRAME_LIGHT[Math.max(0, Math.min(FRAME_LIGHT.length - 1, generation))];
        // The frame surrounds the piece column, from 3 px left of x 8 to 1 px past the 18 px
        // wells, and from the first row to the last row.
        int x0 = this.f_97735_ + 8 - 3;
        int y0 = this.f_97736_ + BattlesuitBayMenu.ROW_Y[0] - 3;
        int x1 = this.f_97735_ + 8 + 18 + 1;
        int y1 = this.f_97736_ + BattlesuitBayMenu.ROW_Y[BattlesuitBayMenu.ROW_Y.length - 1] + 18 + 1;
        // Each corner carries the directions its two arms grow in, pointing inward toward the
        // frame's middle.
        int[][] corners = {{x0, y0, 1, 1}, {x1, y0, -1, 1}, {x0, y1, 1, -1}, {x1, y1, -1, -1}};
        for (int[] corner : corners) {
            int x = corner[0];
            int y = corner[1];
            // min and max order the ends whatever the direction, and +1 makes the far end
            // inclusive, so each arm is BRACKET+1 = 6 px long.
            graphics.m_280509_(Math.min(x, x + corner[2] * BRACKET), y,
                    Math.max(x, x + corner[2] * BRACKET) + 1, y + 1, light);
            graphics.m_280509_(x, Math.min(y, y + corner[3] * BRACKET),
                    x + 1, Math.max(y, y + corner[3] * BRACKET) + 1, light);
        }
        if (!working) {
            return;
        }
        int span = y1 - y0;
        // Math.max(1, span) avoids a modulo by zero. Example: a span of 100 wraps every 100 × 40
        // ms = 4 s.
        int markY = y0 + (int) ((Util.m_137550_() / SCAN_STEP_MILLIS) % Math.max(1, span));
        graphics.m_280509_(x0 + 1, markY, x1, markY + 1, light & 0x80FFFFFF);
    }

    private static void well(GuiGraphics graphics, int x, int y, int width, int height) {
        // The texture-kit slot is used when CultivationLook.kit() is true, otherwise a plain
        // sunken box.
        if (CultivationLook.kit()) {
            CultivationLook.slot(graphics, x, y, width, height);
        } else {
            CultivationLook.sunk(graphics, x, y, width, height);
        }
    }

    private void bar(GuiGraphics graphics, int y, int fillV, long held, long capacity) {
        CultivationLook.bar(graphics, this.f_97735_ + BAR_X, this.f_97736_ + y, BAR_WIDTH, BAR_HEIGHT);
        // barFill scales held/capacity to the 88 px width. At 0 only the empty frame is drawn.
        int fill = MachineRules.barFill(held, capacity, BAR_WIDTH);
        if (fill <= 0) {
            return;
        }
        graphics.m_280163_(this.plate, this.f_97735_ + BAR_X, this.f_97736_ + y, 0, fillV,
                fill, BAR_HEIGHT, 256, 256);
    }

    private void repairButton(GuiGraphics graphics, int mouseX, int mouseY) {
        Component word = Component.m_237115_("screen.teldavo_black_tech.bay.repair");
        int x = this.f_97735_ + REPAIR_X;
        int y = this.f_97736_ + REPAIR_Y;
        boolean hovered = overRepair(mouseX, mouseY);
        // The kit button returns true when it drew the button. Otherwise a sunken box with centred
        // text is drawn, with the text 5 px down ((18-9)/2+1).
        if (CultivationLook.button(graphics, this.f_96547_, x, y, REPAIR_WIDTH, REPAIR_HEIGHT,
                word, true, hovered)) {
            return;
        }
        CultivationLook.sunk(graphics, x, y, REPAIR_WIDTH, REPAIR_HEIGHT);
        graphics.m_280653_(CultivationLook.font(this.f_96547_), word,
                x + REPAIR_WIDTH / 2, y + (REPAIR_HEIGHT - LINE_HEIGHT) / 2 + 1,
                CultivationLook.ink(0xFFE6E6E6));
    }

    private void panel(GuiGraphics graphics, int mouseX, int mouseY) {
        // The lambda draws a nine-sliced plate texture, which card can use in place of its own
        // look.
        CultivationLook.card(graphics, this.f_97735_ + PANEL_X, this.f_97736_ + PANEL_Y,
                PANEL_WIDTH, PANEL_HEIGHT,
                () -> graphics.m_280260_(this.plate, this.f_97735_ + PANEL_X, this.f_97736_ + PANEL_Y,
                        PANEL_WIDTH, PANEL_HEIGHT, 4, 12, 12, 176, 42));
        int under = keyUnder(mouseX, mouseY);
        for (int kind = 0; kind < 2; kind++) {
            if (!this.f_97732_.hasSides(kind)) {
                continue;
            }
            graphics.m_280163_(this.plate, this.f_97735_ + KIND_X, this.f_97736_ + KIND_Y[kind],
                    176 + kind * 13, 92, 12, 12, 256, 256);
            for (int face = 0; face < 6; face++) {
                int x = this.f_97735_ + keyX(face);
                int y = this.f_97736_ + keyY(kind, face);
                // The column is the current side mode, shifted 3 sprites along when hovered.
                // Example: mode 1 while hovered uses u 176+4×13.
                int column = this.f_97732_.sideMode(kind, face)
                        + (under == MachineMenu.faceButton(kind, face) ? 3 : 0);
                graphics.m_280163_(this.plate, x, y, 176 + column * 13, 56 + kind * 13, 12, 12, 256, 256);
                // A mode-coloured wash goes over the key, then a 5×5 face mark picked by face
                // index at u 176+face×6.
                MachineScreen.wash(graphics, x, y, FaceRules.fromMode(this.f_97732_.sideMode(kind, face)));
                graphics.m_280163_(this.plate, x + 1, y + 1, 176 + face * 6, 84, 5, 5, 256, 256);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared before drawing, so only labels drawn this frame are recorded for hover.
        this.shortened.clear();
        Font look = CultivationLook.font(this.f_96547_);
        CultivationLook.title(graphics, look, this.f_96539_, this.f_97728_, this.f_97729_,
                TITLE_ROOM, 0xFFE6E6E6);
        graphics.m_280614_(look, this.f_169604_, this.f_97730_, this.f_97731_,
                CultivationLook.muted(0xFFE6E6E6), false);
        String ns = "teldavo_black_tech";
        for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
            Component name = Component.m_237115_("piece." + ns + "." + BattlesuitRules.PIECES[piece]);
            // Piece names get the width between x 44 and 4 px before the bars. No full-text
            // supplier is passed, unlike the status lines.
            this.shortened.draw(graphics, look, name, null, 44, BattlesuitBayMenu.ROW_Y[piece] - NAME_RISE,
                    BAR_X - 44 - 4, CultivationLook.muted(0xFFE6E6E6), false);
        }
        if (!this.panelOpen || !this.f_97732_.hasSides()) {
            figures(graphics,
                    () -> this.f_97732_.barLine("spiritual_energy", this.f_97732_.number(0), this.f_97732_.number(1)),
                    SE_BAR_Y);
            figures(graphics,
                    () -> this.f_97732_.barLine("spiritual_energy", this.f_97732_.number(2), this.f_97732_.number(3)),
                    STORE_BAR_Y);
        }
        // The status, totals and pool lines get the full window width less 8 px margins. Each also
        // gets a supplier from MachineMenu.shortly for its shortened form.
        int room = this.f_97726_ - 16;
        this.shortened.draw(graphics, look, this.f_97732_.statusLine(),
                () -> MachineMenu.shortly(this.f_97732_::statusLine), 8, STATUS_Y,
                room, CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow());
        this.shortened.draw(graphics, look, this.f_97732_.totalsLine(),
                () -> MachineMenu.shortly(this.f_97732_::totalsLine), 8, TOTALS_Y,
                room, CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow());
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null && this.f_97732_.hasFrame()) {
            Player viewer = this.f_96541_.f_91074_;
            this.shortened.draw(graphics, look, this.f_97732_.poolLine(viewer),
                    () -> MachineMenu.shortly(() -> this.f_97732_.poolLine(viewer)), 8, POOL_Y,
                    room, CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow());
        }
    }

    /**
     * The figures are drawn inside the bar with 3 px insets, so 82 px wide and 2 px below the
     * bar's top edge.
     */
    private void figures(GuiGraphics graphics, Supplier<Component> line, int y) {
        SharpText.draw(graphics, this.f_96547_, line.get(), () -> MachineMenu.shortly(line),
                BAR_X + 3, y + 2, BAR_WIDTH - 6, 0xFFE6E6E6, true);
    }
}
