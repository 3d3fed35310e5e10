/*
 * Draws and drives a wide machine window for the coal press menu. m_7856_ builds the decompress,
 * craft and two recipe-book buttons. m_181908_ feeds the two rate readings and refreshes which
 * buttons are active. m_88315_ layers the background, tooltips and hover hints. Clicks on the
 * redstone toggle, the face keys and the buttons send numeric ids through f_91072_ together with
 * the menu's f_38840_, while the sides toggle only flips the local panelOpen and reports it
 * through aside. Slots 0 to 36 are treated as the input grid, slot 38 gets an unpack hint, and the
 * 16×16 area at (184,36) is the recipe result well.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.CoalPressMenu;
import com.teldavo.blacktech.content.FaceRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.RateRules;
import com.teldavo.blacktech.content.SoundRules;
import com.teldavo.blacktech.content.SumeruRecipe;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * 焦炭压缩机的屏幕。
 */
public class CoalPressScreen extends AbstractContainerScreen<CoalPressMenu> {

    /// 侧面面板相对机灵围屏版式的偏移。
    private static final int PANEL_SHIFT_X = 15;
    private static final int PANEL_SHIFT_Y = 41;

    /**
     * Widest strip drawn from the plate in one blit; bar splits longer fills into pieces of at
     * most 140, so a full 396-wide energy bar takes three blits.
     */
    private static final int FILL_PIECE = 140;

    /// 工作指示灯的明暗脉动，从暗到亮再回暗。
    private static final int[] LAMP_PULSE = {1, 2, 3, 4, 4, 3, 2, 1};
    /**
     * Each pulse entry lasts 140 ms, so one full eight-step cycle of the lamp takes 1120 ms.
     */
    private static final long LAMP_STEP_MILLIS = 140L;

    private final ResourceLocation plate = new ResourceLocation("teldavo_black_tech", "textures/gui/coal_generator.png");

    private final SharpText.Shortened shortened = new SharpText.Shortened();
    /**
     * Energy from number(0) and progress are each added once per m_181908_ call; perSecond() of
     * each feeds the rate line in the matching bar tooltip.
     */
    private final RateRules.Readings seReadings = new RateRules.Readings();
    private final RateRules.Readings pieceReadings = new RateRules.Readings();
    /// 输入格的取用提示。
    private SlotHints.Taken gridTakes;

    /// 点击的清音有没有响过。
    private boolean clicked;

    /// 侧面面板开了没有。面板开着时不画进度条。
    private boolean panelOpen;

    /// 解压与合成按钮。
    private LookButton decompress;
    private LookButton craft;

    private LookButton bookBack;
    private LookButton bookNext;

    /**
     * Translucent white, alpha 0x30, laid over ghost items by pale.
     */
    private static final int VEIL = 0x30FFFFFF;
    /**
     * Ghost ingredients switch to the next choice every 1000 ms.
     */
    private static final long GHOST_MILLIS = 1000L;

    public CoalPressScreen(CoalPressMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 412;
        this.f_97727_ = 181;
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 256 - 26 - 4;
        this.f_97731_ = 56;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The null check keeps the first gridTakes across repeated m_7856_ calls, so hints
        // gathered earlier survive, while the buttons below are rebuilt every time.
        if (gridTakes == null) gridTakes = SlotHints.of(m_6262_().f_38839_.get(0));

        // Button positions are fixed from f_97735_ and f_97736_ when built, so they only follow a
        // change of those offsets once m_7856_ runs again.
        decompress = m_142416_(new LookButton(
                f_97735_ + 137, f_97736_ + 129, 80, 14,
                Component.m_237115_("button.teldavo_black_tech.decompress"),
                button -> {
                    // Ids 0, 13, 14, 15, 16 and the face-button keys share one id space, so a new
                    // action needs an id none of these use.
                    if (f_96541_ != null && f_96541_.f_91072_ != null)
                        f_96541_.f_91072_.m_105208_(m_6262_().f_38840_, 13);
                    click(1.2F);
                }, null));
        // This is only the starting state; m_181908_ keeps it current afterwards.
        decompress.f_93623_ = m_6262_().canDecompress();

        craft = m_142416_(new LookButton(
                f_97735_ + 137, f_97736_ + 17,
                80, 14,
                Component.m_237115_("button.teldavo_black_tech.craft"),
                button -> {
                    if (f_96541_ != null && f_96541_.f_91072_ != null)
                        f_96541_.f_91072_.m_105208_(m_6262_().f_38840_, 14);
                    click(1.3F);
                }, null));
        // level() may be null here, and canCraft receives it as is.
        craft.f_93623_ = m_6262_().canCraft(level());

        // Back sends id 15 with pitch 0.9, next sends id 16 with pitch 1.1; book picks the pitch
        // from the sign of step.
        bookBack = m_142416_(book(167, "<", 15, -1, "back"));
        bookNext = m_142416_(book(205, ">", 16, 1, "next"));

        // clicked is an instance field, so the opening click plays once per screen even if m_7856_
        // runs again.
        if (!clicked) {
            clicked = true;
            click(1.0F);
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // 关窗时告诉菜单侧面面板已收起。
        m_6262_().aside(false);
        click(0.8F);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        seReadings.add(m_6262_().number(0));
        pieceReadings.add(m_6262_().progress());
        // The grid hints are refreshed from slot 0 on every call, but only after m_7856_ has
        // created them.
        if (gridTakes != null) gridTakes.read(m_6262_().f_38839_.get(0), SlotHints.until());
        if (decompress != null) decompress.f_93623_ = m_6262_().canDecompress();
        // Called on every call whether or not the grid changed; canCraft is read only after it
        // returns.
        m_6262_().gridChanged();
        if (craft != null) craft.f_93623_ = m_6262_().canCraft(level());
    }

    /// 配方书翻页按钮。
    private LookButton book(int x, String arrow, int button, int step, String word) {
        return new LookButton(
                f_97735_ + x, f_97736_ + 38, 12, 12,
                Component.m_237113_(arrow),
                b -> {
                    // browse moves the shown recipe on this side first, then the same step is sent
                    // as an id, so the page changes at once.
                    m_6262_().browse(level(), step);
                    if (f_96541_ != null && f_96541_.f_91072_ != null)
                        f_96541_.f_91072_.m_105208_(m_6262_().f_38840_, button);
                    click(step > 0 ? 1.1F : 0.9F);
                },
                Component.m_237115_("button.teldavo_black_tech.book." + word));
    }

    /// 没有客户端时为 null。
    private Level level() {
        return f_96541_ == null ? null : f_96541_.f_91073_;
    }

    private static void click(float pitch) {
        // With no WINDOW_CLICK sound registered nothing plays and callers carry on normally.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        m_280072_(guiGraphics, mouseX, mouseY);

        // under() takes window-relative coordinates and finds the text that m_280003_ shortened
        // this frame; the full text shows only when f_97734_ is null.
        Component whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
        if (whole != null && f_97734_ == null) {
            guiGraphics.m_280557_(f_96547_, whole, mouseX, mouseY);
        }

        // The energy bar area wins over the progress bar, and the progress tooltip is skipped
        // while panelOpen, matching the bar not being drawn then.
        if (m_6774_(8, 148, 396, 12, mouseX, mouseY)) {
            guiGraphics.m_280245_(f_96547_, SharpText.lines(f_96547_, List.of(m_6262_().seLine(),
                    MachineMenu.rateLine("spiritual_energy", seReadings.perSecond()))), mouseX, mouseY);
        } else if (!panelOpen && m_6774_(154, 74, 24, 12, mouseX, mouseY)) {
            guiGraphics.m_280245_(f_96547_, SharpText.lines(f_96547_, List.of(
                    Component.m_237110_("bar.teldavo_black_tech.progress",
                            MachineMenu.figure(m_6262_().progress()), MachineMenu.figure(m_6262_().progressWhole())),
                    MachineMenu.rateLine("progress", pieceReadings.perSecond()))), mouseX, mouseY);
        }

        // 输入格悬停时附带取用提示。
        if (f_97734_ != null && f_97734_.f_40219_ >= 0 && f_97734_.f_40219_ < 37) {
            // tooltip may return null, in which case no extra line is drawn for that slot.
            Component takes = SlotHints.tooltip(gridTakes, f_97734_);
            if (takes != null) guiGraphics.m_280557_(f_96547_, takes, mouseX, mouseY);
        }
        // Slot 38 shows its unpack hint only while it is empty.
        if (f_97734_ != null && f_97734_.f_40219_ == 38 && !f_97734_.m_6657_()) {
            guiGraphics.m_280557_(f_96547_, Component.m_237115_("slot.teldavo_black_tech.unpack"), mouseX, mouseY);
        }

        if (decompress != null && decompress.m_274382_()) {
            guiGraphics.m_280666_(f_96547_, m_6262_().decompressLines(), mouseX, mouseY);
        }
        if (craft != null && craft.m_274382_()) {
            guiGraphics.m_280666_(f_96547_, m_6262_().craftLines(level()), mouseX, mouseY);
        }

        // With no recipe shown, bookLines receives an empty result list instead of the result's
        // tooltip.
        if (m_6774_(184, 36, 16, 16, mouseX, mouseY)) {
            SumeruRecipe shown = m_6262_().shown(level());
            List<Component> result = shown == null ? List.of() : m_280553_(shown.result());
            guiGraphics.m_280666_(f_96547_, m_6262_().bookLines(level(), result), mouseX, mouseY);
        }

        if (overRedstone(mouseX, mouseY)) {
            guiGraphics.m_280666_(f_96547_, m_6262_().redstoneLines(), mouseX, mouseY);
        }
        if (overSides(mouseX, mouseY)) {
            guiGraphics.m_280666_(f_96547_, m_6262_().sidesLines(panelOpen), mouseX, mouseY);
        }
        // keyUnder returns -1 when no face key is hovered, so nothing is drawn.
        int key = keyUnder(mouseX, mouseY);
        if (key >= 0) {
            guiGraphics.m_280666_(f_96547_,
                    m_6262_().faceLines(MachineMenu.faceButtonKind(key), MachineMenu.faceButtonFace(key)),
                    mouseX, mouseY);
        }
    }

    private boolean overRedstone(double mouseX, double mouseY) {
        return m_6774_(392, 18, 12, 12, mouseX, mouseY);
    }
    private boolean overSides(double mouseX, double mouseY) {
        // The sides toggle exists only when the menu hasSides, so its hover and its click fall
        // through otherwise.
        return m_6262_().hasSides() && m_6774_(392, 36, 12, 12, mouseX, mouseY);
    }

    private static int keyX(int kind, int face) {
        // Face keys reuse the MachineScreen layout moved by the panel shift; a key placed there at
        // (x,y) lands at (x+15,y+41).
        return MachineScreen.keyX(kind, face) + PANEL_SHIFT_X;
    }
    private static int keyY(int face) {
        return MachineScreen.keyY(face) + PANEL_SHIFT_Y;
    }

    private int keyUnder(double mouseX, double mouseY) {
        // Closed panel or no sides gives -1, so hidden keys can neither be hovered nor clicked;
        // kinds 0 and 1 each have six faces, and the first match wins.
        if (!panelOpen || !m_6262_().hasSides()) return -1;
        for (int kind = 0; kind < 2; kind++) {
            if (!m_6262_().hasSides(kind)) continue;
            for (int face = 0; face < 6; face++) {
                if (m_6774_(keyX(kind, face), keyY(face), 12, 12, mouseX, mouseY)) {
                    return MachineMenu.faceButton(kind, face);
                }
            }
        }
        return -1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The redstone toggle and face keys need f_91072_ to send their id; the sides toggle below
        // is local and works without it.
        if (button == 0 && f_96541_ != null && f_96541_.f_91072_ != null) {
            if (overRedstone(mouseX, mouseY)) {
                f_96541_.f_91072_.m_105208_(m_6262_().f_38840_, 0);
                click(1.2F);
                return true;
            }
            int key = keyUnder(mouseX, mouseY);
            if (key >= 0) {
                f_96541_.f_91072_.m_105208_(m_6262_().f_38840_, key);
                click(1.2F);
                return true;
            }
        }
        if (button == 0 && overSides(mouseX, mouseY)) {
            panelOpen = !panelOpen;
            m_6262_().aside(panelOpen);
            click(panelOpen ? 1.1F : 0.9F);
            return true;
        }
        // Any click not handled here, including every non-left button, goes to the normal slot
        // handling.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(g, f_97735_, f_97736_, f_97726_, f_97727_);

        // 凹槽比格子大一圈。
        int edge = 1;
        for (Slot slot : m_6262_().f_38839_) {
            // Slots whose m_6659_ is false get no well; others get an 18-wide well, a 16-pixel
            // slot plus one pixel on each side.
            if (slot.m_6659_()) well(g, f_97735_ + slot.f_40220_ - edge, f_97736_ + slot.f_40221_ - edge, 18, 18);
        }
        // Well behind the 7×7 status lamp drawn at (394,5).
        well(g, f_97735_ + 394 - edge, f_97736_ + 5 - edge, 7 + 2 * edge, 7 + 2 * edge);
        well(g, f_97735_ + 392 - edge, f_97736_ + 18 - edge, 12 + 2 * edge, 12 + 2 * edge);
        if (m_6262_().hasSides()) well(g, f_97735_ + 392 - edge, f_97736_ + 36 - edge, 12 + 2 * edge, 12 + 2 * edge);
        well(g, f_97735_ + 184 - edge, f_97736_ + 36 - edge, 18, 18);

        // 没有配方时只给第一个空输入格画提示，否则画配方幽灵。
        SumeruRecipe begun = m_6262_().shown(level());
        if (begun == null) {
            // Only the first slot in 0 to 36 whose m_6657_ is false gets the hint; a full grid
            // shows none.
            for (int i = 0; i < 37; i++) {
                if (!m_6262_().f_38839_.get(i).m_6657_()) {
                    SlotHints.ghost(g, gridTakes, m_6262_().f_38839_.get(i), f_97735_, f_97736_);
                    break;
                }
            }
        } else recipeGhosts(g, begun);

        // The energy bar uses plate row 168 and is always drawn; the progress bar uses row 210 and
        // is hidden while the panel is open.
        bar(g, 8, 148, 396, 168, m_6262_().number(0), m_6262_().number(1));
        if (!panelOpen) bar(g, 154, 74, 24, 210, m_6262_().progress(), m_6262_().progressWhole());

        // At a clock of 2000 ms, 2000 / 140 = 14 and 14 % 8 = 6, giving pulse 2 and lamp u = 176 +
        // 16 = 192; when not working, step is 0 and u = 176.
        int step = SoundRules.working(m_6262_().status())
                ? LAMP_PULSE[(int) ((Util.m_137550_() / LAMP_STEP_MILLIS) % LAMP_PULSE.length)] : 0;
        g.m_280163_(plate, f_97735_ + 394, f_97736_ + 5, 176 + step * 8, 0, 7, 7, 256, 256);

        // Hovering moves the redstone icon 13 rows down the plate, and redstoneMode picks its
        // 13-wide column.
        int lit = overRedstone(mouseX, mouseY) ? 13 : 0;
        g.m_280163_(plate, f_97735_ + 392, f_97736_ + 18, 176 + m_6262_().redstoneMode() * 13, 16 + lit, 12, 12, 256, 256);
        if (m_6262_().hasSides()) {
            // Open adds 1 and hover adds 2; for example, open and hovered gives 3, sampling u =
            // 176 + 39 = 215.
            int face = (panelOpen ? 1 : 0) + (overSides(mouseX, mouseY) ? 2 : 0);
            g.m_280163_(plate, f_97735_ + 392, f_97736_ + 36, 176 + face * 13, 106, 12, 12, 256, 256);

            if (panelOpen) panel(g, mouseX, mouseY);
        }
    }

    /// 配方幽灵：每秒轮换一种可用物品，已放物品的格不画。
    /// 配方已成时产物照常画，否则画成淡色。
    private void recipeGhosts(GuiGraphics g, SumeruRecipe recipe) {
        // turn counts whole seconds; with three choices at turn 7, 7 % 3 = 1 shows takes[1].
        long turn = Util.m_137550_() / GHOST_MILLIS;
        for (int i = 0; i < 37; i++) {
            Slot slot = m_6262_().f_38839_.get(i);
            if (!recipe.wants(i) || slot.m_6657_() || !slot.m_6659_()) continue;
            ItemStack[] takes = recipe.at(i).m_43908_();
            // An empty choice array would make the modulo below divide by zero, so those slots are
            // skipped.
            if (takes.length == 0) continue;
            pale(g, takes[(int) (turn % takes.length)], f_97735_ + slot.f_40220_, f_97736_ + slot.f_40221_);
        }
        int x = f_97735_ + 184;
        int y = f_97736_ + 36;
        // Identity comparison: the result is drawn normally only when recipe(level) returns the
        // very object that shown(level) gave.
        if (m_6262_().recipe(level()) == recipe) {
            g.m_280480_(recipe.result(), x, y);
            g.m_280370_(f_96547_, recipe.result(), x, y);
        } else pale(g, recipe.result(), x, y);
    }

    /// 画一件物品，再盖一层半透明白罩。
    private static void pale(GuiGraphics g, ItemStack stack, int x, int y) {
        g.m_280203_(stack, x, y);
        g.m_285944_(RenderType.m_285811_(), x, y, x + 16, y + 16, VEIL);
    }

    /// 有皮件时用格子样式，没有时画凹槽。
    private static void well(GuiGraphics graphics, int x, int y, int width, int height) {
        if (CultivationLook.kit()) CultivationLook.slot(graphics, x, y, width, height);
        else CultivationLook.sunk(graphics, x, y, width, height);
    }

    private void bar(GuiGraphics g, int x, int y, int width, int fillV, long held, long capacity) {
        // 先画槽，再从左一段段画填充。
        CultivationLook.bar(g, f_97735_ + x, f_97736_ + y, width, 12);
        // fill is a pixel width; a fill of 300 is drawn as pieces 140, 140 and 20 at offsets 0,
        // 140 and 280.
        int fill = MachineRules.barFill(held, capacity, width);
        for (int done = 0; done < fill; done += FILL_PIECE) {
            int piece = Math.min(FILL_PIECE, fill - done);
            g.m_280163_(plate, f_97735_ + x + done, f_97736_ + y, 0, fillV, piece, 12, 256, 256);
        }
    }

    private void panel(GuiGraphics g, int mouseX, int mouseY) {
        CultivationLook.card(g, f_97735_ + 23, f_97736_ + 58, 140, 43, () ->
                g.m_280260_(plate, f_97735_ + 23, f_97736_ + 58, 140, 43, 4, 12, 12, 176, 42));
        int under = keyUnder(mouseX, mouseY);
        for (int kind = 0; kind < 2; kind++) {
            if (!m_6262_().hasSides(kind)) continue;
            // The kind's header icon sits at row 23 + 41 = 64 inside the window.
            g.m_280163_(plate, f_97735_ + MachineScreen.KIND_X[kind] + PANEL_SHIFT_X, f_97736_ + 23 + PANEL_SHIFT_Y,
                    176 + kind * 13, 92, 12, 12, 256, 256);
            for (int face = 0; face < 6; face++) {
                int x = f_97735_ + keyX(kind, face);
                int y = f_97736_ + keyY(face);
                // The column is sideMode, plus 3 when hovered; mode 2 hovered gives column 5,
                // sampling u = 176 + 65 = 241.
                int column = m_6262_().sideMode(kind, face) + (under == MachineMenu.faceButton(kind, face) ? 3 : 0);
                g.m_280163_(plate, x, y, 176 + column * 13, 56 + kind * 13, 12, 12, 256, 256);
                MachineScreen.wash(g, x, y, FaceRules.fromMode(m_6262_().sideMode(kind, face)));
                // A 5×5 marker for each face index is sampled at u = 176 + face·6 and inset one
                // pixel into the key.
                g.m_280163_(plate, x + 1, y + 1, 176 + face * 6, 84, 5, 5, 256, 256);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Cleared on every label pass, so under() in m_88315_ only finds text drawn this frame.
        shortened.clear();
        Font look = CultivationLook.font(f_96547_);

        CultivationLook.title(guiGraphics, look, f_96539_, f_97728_, f_97729_, 381, 0xFFE6E6E6);
        guiGraphics.m_280614_(look, f_169604_, f_97730_, f_97731_, CultivationLook.muted(0xFFE6E6E6), false);

        SharpText.draw(guiGraphics, f_96547_, m_6262_().seLine(),
                () -> MachineMenu.shortly(m_6262_()::seLine), 11, 150, 390, 0xFFE6E6E6, true);
        shortened.draw(guiGraphics, look, m_6262_().statusLine(),
                () -> MachineMenu.shortly(m_6262_()::statusLine),
                8, 165, 396, CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow());
    }
}
