/*
 * Client settings window for a screen block: the window height and the set of edit rows and toggle
 * buttons both follow the screen's kind, which is fixed when the window opens. Buttons send
 * numbered presses through the menu's container id, and every tick the button labels and enabled
 * states are rewritten from the block entity's current state. Typed lines and the figure stay
 * local until the window closes. Then send compares them with the block entity and sends any
 * changes as sign-update packets, where the boolean tells the lines apart from the figure.
 * captions and captionWords are parallel lists filled during layout and read when the labels are
 * drawn.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.ScreenBlockEntity;
import com.teldavo.blacktech.content.ScreenMenu;
import com.teldavo.blacktech.content.ScreenRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * 屏幕的设置窗口：按屏幕种类排出输入行与各个切换键，关窗时把改过的字发回服务端。
 */
public class ScreenWindow extends AbstractContainerScreen<ScreenMenu> {

    /**
     * Namespace prefix used in every translation key built in this window.
     */
    private static final String NS = "teldavo_black_tech";

    /** 窗口的宽。高随这块屏幕的种类而定（见 {@link #height}）。 */
    public static final int WIDTH = 176;

    private static final int PAD = 8;
    /**
     * Vertical step between rows; height() and the layout in m_7856_ both advance by it, so both
     * must count the same rows in the same order.
     */
    private static final int ROW = 16;
    /** 输入框底条的高。 */
    private static final int FIELD = 12;
    private static final int BUTTON = 14;
    /** 加减小键的边长。 */
    private static final int STEP = 14;
    /**
     * Offset of the first row from the window top, leaving room for the title and for the link
     * line drawn at y 18.
     */
    private static final int FIRST_ROW = 30;
    private static final int SWITCH_WIDTH = 80;

    /**
     * One edit box per typed line, in index order; send maps box i to sign line i and ignores
     * anything past the fourth.
     */
    private final List<EditBox> lines = new ArrayList<>();
    /**
     * Numeric input; stays null for kinds without a figure, and every use checks for that.
     */
    private EditBox figure;
    /**
     * Toggle buttons that exist only for some kinds; words() skips whichever are null.
     */
    private LookButton readingButton, conditionButton, byButton, colourButton, secretButton, switchButton;

    /** 每行说明的纵坐标与文字；文字为 null 的是低/高标记行。 */
    private final List<Integer> captions = new ArrayList<>();
    private final List<Component> captionWords = new ArrayList<>();

    /** 屏幕的种类，打开窗口时定下，决定有哪些行。 */
    private final String kind;
    /**
     * Collects the labels drawn shortened in the current frame so the full text can be shown under
     * the mouse; cleared at the start of each label pass.
     */
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    /**
     * Guards send so that a second close sends nothing more.
     */
    private boolean sent;

    /**
     * Resolves the kind once from the block entity at the menu's position, falling back to
     * percent_screen when none is found, and sizes the window from that kind.
     */
    public ScreenWindow(ScreenMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        ScreenBlockEntity screen = screenOf(menu);
        this.kind = screen == null ? "percent_screen" : screen.kind();
        this.f_97726_ = WIDTH;
        this.f_97727_ = height(kind);
    }

    /** 按屏幕种类有哪些行算出窗口高度。 */
    private static int height(String kind) {
        int rows = ScreenRules.typedLines(kind);
        if (ScreenRules.hasButton(kind, 0)) rows++;
        if ("led_screen".equals(kind)) rows++;       // 条件与依据（并一行）
        if (ScreenRules.hasFigure(kind)) rows++;
        if ("bar_screen".equals(kind)) rows += 2;    // 低/高 一步加减
        if ("text_screen".equals(kind)) rows++;      // 字色钮
        if (ScreenRules.hasButton(kind, 9)) rows++;
        return FIRST_ROW + rows * ROW + BUTTON + PAD;
    }

    /**
     * Looks the block entity up client-side at the menu's position; returns null when there is no
     * level or the block there is not a screen, and every caller handles that null.
     */
    private static ScreenBlockEntity screenOf(ScreenMenu menu) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91073_.m_7702_(menu.pos()) instanceof ScreenBlockEntity screen
                ? screen : null;
    }

    private ScreenBlockEntity screen() {
        return screenOf(f_97732_);
    }

    @Override
    protected void m_7856_() {
        // Rebuilds every widget from top to bottom, advancing y by ROW; the caption lists are
        // cleared first so a repeated call does not duplicate labels.
        super.m_7856_();
        lines.clear();
        captions.clear();
        captionWords.clear();
        ScreenBlockEntity screen = screen();
        int y = f_97736_ + FIRST_ROW;
        // With WIDTH 176 the field column starts 58 px in and is 176 - 8 - 58 = 110 px wide,
        // ending PAD short of the right edge.
        int fieldX = f_97735_ + PAD + 50;
        int fieldWidth = f_97726_ - PAD - fieldX + f_97735_;
        for (int i = 0; i < ScreenRules.typedLines(kind); i++) {
            EditBox edit = field(fieldX, y, fieldWidth, 20);
            // Prefilled with the unfiltered stored line, or left empty when the block entity is
            // missing.
            edit.m_94144_(screen == null ? "" : screen.line(i, false));
            lines.add(edit);
            // text_screen rows are captioned as numbered lines and other kinds as numbered labels,
            // counting from 1.
            caption(y, Component.m_237110_("screen." + NS + ".window."
                    + ("text_screen".equals(kind) ? "line" : "label"), i + 1));
            y += ROW;
        }
        int wide = f_97726_ - PAD * 2;
        if (ScreenRules.hasButton(kind, 0)) {
            readingButton = m_142416_(new LookButton(f_97735_ + PAD, y, wide, BUTTON, Component.m_237119_(),
                    (b) -> press(0), Component.m_237115_("screen." + NS + ".window.reading.tip")));
            y += ROW;
        }
        if ("led_screen".equals(kind)) {
            // 条件与依据两个键并排一行。
            int half = (wide - 4) / 2;
            conditionButton = m_142416_(new LookButton(f_97735_ + PAD, y, half, BUTTON, Component.m_237119_(),
                    (b) -> press(1), Component.m_237115_("screen." + NS + ".window.condition.tip")));
            byButton = m_142416_(new LookButton(f_97735_ + PAD + half + 4, y, half, BUTTON, Component.m_237119_(),
                    (b) -> press(2), Component.m_237115_("screen." + NS + ".window.by.tip")));
            y += ROW;
        }
        if (ScreenRules.hasFigure(kind)) {
            figure = field(fieldX, y, fieldWidth, 20);
            // Shows 0 when the block entity is missing; otherwise the stored figure formatted by
            // ScreenRules.figure.
            figure.m_94144_(screen == null ? "0" : ScreenRules.figure(screen.figure()));
            caption(y, Component.m_237115_("screen." + NS + ".window.figure"));
            y += ROW;
        }
        if ("bar_screen".equals(kind)) {
            // Two rows of -/+ buttons sending presses 3/4, then 5/6; the null caption word marks
            // each row so that m_280003_ writes the low mark and then the high mark in this order.
            marks(y, 3, 4);
            captions.add(y);
            captionWords.add(null);
            y += ROW;
            marks(y, 5, 6);
            captions.add(y);
            captionWords.add(null);
            y += ROW;
        }
        if ("text_screen".equals(kind)) {
            colourButton = m_142416_(new LookButton(f_97735_ + PAD, y, wide, BUTTON, Component.m_237119_(),
                    (b) -> press(7), Component.m_237115_("screen." + NS + ".window.colour.tip")));
            y += ROW;
        }
        if (ScreenRules.hasButton(kind, 9)) {
            secretButton = m_142416_(new LookButton(f_97735_ + PAD, y, wide, BUTTON, Component.m_237119_(),
                    (b) -> press(9), Component.m_237115_("screen." + NS + ".window.secret.tip")));
            y += ROW;
        }
        // The switch and done buttons are placed up from the window's bottom, not from y, which is
        // why height() adds BUTTON and PAD after the rows.
        switchButton = m_142416_(new LookButton(f_97735_ + PAD, f_97736_ + f_97727_ - PAD - BUTTON,
                SWITCH_WIDTH, BUTTON, Component.m_237119_(), (b) -> press(8),
                Component.m_237115_("screen." + NS + ".window.switch.tip")));
        m_142416_(new LookButton(f_97735_ + f_97726_ - PAD - 60, f_97736_ + f_97727_ - PAD - BUTTON,
                60, BUTTON, Component.m_237115_("screen." + NS + ".window.done"), (b) -> m_7379_(), null));

        // Starts with the first line focused when the kind has any typed lines.
        if (!lines.isEmpty()) m_264313_(lines.get(0));
        words();
    }

    /**
     * Edit box inset 2 px into its cell and 10 px tall, with its own border off; the background
     * bar is drawn in m_7286_ instead.
     */
    private EditBox field(int x, int y, int width, int most) {
        EditBox box = new EditBox(f_96547_, x + 2, y + 2, width - 4, 10, Component.m_237119_());
        box.m_94199_(most);
        box.m_94182_(false);
        m_142416_(box);
        return box;
    }

    private void caption(int y, Component text) {
        captions.add(y);
        captionWords.add(text);
    }

    /**
     * Places a - and a + square at the right edge with a 2 px gap between them; both tooltips are
     * formatted with 10.
     */
    private void marks(int y, int down, int up) {
        int right = f_97735_ + f_97726_ - PAD;
        m_142416_(new LookButton(right - STEP * 2 - 2, y, STEP, STEP, Component.m_237113_("-"),
                (b) -> press(down), Component.m_237110_("screen." + NS + ".window.mark.down", 10)));
        m_142416_(new LookButton(right - STEP, y, STEP, STEP, Component.m_237113_("+"),
                (b) -> press(up), Component.m_237110_("screen." + NS + ".window.mark.up", 10)));
    }

    /**
     * Sends a numbered button press for this menu's container id. Numbers used here: 0 reading, 1
     * condition, 2 by, 3-6 marks, 7 colour, 8 switch, 9 secret.
     */
    private void press(int button) {
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
        }
    }

    /**
     * Refreshes button text and enabled flags from the block entity; it runs after layout and on
     * every tick, so the result of a press shows without reopening the window.
     */
    private void words() {
        ScreenBlockEntity screen = screen();
        if (screen == null) return;
        if (readingButton != null) {
            readingButton.m_93666_(Component.m_237110_("screen." + NS + ".window.reading",
                    ScreenWords.reading(screen.reading())));
            // Reading can only be cycled when more than one offer exists.
            readingButton.f_93623_ = screen.offers().size() > 1;
        }
        // Condition index 0 means no number is compared, so the by button and the figure field are
        // disabled.
        boolean figured = ScreenRules.condition(screen.condition()) != 0;
        if (conditionButton != null) {
            conditionButton.m_93666_(Component.m_237115_("screen." + NS + ".condition."
                    + ScreenRules.CONDITION_WORDS.get(ScreenRules.condition(screen.condition()))));
        }
        if (byButton != null) {
            byButton.m_93666_(Component.m_237115_("screen." + NS + ".by."
                    + ScreenRules.BY_WORDS.get(ScreenRules.by(screen.by()))));
            // 条件不需要数值时，依据键与数值框不可用。
            byButton.f_93623_ = figured;
        }
        if (figure != null) figure.m_94186_(figured);
        if (colourButton != null) {
            // 字色名走原版染料色的译名。
            colourButton.m_93666_(Component.m_237110_("screen." + NS + ".window.colour",
                    Component.m_237115_("color.minecraft." + screen.colour().m_41065_())));
        }
        if (secretButton != null) {
            secretButton.m_93666_(Component.m_237115_("screen." + NS + ".window.secret."
                    + (screen.secret() ? "on" : "off")));
        }
        if (switchButton != null) {
            switchButton.m_93666_(Component.m_237115_("screen." + NS + ".window.switch."
                    + (screen.on() ? "on" : "off")));
        }
    }

    @Override
    public void m_6574_(Minecraft mc, int width, int height) {
        // Keeps what the player has typed through a rebuild: the texts are saved before super,
        // because the rebuild refills the boxes from the block entity, and are written back by
        // index afterwards.
        List<String> typed = lines.stream().map(EditBox::m_94155_).toList();
        String figured = figure == null ? null : figure.m_94155_();
        super.m_6574_(mc, width, height);
        for (int i = 0; i < typed.size() && i < lines.size(); i++) {
            lines.get(i).m_94144_(typed.get(i));
        }
        if (figure != null && figured != null) figure.m_94144_(figured);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Each box is ticked on every tick.
        for (EditBox box : lines) box.m_94120_();
        if (figure != null) figure.m_94120_();
        words();            // 每刻按方块实体的当前状态刷新键上的字。
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape is passed straight on so it still closes the window while a box has focus.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) return super.m_7933_(keyCode, scanCode, modifiers);
        for (EditBox box : fields()) {
            if (box.m_94204_()) {
                // 输入框在收字时按键只给它，不让容器界面把按键当作关窗等快捷键。
                box.m_7933_(keyCode, scanCode, modifiers);
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Returns a new list each call: the typed-line boxes followed by the figure box when it
     * exists.
     */
    private List<EditBox> fields() {
        List<EditBox> out = new ArrayList<>(lines);
        if (figure != null) out.add(figure);
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then widgets, then the slot tooltip, and last the full text of any
        // shortened label under the mouse. shortened keeps window-relative positions, hence the
        // subtraction.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        Component whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
        if (whole != null) graphics.m_280557_(f_96547_, whole, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        for (EditBox box : fields()) {
            // 输入框不画边框，底条另画，四周各宽出 2 像素。
            CultivationLook.bar(graphics, box.m_252754_() - 2, box.m_252907_() - 2,
                    box.m_5711_() + 4, FIELD);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Shortened labels are registered again while drawing, so the previous frame's entries are
        // cleared first.
        shortened.clear();
        Font look = CultivationLook.font(f_96547_);
        CultivationLook.title(graphics, look, f_96539_, f_97728_, f_97729_, f_97726_ - PAD * 2, -1644826);

        ScreenBlockEntity screen = screen();
        // Without a block entity only the title is drawn.
        if (screen == null) return;

        fit(graphics, look, linkLine(screen), PAD, 18, f_97726_ - PAD * 2,
                CultivationLook.muted(-1644826));
        int bar = 0;
        for (int i = 0; i < captions.size(); i++) {
            // Caption positions are stored in screen space and shifted into window space here, 3
            // px down to line up with the field text.
            int y = captions.get(i) - f_97736_ + 3;
            Component words = captionWords.get(i);
            if (words == null) {
                // 两行加减键依次是低标记与高标记。
                words = bar++ == 0
                        ? Component.m_237110_("screen." + NS + ".window.low", screen.lowMark())
                        : Component.m_237110_("screen." + NS + ".window.high", screen.highMark());
                // Mark rows have no field, so their text may run 126 px; other captions get 48 px
                // so that they end at 56, before the field column at 58.
                fit(graphics, look, words, PAD, y, 126, CultivationLook.ink(-1644826));
            } else {
                fit(graphics, look, words, PAD, y, 48, CultivationLook.ink(-1644826));
            }
        }
    }

    /** 联动方块的名字、坐标与状态的一行；未联动则说未联动。 */
    private static Component linkLine(ScreenBlockEntity screen) {
        // An id that does not parse or is not registered is shown as the raw stored string.
        if (!screen.linked()) return Component.m_237115_("screen." + NS + ".window.unlinked");
        ResourceLocation id = ResourceLocation.m_135820_(screen.linkBlock());
        Block block = id == null || !ForgeRegistries.BLOCKS.containsKey(id) ? null : ForgeRegistries.BLOCKS.getValue(id);
        BlockPos at = screen.linkPos();
        Component name = block == null ? Component.m_237113_(screen.linkBlock()) : block.m_49954_();
        return Component.m_237110_("screen." + NS + ".window.linked", name,
                at.m_123341_(), at.m_123342_(), at.m_123343_(), ScreenWords.status(screen.status()));
    }

    private void fit(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int colour) {
        shortened.draw(graphics, font, text, null, x, y, width, colour, CultivationLook.shadow());
    }

    @Override
    public void m_7861_() {
        // Changes are sent before super runs, and the click sound plays only when it is present.
        send();
        super.m_7861_();
        if (BlackTechSounds.WINDOW_CLICK.isPresent()) {
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), 0.8F, 0.6F));
        }
    }

    /** 只在字或数值有改动时发包，且只发一次。 */
    private void send() {
        // Does nothing after a first send or when there is no connection to send on.
        if (sent || f_96541_ == null || f_96541_.m_91403_() == null) return;
        sent = true;
        BlockPos pos = f_97732_.pos();
        // Four slots always go out; rows the kind doesn't have stay empty, and each typed text is
        // passed through ScreenRules.line first.
        String[] typed = {"", "", "", ""};
        for (int i = 0; i < lines.size() && i < typed.length; i++) {
            typed[i] = ScreenRules.line(lines.get(i).m_94155_());
        }
        ScreenBlockEntity screen = screen();
        // A missing block entity counts as changed; otherwise the lines are compared with the
        // unfiltered stored lines, stopping at the first difference.
        boolean changed = screen == null;
        for (int i = 0; !changed && i < typed.length; i++) {
            changed = !typed[i].equals(screen.line(i, false));
        }
        if (changed) {
            f_96541_.m_91403_().m_104955_(new ServerboundSignUpdatePacket(
                    pos, true, typed[0], typed[1], typed[2], typed[3]));
        }
        // The figure is compared after parsing with ScreenRules.typedFigure, so typing 05 where 5
        // is stored sends nothing; when it differs, the raw text goes in the first slot with
        // false.
        if (figure != null && (screen == null || ScreenRules.typedFigure(figure.m_94155_()) != screen.figure())) {
            f_96541_.m_91403_().m_104955_(new ServerboundSignUpdatePacket(
                    pos, false, figure.m_94155_(), "", "", ""));
        }
    }
}
