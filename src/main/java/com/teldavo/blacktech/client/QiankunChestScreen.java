/*
 * Draws the chest window as a view the server fills. The screen keeps its own scroll position and
 * search text, and each tick sends a QiankunNetwork.Ask whenever either differs from what was last
 * asked; otherwise, once the menu is not waiting, it adopts the menu's scroll. Mouse and wheel
 * handlers only move the local scroll, and the request always goes out from the tick or the sort
 * button. Until the menu's scroll equals the local one and waiting() is false, row slots ignore
 * clicks and are veiled. Background and label passes draw the slot wells, scroll thumb, fill bar
 * and a shortened info line whose full text shows on hover.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.FigureRules;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.QiankunChestMenu;
import com.teldavo.blacktech.content.QiankunNetwork;
import com.teldavo.blacktech.content.QiankunRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

// 乾坤箱界面:搜索框、排序钮、滚动条和容量条。

public class QiankunChestScreen extends
        AbstractContainerScreen<QiankunChestMenu> {
    private static final String NS = "teldavo_black_tech";
    /**
     * Height of one shown row; track() multiplies it by shownRows, so 6 rows give a track of 108.
     */
    private static final int SLOT_WELL = 18;
    private static final int THUMB = 0xFF8B9099;
    private static final int THUMB_LIT = 0xFFB4BAC4;
    private static final int VEIL = 0x80101214;
    private static final int FILL = 0xFF40D296;
    private static final int FULL = 0xFFE87830;
    // 排序方式存在客户端,下次开箱接着用。
    private static int order = 0;

    private EditBox search;
    private LookButton sortButton;
    /**
     * Local first row; it can run ahead of the menu's scroll() until the server answers an Ask.
     */
    private int scroll;
    /**
     * Scroll sent with the last Ask; tick compares against it to decide whether to ask again.
     */
    private int scrollAsked;
    /**
     * Set by a left press on the bar and cleared by any release; while set, tick does not pull the
     * server's scroll over the one being dragged.
     */
    private boolean dragging;
    /**
     * Per instance, so m_7856_, which runs again each time the window is rebuilt, clicks only on
     * the first call.
     */
    private boolean clicked;
    // 上次问服务器时用的搜索词。
    private String searchAsked = "";
    /**
     * Set by the search box responder; tick re-asks only if this is set and the typed() text
     * differs from searchAsked.
     */
    private boolean searchChanged;
    /**
     * Every registered item, with its lower-cased display name at the same index in names; both
     * stay null until the first non-empty search.
     */
    private List<Item> items;
    private List<String> names;
    // 被截短的文字;光标停在上头时显示全文。
    private final SharpText.Shortened shortened = new SharpText.Shortened();

    /**
     * Sizes the window from the menu's shown rows and puts the inventory label 11 above
     * QiankunChestMenu.inventoryY.
     */
    public QiankunChestScreen(QiankunChestMenu menu, Inventory inventory,
                              Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 212;
        this.f_97727_ = QiankunChestMenu.height(menu.shownRows());
        this.f_97730_ = 17;
        this.f_97731_ = QiankunChestMenu.inventoryY(menu.shownRows()) - 11;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // 重新摆窗时搜索词别跟着丢。
        String typed = search == null ? "" : search.m_94155_();
        search = new EditBox(this.f_96547_, this.f_97735_ + 10, this.f_97736_ + 19, 120,
                10, Component.m_237115_("screen." + NS + ".qiankun.search"));
        search.m_94199_(50);
        search.m_94182_(false);
        search.m_94144_(typed);
        search.m_257771_(Component.m_237115_("screen." + NS + ".qiankun.search"));
        // Only marks a change; the Ask for it is deferred to the next tick.
        search.m_94151_(text -> searchChanged = true);
        this.m_142416_(search);
        this.m_142416_(new LookButton(this.f_97735_ + 144,
                this.f_97736_ + QiankunChestMenu.modulesY(this.f_97732_.shownRows()),
                60, 12, Component.m_237115_("screen." + NS
                        + ".qiankun.modules"),
                b -> new QiankunNetwork.Turn(this.f_97732_.f_38840_, 1).send(),
                Component.m_237115_("screen." + NS
                        + ".qiankun.modules.tip")));
        // 点一下按当前方式排序,再换到下一种方式。
        sortButton = this.m_142416_(new LookButton(
                this.f_97735_ + 136, this.f_97736_ + 16, 68, 14, orderWords(),
                b -> {
                    // Sends the current order before advancing, so the label always names the
                    // order the next press will apply.
                    ask(order);
                    order = QiankunRules.nextOrder(order);
                    b.m_93666_(orderWords());
                },
                Component.m_237115_("screen." + NS + ".qiankun.sort.tip")));
        // 只在头一次打开时响。
        if (!clicked) {
            clicked = true;
            click(1.0F);
        }
    }

    /**
     * order must stay a valid index into ORDER_WORDS, or get throws.
     */
    private static Component orderWords() {
        return Component.m_237115_("screen." + NS + ".qiankun.sort."
                + QiankunRules.ORDER_WORDS.get(order));
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // 关窗的声音比开窗低一些。
        click(0.8F);
    }

    // 点窗的短促一响;声音没注册就不响。
    private static void click(float pitch) {
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(),
                        pitch, 0.6F));
    }

    // 向服务器要当前的视图。搜索词在本地按显示名匹配出物品编号一并发去;
    // 匹配超过 8000 种时只发搜索词。
    private void ask(int sort) {
        // Tick passes -1 and the sort button passes order.
        String typed = QiankunRules.typed(search == null ? "" : search.m_94155_());
        List<Integer> kinds = new ArrayList<>();
        boolean tooMany = false;
        if (!typed.isEmpty()) {
            readNames();
            // The loop ends as soon as the 8001st match is added; then tooMany is true and an
            // empty id list goes out with the text.
            for (int i = 0; i < items.size() && !tooMany; i++) {
                if (QiankunRules.words(names.get(i), typed)) {
                    kinds.add(Item.m_41393_(items.get(i)));
                    tooMany = kinds.size() > 8000;
                }
            }
        }
        new QiankunNetwork.Ask(this.f_97732_.f_38840_, this.f_97732_.ask(), scroll,
                sort, typed, tooMany, tooMany ? List.of() : kinds).send();
        // Records what was asked so tick won't repeat the same request.
        scrollAsked = scroll;
        searchAsked = typed;
        searchChanged = false;
    }

    private void readNames() {
        // Built once per screen and then reused; Locale.ROOT keeps the lower-casing independent of
        // the user's locale.
        if (items != null) return;
        items = new ArrayList<>();
        names = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            items.add(item);
            // Names come from a default stack of each item.
            names.add(new ItemStack(item).m_41786_().getString()
                    .toLowerCase(Locale.ROOT));
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (search != null) search.m_94120_();
        String typed = QiankunRules.typed(search == null ? "" : search.m_94155_());
        // Edits whose typed() text still equals searchAsked neither reset the scroll nor re-ask.
        boolean searchMoved = searchChanged && !typed.equals(searchAsked);
        // A new search starts again at row 0.
        if (searchMoved) scroll = 0;
        boolean asked = scroll != scrollAsked || searchMoved;
        // 搜索词或滚动位置变了就重新问;否则跟着服务器的滚动位置走。
        if (asked) ask(-1);
        else if (!this.f_97732_.waiting() && !this.dragging) {
            scroll = this.f_97732_.scroll();
            scrollAsked = scroll;
        }
    }

    /**
     * Height of both the rows area and the scroll track, shared by hit tests, the veil and the
     * thumb math.
     */
    private int track() {
        return this.f_97732_.shownRows() * SLOT_WELL;
    }

    /**
     * The bar is 12 wide at x 192, beside the 180-wide rows area at x 8; both start at y 34.
     */
    private boolean overBar(double mouseX, double mouseY) {
        return m_6774_(192, 34, 12, track(), mouseX, mouseY);
    }

    private boolean overRows(double mouseX, double mouseY) {
        return m_6774_(8, 34, 180, track(), mouseX, mouseY);
    }

    private boolean overFill(double mouseX, double mouseY) {
        return m_6774_(8, QiankunChestMenu.fillY(this.f_97732_.shownRows()), 180,
                12, mouseX, mouseY);
    }

    /**
     * A slot counts as a row slot when f_40219_ is below shownRows times 10; for example, 6 rows
     * cover indices 0 to 59.
     */
    private boolean row(Slot slot) {
        return slot != null && slot.f_40219_ < this.f_97732_.shownRows() * 10;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left press on the bar starts a drag and jumps to the row under the pointer, measured
        // from the track top; the Ask follows on the next tick.
        if (button == 0 && overBar(mouseX, mouseY)) {
            dragging = true;
            scroll = QiankunRules.scrollAt((int) mouseY - this.f_97736_ - 34,
                    track(), this.f_97732_.viewSize(), this.f_97732_.shownRows());
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
                           double dragX, double dragY) {
        if (dragging) {
            // Keeps mapping the pointer to a row even after it leaves the bar.
            scroll = QiankunRules.scrollAt((int) mouseY - this.f_97736_ - 34,
                    track(), this.f_97732_.viewSize(), this.f_97732_.shownRows());
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any release ends the drag, so tick can follow the server's scroll again.
        dragging = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta != 0 && (overRows(mouseX, mouseY) || overBar(mouseX, mouseY))) {
            // Each wheel event moves exactly one row whatever the size of delta: up for positive,
            // down for negative, bounded by QiankunRules.scrolled.
            scroll = QiankunRules.scrolled(scroll + (delta > 0 ? -1 : 1),
                    this.f_97732_.viewSize(), this.f_97732_.shownRows());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) {
        // 服务器还没回话或滚动位置没对上时,行里的格子不接点击。
        if (row(slot) && (this.f_97732_.waiting()
                || scroll != this.f_97732_.scroll())) return;
        // Slots with an index at or past the row count pass through even while waiting.
        super.m_6597_(slot, slotId, button, type);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While search.m_94204_() holds, every key except 256 is consumed by the box and never
        // reaches the parent; 256 always goes on to the parent.
        if (key != 256 && search != null && search.m_94204_()) {
            search.m_7933_(key, scan, modifiers);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partial);
        // 行还没对上服务器时蒙一层,也不显示物品提示。
        if (this.f_97732_.waiting() || scroll != this.f_97732_.scroll()) {
            graphics.m_280168_().m_85836_();
            // Pushes the pose, lifts it by 250 on the third axis so the veil lies over what super
            // drew, then pops it.
            graphics.m_280168_().m_252880_(0, 0, 250);
            graphics.m_280509_(this.f_97735_ + 8, this.f_97736_ + 34,
                    this.f_97735_ + 8 + 180, this.f_97736_ + 34 + track(), VEIL);
            graphics.m_280168_().m_85849_();
        } else {
            this.m_280072_(graphics, mouseX, mouseY);
        }
        if (overFill(mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237110_("screen." + NS
                    + ".qiankun.used", FigureRules.grouped(this.f_97732_.used()),
                    FigureRules.grouped(this.f_97732_.slots())));
            lines.add(Component.m_237110_("screen." + NS
                    + ".qiankun.shape", this.f_97732_.shape(),
                    FigureRules.grouped(this.f_97732_.blocks()))
                    .m_130940_(ChatFormatting.GRAY));
            graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
        }
        // 光标停在被截短的文字上时,显示全文(见 SharpText)。
        Component whole = shortened.under(mouseX - this.f_97735_,
                mouseY - this.f_97736_);
        // Skipped when f_97734_ is set or the fill tooltip already shows, so two tooltips never
        // stack.
        if (whole != null && this.f_97734_ == null && !overFill(mouseX, mouseY)) {
            graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partial, int mouseX,
                           int mouseY) {
        // Frame first, then the search bar, a well one pixel up and left of each active slot, the
        // scrollbar and the fill bar; kit chooses CultivationLook slot art over plain bars.
        CultivationLook.window(graphics, this.f_97735_, this.f_97736_,
                this.f_97726_, this.f_97727_);
        boolean kit = CultivationLook.kit();
        CultivationLook.bar(graphics, this.f_97735_ + 8, this.f_97736_ + 17,
                124, 12);
        for (Slot slot : this.f_97732_.f_38839_) {
            if (!slot.m_6659_()) continue;
            int x = this.f_97735_ + slot.f_40220_ - 1;
            int y = this.f_97736_ + slot.f_40221_ - 1;
            well(graphics, kit, x, y);
        }
        bar(graphics, kit, mouseX, mouseY);
        fill(graphics, kit);
    }

    private static void well(GuiGraphics graphics, boolean kit, int x, int y) {
        if (kit) CultivationLook.slot(graphics, x, y, 18, 18);
        else CultivationLook.bar(graphics, x, y, 18, 18);
    }

    private void bar(GuiGraphics graphics, boolean kit, int mouseX, int mouseY) {
        int x = this.f_97735_ + 192;
        int y = this.f_97736_ + 34;
        int track = track();
        CultivationLook.sunk(graphics, x, y, 12, track);
        int size = this.f_97732_.viewSize();
        int rows = this.f_97732_.shownRows();
        // Thumb size and offset are computed from the local scroll, so the thumb moves at once,
        // before the server answers.
        int height = QiankunRules.thumbHeight(track, size, rows);
        int top = y + QiankunRules.thumbTop(scroll, track, size, rows);
        boolean lit = dragging || overBar(mouseX, mouseY);
        // 内容不够滚动时,滑块不点亮。
        boolean scrolls = QiankunRules.mostScroll(size, rows) > 0;
        // When kit is off or CultivationLook.button returns false, a flat rectangle inset by one
        // pixel is drawn instead.
        if (!kit || !CultivationLook.button(graphics, this.f_96547_, x, top, 12,
                height, Component.m_237119_(), scrolls, lit)) {
            graphics.m_280509_(x + 1, top + 1, x + 12 - 1,
                    top + height - 1, lit && scrolls ? THUMB_LIT : THUMB);
        }
    }

    private void fill(GuiGraphics graphics, boolean kit) {
        int x = this.f_97735_ + 8;
        int y = this.f_97736_ + QiankunChestMenu.fillY(this.f_97732_.shownRows());
        int width = 180;
        if (kit) CultivationLook.slot(graphics, x - 1, y - 1, width + 2, 14);
        else CultivationLook.bar(graphics, x - 1, y - 1, width + 2, 14);
        // 已用格数占容量的比例;装满时换色。
        int filled = MachineRules.barFill(this.f_97732_.used(), this.f_97732_.slots(),
                width);
        // Nothing is drawn for a zero width; the colour switches to FULL once used reaches or
        // passes slots.
        if (filled > 0) graphics.m_280509_(x, y, x + filled, y + 12,
                this.f_97732_.used() >= this.f_97732_.slots() ? FULL : FILL);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clears last frame's shortened areas before this pass records them again, so the hover
        // check in m_88315_, which runs after this, sees only text drawn this frame.
        shortened.clear();
        Font look = CultivationLook.font(this.f_96547_);
        CultivationLook.title(graphics, look, this.f_96539_, this.f_97728_,
                this.f_97729_, this.f_97726_ - 16, -1644826);
        graphics.m_280614_(look, this.f_169604_, this.f_97730_, this.f_97731_,
                CultivationLook.muted(-1644826), false);
        // 搜索时显示命中数;有联箱时分开显示本箱和联箱的格数。
        Component info = this.f_97732_.searching()
                ? Component.m_237110_("screen." + NS
                + ".qiankun.found", FigureRules.grouped(this.f_97732_.viewSize()),
                FigureRules.grouped(this.f_97732_.slots()))
                : this.f_97732_.linkedChests() > 0
                ? Component.m_237110_("screen." + NS
                + ".qiankun.info_linked", this.f_97732_.shape(),
                FigureRules.grouped(this.f_97732_.own()),
                FigureRules.grouped(this.f_97732_.blocks()),
                FigureRules.grouped(this.f_97732_.slots() - this.f_97732_.own()),
                FigureRules.grouped(this.f_97732_.linkedChests()))
                : Component.m_237110_("screen." + NS
                + ".qiankun.info", this.f_97732_.shape(),
                FigureRules.grouped(this.f_97732_.slots()),
                FigureRules.grouped(this.f_97732_.blocks()));
        // The info line is cut to 132 wide and recorded in shortened; its coordinates are
        // window-relative, matching the offsets m_88315_ subtracts.
        shortened.draw(graphics, look, info, null, 8,
                QiankunChestMenu.infoY(this.f_97732_.shownRows()), 132,
                CultivationLook.muted(-1644826),
                CultivationLook.shadow());
        // Figures here use FigureRules.fit with 5, not grouped as the tooltip and info line do.
        Component figures = Component.m_237110_("screen." + NS
                + ".qiankun.fill", FigureRules.fit(this.f_97732_.used(), 5),
                FigureRules.fit(this.f_97732_.slots(), 5));
        SharpText.draw(graphics, this.f_96547_, figures, null, 11,
                QiankunChestMenu.fillY(this.f_97732_.shownRows()) + 2, 174,
                -1644826, true);
    }
}
