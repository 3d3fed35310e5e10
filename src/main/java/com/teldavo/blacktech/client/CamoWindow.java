/*
 * A container screen for choosing a look. On init it builds a list of wearable block choices from
 * the off hand and then the pack, plus buttons for sixteen paints and three commands. Every choice
 * goes through choose(), which sends a menu button id to the server and closes the window. Paint
 * ids come from CamoRules.paintButton, block ids from CamoRules.wearButton of the inventory place,
 * and FACES and CLEAR send 0 and 1. The grid cells are not widgets: under() maps the cursor to a
 * choice for both clicks and tooltips. Each frame the held brush is read to frame the current
 * paint or block. Captions shortened in the labels pass are remembered and shown whole as tooltips
 * in render.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.CamoMenu;
import com.teldavo.blacktech.content.CamoRules;
import com.teldavo.blacktech.content.WrenchItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * The change-clothes window, wearing the same cultivation window everything else here wears.
 *
 * Layout, in bands:
 *   - the brush currently carried;
 *   - 16 paint swatches in two rows of eight;
 *   - a grid of the blocks that can be worn, found in the off hand and the pack, each kind once;
 *   - three command buttons: FACES, CLEAR and DONE.
 *
 * Every choice is sent as a menu button and closes the window.
 */
public class CamoWindow extends AbstractContainerScreen<CamoMenu> {

    private static final String NS = "teldavo_black_tech";

    /**
     * place is the inventory index the block came from: 40 for the off hand, 0 to 35 for the pack.
     * It is what the server receives. stack is a one-item copy, used only to draw and name the
     * choice.
     */
    private record Choice(int place, ItemStack stack) {}

    /**
     * Kept in offer order and rebuilt on each init. Index i is grid cell i, laid out row by row
     * across nine columns.
     */
    private final List<Choice> choices = new ArrayList<>();
    /** Captions cut shorter than they must be are carried whole in a tooltip. */
    private final SharpText.Shortened shortened = new SharpText.Shortened();

    public static final int WIDTH = 176;
    public static final int HEIGHT = 210;

    // ── the vertical map ── one line of arithmetic per band ─────────────────────────────────
    private static final int PAD = 8;
    /** The carried brush, read below the title. */
    private static final int BRUSH_Y = 18;
    /**
     * The bands stack downward. Brush line at 18, paint caption at 30, swatches at 40, block
     * caption at 40 + 2 × 20 + 2 = 82, grid at 92, buttons at 92 + 5 × 18 + 6 = 188. The 14-high
     * buttons therefore end at 202, inside the 210 height.
     */
    private static final int PAINT_CAPTION_Y = BRUSH_Y + 12;
    private static final int SWATCH_X = PAD;
    private static final int SWATCH_Y = PAINT_CAPTION_Y + 10;
    private static final int SWATCH = 18;
    /**
     * Swatches step 20 pixels: 18 wide plus a 2-pixel gap. The second swatch row begins at 60.
     */
    private static final int SWATCH_PITCH = SWATCH + 2;
    private static final int SWATCH_COLUMNS = 8;
    private static final int SWATCH_INSET = 3;
    private static final int BLOCK_CAPTION_Y = SWATCH_Y + 2 * SWATCH_PITCH + 2;
    private static final int GRID_X = PAD;
    private static final int GRID_Y = BLOCK_CAPTION_Y + 10;
    private static final int CELL = 18;
    private static final int GRID_COLUMNS = 9;
    private static final int GRID_ROWS = 5;
    private static final int BUTTONS_Y = GRID_Y + GRID_ROWS * CELL + 6;
    private static final int BUTTON_WIDTH = 50;
    private static final int BUTTON_HEIGHT = 14;
    private static final int BUTTON_GAP = 5;

    /**
     * Sets the window size in the constructor so that init, which runs later, places the window
     * using these dimensions.
     */
    public CamoWindow(CamoMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = WIDTH;
        this.f_97727_ = HEIGHT;
    }

    // ========================================================================
    // Structure
    // ========================================================================

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // init can run more than once on the same screen. Without clearing, the choices would be
        // listed again after the old ones.
        choices.clear();

        // With no player there is no inventory. The grid stays empty and the block caption
        // switches to its no_blocks text.
        Inventory inventory = Minecraft.m_91087_().f_91074_ == null
                ? null : Minecraft.m_91087_().f_91074_.m_150109_();
        if (inventory != null) {
            // The off hand first, then the whole pack, each wearable kind offered once.
            List<Integer> order = new ArrayList<>();
            order.add(40);
            for (int place = 0; place < 36; place++) {
                order.add(place);
            }
            List<Block> offered = new ArrayList<>();
            for (int place : order) {
                // The cap is min(40, 45) = 40. At most 40 choices are offered, so a full grid
                // fills four rows of nine plus four cells of the fifth.
                if (choices.size() >= Math.min(40, GRID_COLUMNS * GRID_ROWS)) {
                    break;
                }
                ItemStack stack = inventory.m_8020_(place);
                Block block = CamoMenu.wornFrom(stack);
                // wornFrom gives null for anything that cannot be worn. The offered list keeps
                // each block kind once, and the first place seen wins, so an off-hand block hides
                // the same kind in the pack.
                if (block == null || offered.contains(block)) {
                    continue;
                }
                offered.add(block);
                choices.add(new Choice(place, stack.m_255036_(1)));
            }
        }

        // Sixteen swatches, one button per dye.
        for (int dye = 0; dye < 16; dye++) {
            // Swatch positions from the dye index. For example, dye 9 is column 1, row 1: x = left
            // + 8 + 20, y = top + 40 + 20. The render pass repeats this arithmetic and must stay
            // in step with it.
            int x = f_97735_ + GRID_X + (dye % SWATCH_COLUMNS) * (SWATCH + 2);
            int y = f_97736_ + PAINT_CAPTION_Y + 10 + (dye / SWATCH_COLUMNS) * (SWATCH + 2);
            // Copied into a final local so the click lambda captures this dye's id rather than the
            // loop variable.
            final int button = CamoRules.paintButton(dye);
            this.m_142416_(new LookButton(x, y, SWATCH, SWATCH, Component.m_237119_(),
                    click -> choose(button),
                    Component.m_237110_("screen." + NS + ".looks.paint.tip", WrenchItem.paintName(dye))));
        }

        // Commands: three bars across the bottom of the face.
        int x = f_97735_ + GRID_X;
        int y = f_97736_ + BUTTONS_Y;
        // The three buttons sit at x, x + 55 and x + 110, so the last ends at 168 inside the
        // 176-wide face. FACES sends 0 and CLEAR sends 1.
        this.m_142416_(new LookButton(x, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237115_("screen." + NS + ".looks.faces"),
                click -> choose(0),
                Component.m_237115_("screen." + NS + ".looks.faces.tip")));
        this.m_142416_(new LookButton(x + BUTTON_WIDTH + BUTTON_GAP, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237115_("screen." + NS + ".looks.clear"),
                click -> choose(1),
                Component.m_237115_("screen." + NS + ".looks.clear.tip")));
        // DONE only closes: it sends no button and has no tooltip.
        this.m_142416_(new LookButton(x + 2 * (BUTTON_WIDTH + BUTTON_GAP), y, BUTTON_WIDTH, BUTTON_HEIGHT,
                Component.m_237115_("screen." + NS + ".looks.done"),
                click -> m_7379_(),
                null));
    }

    /** Sends a choice to the server as a menu button and closes. */
    private void choose(int button) {
        // Hands the menu's container id and the button id to the game's inventory-button click.
        // Without a game or its game mode, nothing is sent, but the window still closes.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        }
        this.m_7379_();
    }

    // ========================================================================
    // Pointing
    // ========================================================================

    /** The block whose cell the cursor rests on, if it rests on one. */
    private Choice under(double mouseX, double mouseY) {
        // floor rather than a bare cast. A cursor half a cell left of the grid gives -0.5, which
        // floor makes -1 and rejects, whereas casting would make it 0 and hit the first column.
        int column = (int) Math.floor((mouseX - this.f_97735_ - GRID_X) / (double) CELL);
        int row = (int) Math.floor((mouseY - this.f_97736_ - GRID_Y) / (double) CELL);
        if (column < 0 || column >= GRID_COLUMNS || row < 0 || row >= GRID_ROWS) {
            return null;
        }
        int at = row * GRID_COLUMNS + column;
        // Cells past the last choice are empty wells and give null.
        return at < choices.size() ? choices.get(at) : null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        Choice choice = under(mouseX, mouseY);
        // Only a left click on a filled cell is taken here. Everything else, including the paint
        // and command buttons, goes to the base class.
        if (choice != null && button == 0) {
            if (BlackTechSounds.WINDOW_CLICK.isPresent()) {
                Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), 1.0F, 0.8F));
            }
            // choose() closes the window as well, so nothing after this sees the screen.
            choose(CamoRules.wearButton(choice.place()));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    // ========================================================================
    // Drawing
    // ========================================================================

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the window first; the base render then draws the window, widgets
        // and slots over it.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // Fill each swatch with its dye's colour.
        WrenchItem.Brush brush = brush();
        // Colours are rebuilt every frame from each dye's float colour, scaled to 0 to 255 and
        // packed as opaque ARGB. For example, (1.0, 0.5, 0.0) packs to 0xFF FF 7F 00, since (int)
        // (0.5 × 255) is 127.
        for (int dye = 0; dye < 16; dye++) {
            int x = f_97735_ + GRID_X + (dye % SWATCH_COLUMNS) * (SWATCH + 2);
            int y = f_97736_ + PAINT_CAPTION_Y + 10 + (dye / SWATCH_COLUMNS) * (SWATCH + 2);
            float[] rgb = DyeColor.m_41053_(dye).m_41068_();
            int paint = 0xFF000000
                    | ((int) (rgb[0] * 255) << 16)
                    | ((int) (rgb[1] * 255) << 8)
                    | (int) (rgb[2] * 255);
            graphics.m_280509_(x + SWATCH_INSET, y + SWATCH_INSET,
                    x + SWATCH - SWATCH_INSET, y + SWATCH - SWATCH_INSET, paint);
            // Frame the paint in hand.
            if (brush.kind() == 1 && brush.paint() == dye) {
                graphics.m_280637_(x + 1, y + 1, SWATCH - 2, SWATCH - 2, CultivationLook.ink(-1644826));
            }
        }

        // The grid of wearable blocks.
        for (int i = 0; i < choices.size(); i++) {
            int x = f_97735_ + GRID_X + (i % GRID_COLUMNS) * CELL;
            int y = f_97736_ + GRID_Y + (i / GRID_COLUMNS) * CELL;
            Choice choice = choices.get(i);
            graphics.m_280480_(choice.stack(), x + 1, y + 1);
            // Frame the block the brush carries.
            if (brush.kind() == 2 && brush.block() != null
                    && brush.block() == CamoMenu.wornFrom(choice.stack())) {
                graphics.m_280637_(x, y, CELL, CELL, CultivationLook.ink(-1644826));
            }
        }

        // Slot tooltips are drawn before the grid's name tip and the caption tip, so those appear
        // over them.
        this.m_280072_(graphics, mouseX, mouseY);

        Choice pointed = under(mouseX, mouseY);
        if (pointed != null) {
            Component name = pointed.stack().m_41786_();
            graphics.m_280557_(this.f_96547_,
                    pointed.place() == 40
                            ? Component.m_237110_("screen." + NS + ".looks.off_hand", name)
                            : name,
                    mouseX, mouseY);
        }

        // Shortened captions show whole under the cursor, after the other tips.
        Component whole = shortened.under(mouseX - this.f_97735_, mouseY - this.f_97736_);
        if (whole != null) {
            graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
        }
    }

    /** What the player holds in the menu's hand, read as a brush. */
    private WrenchItem.Brush brush() {
        Minecraft game = Minecraft.m_91087_();
        // With no player the brush is read from an empty stack. Otherwise it is read from the hand
        // the menu names.
        return game.f_91074_ == null ? WrenchItem.brush(ItemStack.f_41583_)
                : WrenchItem.brush(game.f_91074_.m_21120_(this.f_97732_.hand()));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);

        // Wells are drawn for all 45 cells, so empty cells still show as slots.
        for (int i = 0; i < GRID_COLUMNS * GRID_ROWS; i++) {
            CultivationLook.slot(graphics,
                    f_97735_ + GRID_X + (i % GRID_COLUMNS) * CELL,
                    f_97736_ + GRID_Y + (i / GRID_COLUMNS) * CELL, CELL, CELL);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared on each labels pass so only this frame's shortened captions are remembered. The
        // render method reads them after this pass.
        shortened.clear();
        Font look = CultivationLook.font(this.f_96547_);
        int ink = CultivationLook.ink(-1644826);
        int quiet = CultivationLook.muted(-1644826);
        // Room is 176 - 16 = 160 pixels, the face width less padding on both sides.
        int room = WIDTH - 2 * PAD;

        CultivationLook.title(graphics, look, this.f_96539_, this.f_97728_, this.f_97729_, room, -1644826);

        fit(graphics, look, carried(brush()), PAD, BRUSH_Y, room, quiet);
        fit(graphics, look, Component.m_237115_("screen." + NS + ".looks.paints"),
                PAD, PAINT_CAPTION_Y, room, ink);
        fit(graphics, look,
                Component.m_237115_("screen." + NS + ".looks." + (choices.isEmpty() ? "no_blocks" : "blocks")),
                PAD, BLOCK_CAPTION_Y, room, ink);
    }

    /** What is in hand, as a caption. */
    private static Component carried(WrenchItem.Brush brush) {
        // Kind 1 names the paint, kind 2 the block, and kind 3 the clear. Kind 0 and any other
        // value fall to the faces caption.
        return switch (brush.kind()) {
            case 1 -> Component.m_237110_(
                    "screen." + NS + ".looks.now.paint", WrenchItem.paintName(brush.paint()));
            case 2 -> Component.m_237110_(
                    "screen." + NS + ".looks.now.wear", brush.block().m_49954_());
            case 3 -> Component.m_237115_("screen." + NS + ".looks.now.clear");
            default -> Component.m_237115_("screen." + NS + ".looks.now.faces");
        };
    }

    /** Draws text within its room; if it had to be shortened, the whole text waits for a tooltip. */
    private void fit(GuiGraphics graphics, Font font, Component text, int x, int y, int room, int colour) {
        // Passes null as the fourth argument and the look's shadow setting.
        shortened.draw(graphics, font, text, null, x, y, room, colour, CultivationLook.shadow());
    }

    @Override
    public void m_7861_() {
        // A softer, lower click plays whenever the window goes away, whatever closed it. A grid
        // choice therefore plays its own click and then this one.
        super.m_7861_();
        if (BlackTechSounds.WINDOW_CLICK.isPresent()) {
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), 0.8F, 0.6F));
        }
    }
}
