/*
 * Shows a menu's stored liquids as a searchable list of six 18-pixel rows, with bucket icons,
 * names, right-aligned amounts, a scroll knob and a usage line. shown() builds the filtered list
 * from LiquidListing.of for the menu's f_38840_ and sorts it by amount, most first, then by
 * display name. It caches that list keyed on LiquidListing.version() and the query, so drawing,
 * scrolling and hovering in one frame share one list. scroll is the list index of the top row. It
 * is reset to zero whenever the search text changes and is clamped to maxScroll() on the wheel.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.DigitalRules;
import com.teldavo.blacktech.content.LiquidListing;
import com.teldavo.blacktech.content.LiquidStorageMenu;
import com.teldavo.blacktech.content.MachineMenu;

import java.util.ArrayList;
import java.util.Comparator;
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

/**
 * 液体仓屏：搜索框加可滚动的液体列表，每页六行，按储量从多到少排。
 */
public class LiquidStorageScreen extends AbstractContainerScreen<LiquidStorageMenu> {
    /**
     * Size of the frame drawn around each slot: 16 plus one pixel on each side, which is why the
     * slot loop in m_7286_ starts one pixel up and left of the slot position.
     */
    private static final int SLOT_WELL = 18;
    /**
     * Pixel width given to SharpText.fit for a row's amount, alongside both the full and the
     * shortened amount text.
     */
    private static final int COUNT_ROOM = 50;

    /**
     * Records each label drawn through it with its window-relative position, so m_88315_ can look
     * up the full text under the mouse.
     */
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    private EditBox search;
    private List<LiquidListing.Entry> shown = List.of();
    /**
     * Together with sortedFor this is the key of the cached shown list; the first shown() call
     * rebuilds unless LiquidListing.version() returns Long.MIN_VALUE.
     */
    private long sortedAt = Long.MIN_VALUE;
    private String sortedFor = "";
    private int scroll;
    /**
     * Makes the opening click play once per screen object, even when m_7856_ runs again.
     */
    private boolean clicked;

    public LiquidStorageScreen(LiquidStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 250;
        this.f_97731_ = 157;
    }

    private static String ns() {
        return "teldavo_black_tech";
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Carries the previous box's text over, so a query already typed survives when this method
        // builds a fresh box.
        String was = search == null ? "" : search.m_94155_();
        // Sits 2 pixels inside the 160 by 12 sunk frame that m_7286_ draws at (8, 18); the width
        // of 156 leaves 2 pixels on each side.
        search = new EditBox(this.f_96547_, f_97735_ + 8 + 2, f_97736_ + 18 + 2, 156, 10,
                Component.m_237115_("liquid_storage." + ns() + ".window.search"));
        search.m_94182_(false);
        search.m_94202_(0xFFE6E6E6);
        search.m_257771_(Component.m_237115_("liquid_storage." + ns() + ".window.search")
                .m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94144_(was);
        // Any edit returns to the top row, so an old offset cannot point past the end of a shorter
        // filtered list.
        search.m_94151_(text -> scroll = 0);
        m_142416_(search);
        if (!clicked) {
            clicked = true;
            click(1.0F);
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Drops the listing kept for this menu and plays the click at the lower pitch 0.8, against
        // 1.0 on opening.
        LiquidListing.forget(f_97732_.f_38840_);
        click(0.8F);
    }

    private static void click(float pitch) {
        // The sound is optional; when it is absent no click plays.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) {
            return;
        }
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
    }

    private List<LiquidListing.Entry> shown() {
        // Both the query and the names are lower-cased with Locale.ROOT, so matching ignores case,
        // and surrounding spaces in the query are ignored.
        String asked = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        // Reuses the cached list while neither the listing version nor the query has changed.
        if (LiquidListing.version() == sortedAt && asked.equals(sortedFor)) {
            return shown;
        }
        List<LiquidListing.Entry> out = new ArrayList<>();
        for (LiquidListing.Entry entry : LiquidListing.of(f_97732_.f_38840_)) {
            if (asked.isEmpty()) {
                out.add(entry);
                continue;
            }
            String name = entry.liquid().getDisplayName().getString().toLowerCase(Locale.ROOT);
            net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries
                    .FLUIDS.getKey(entry.liquid().getFluid());
            // An entry is kept when the query occurs in its display name or in its fluid registry
            // id; for example "lava" matches an id such as "minecraft:lava". A fluid with no
            // registry key can match only by name.
            if (!name.contains(asked) && (id == null || !id.toString().contains(asked))) {
                continue;
            }
            out.add(entry);
        }
        // For example, amounts 500, 2000 and 500 give the 2000 entry first, then the two 500
        // entries ordered by display name.
        out.sort(Comparator.<LiquidListing.Entry>comparingLong(LiquidListing.Entry::amount)
                .reversed().thenComparing(other -> other.liquid().getDisplayName().getString()));
        shown = out;
        scroll = Math.min(scroll, Math.max(0, out.size() - 6));
        sortedAt = LiquidListing.version();
        sortedFor = asked;
        return shown;
    }

    /**
     * Returns the empty ItemStack.f_41583_ when the fluid's m_6859_ gives null or Items.f_41852_,
     * which the draw loop treats as no icon.
     */
    private static net.minecraft.world.item.ItemStack bucket(LiquidListing.Entry entry) {
        net.minecraft.world.item.Item item = entry.liquid().getFluid().m_6859_();
        return item == null || item == net.minecraft.world.item.Items.f_41852_
                ? net.minecraft.world.item.ItemStack.f_41583_
                : new net.minecraft.world.item.ItemStack(item);
    }

    /**
     * With 10 entries the top index can reach 4, so rows 4 to 9 fill the six rows; six or fewer
     * entries give 0.
     */
    private int maxScroll() {
        return Math.max(0, shown().size() - 6);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // 滚轮只在列表区域内滚动列表
        if (m_6774_(8, 47, 160, 108, mouseX, mouseY)) {
            // Moves exactly one row per wheel event whatever the size of delta; a positive delta
            // lowers scroll, and the result stays within 0 to maxScroll().
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // 搜索框有焦点时按键先交给它；Esc 照常关闭窗口
        if (key != 256 && search != null && search.m_93696_()) {
            // The key goes to the box first; if the box does not use it, m_94204_ still claims it,
            // and only then does the parent handle it.
            return search.m_7933_(key, scan, modifiers) || search.m_94204_()
                    || super.m_7933_(key, scan, modifiers);
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private LiquidListing.Entry rowUnder(double mouseX, double mouseY) {
        List<LiquidListing.Entry> list = shown();
        // Rows are hit-tested across 150 pixels, so the scroll bar at x 162 never counts as a row;
        // the scan stops at the first row with no entry.
        for (int row = 0; row < 6; row++) {
            int at = scroll + row;
            if (at >= list.size()) {
                return null;
            }
            if (m_6774_(8, 47 + row * 18, 150, 18, mouseX, mouseY)) {
                return list.get(at);
            }
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        // 被截断的文字悬停时显示全文
        Component whole = shortened.under(mouseX - this.f_97735_, mouseY - this.f_97736_);
        // The full text of a cut-off label is shown only while f_97734_ is null.
        if (whole != null && this.f_97734_ == null) {
            graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
        }
        LiquidListing.Entry under = rowUnder(mouseX, mouseY);
        if (under != null) {
            List<Component> lines = new ArrayList<>();
            lines.add(under.liquid().getDisplayName());
            // The amount in the row tooltip is built inside MachineMenu.exactly.
            lines.add(MachineMenu.exactly(() -> Component.m_237110_("liquid_storage." + ns() + ".window.held",
                    MachineMenu.figure(under.amount()))));
            graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
        for (net.minecraft.world.inventory.Slot slot : f_97732_.f_38839_) {
            int x = this.f_97735_ + slot.f_40220_ - 1;
            int y = this.f_97736_ + slot.f_40221_ - 1;
            if (CultivationLook.kit()) {
                CultivationLook.slot(graphics, x, y, SLOT_WELL, SLOT_WELL);
            } else {
                CultivationLook.sunk(graphics, x + 1, y + 1, 16, 16);
            }
        }
        // 查询框
        CultivationLook.sunk(graphics, this.f_97735_ + 8, this.f_97736_ + 18, 160, 12);
        // 液体列表
        int listHeight = 108;
        CultivationLook.card(graphics, this.f_97735_ + 8, this.f_97736_ + 47, 150, listHeight);
        CultivationLook.bar(graphics, this.f_97735_ + 162, this.f_97736_ + 47, 6, listHeight);
        List<LiquidListing.Entry> list = shown();
        int max = maxScroll();
        if (max > 0) {
            // The knob height is the visible share of the track, at least 9 pixels: 18 entries
            // give 108 * 6 / 18 = 36. With scroll 6 and max 12 its offset is (108 - 36) * 6 / 12 =
            // 36.
            int knob = Math.max(9, listHeight * 6 / Math.max(6, list.size()));
            int at = (listHeight - knob) * Math.min(scroll, max) / max;
            CultivationLook.button(graphics, this.f_96547_, this.f_97735_ + 162, this.f_97736_ + 47 + at, 6, knob,
                    Component.m_237119_(), true, false);
        }
        // Icons are drawn one pixel inside each row's top-left corner; the names begin at x 28, to
        // the right of the icon.
        for (int row = 0; row < 6; row++) {
            int index = scroll + row;
            if (index >= list.size()) {
                break;
            }
            net.minecraft.world.item.ItemStack bucket = bucket(list.get(index));
            if (!bucket.m_41619_()) {
                // 没有桶的液体不画图标
                graphics.m_280480_(bucket, this.f_97735_ + 8 + 1, this.f_97736_ + 47 + row * 18 + 1);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared before any label is drawn, so hover regions hold only text from this pass.
        shortened.clear();
        Font look = CultivationLook.font(this.f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6);
        int quiet = CultivationLook.muted(0xFFE6E6E6);
        boolean shadow = CultivationLook.shadow();
        CultivationLook.title(graphics, look, this.f_96539_, this.f_97728_, this.f_97729_,
                this.f_97726_ - 2 * this.f_97728_, 0xFFE6E6E6);
        graphics.m_280614_(look, this.f_169604_, this.f_97730_,
                this.f_97731_, quiet, false);

        // 用量一行；过宽时截断，悬停显示全文
        Component used = Component.m_237110_("liquid_storage." + ns() + ".window.used",
                DigitalRules.bytes(f_97732_.figure(0)),
                DigitalRules.bytes(f_97732_.figure(1)),
                MachineMenu.figure(f_97732_.figure(2)),
                MachineMenu.figure(f_97732_.figure(3)),
                MachineMenu.figure(f_97732_.figure(4)));
        shortened.draw(graphics, look, used, null, 8, 35, this.f_97726_ - 16, ink, shadow);

        List<LiquidListing.Entry> list = shown();
        if (list.isEmpty()) {
            // Uses "empty" when the menu holds no liquid at all and "none" when entries exist but
            // the query filters them all out.
            String key = LiquidListing.of(f_97732_.f_38840_).isEmpty() ? "empty" : "none";
            shortened.draw(graphics, look, Component.m_237115_("liquid_storage." + ns() + ".window." + key),
                    null, 12, 52, 142, quiet, shadow);
            return;
        }
        int nameX = 28;
        int nameRoom = 76;
        for (int row = 0; row < 6; row++) {
            int index = scroll + row;
            if (index >= list.size()) {
                break;
            }
            LiquidListing.Entry entry = list.get(index);
            // The +5 places the text inside the 18-pixel row.
            int y = 47 + row * 18 + 5;
            shortened.draw(graphics, look, entry.liquid().getDisplayName(), null, nameX, y, nameRoom, ink, shadow);
            SharpText.Fitted figure = SharpText.fit(look,
                    Component.m_237110_("liquid_storage." + ns() + ".window.amount",
                            MachineMenu.figure(entry.amount())),
                    () -> Component.m_237110_("liquid_storage." + ns() + ".window.amount",
                            MachineMenu.shortly(() -> MachineMenu.figure(entry.amount()))), COUNT_ROOM);
            // Right-aligns the amount 4 pixels inside the right edge of the 150-wide card that
            // starts at x 8, so x is 154 minus the text width.
            int x = 8 + 150 - 4 - figure.width();
            graphics.m_280649_(look, figure.text(), x, y, ink, shadow);
        }
    }
}
