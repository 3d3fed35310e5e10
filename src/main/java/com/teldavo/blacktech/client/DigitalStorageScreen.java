/*
 * Shows a storage menu's contents as a searchable list of six rows with slot wells, a summary of
 * five figures and hover tooltips. shown() builds the filtered, sorted list from StoreListing and
 * caches it by listing version and query. Scrolling, row hit-testing, background and labels all
 * read that same list, and scroll is kept within 0 to maxScroll(). Rows sit at window offset (8,
 * 47), each SLOT_WELL high, so the background and label passes must share these offsets for items,
 * names and counts to line up. All drawing goes through CultivationLook, so the window follows the
 * other mod's look when it answers.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.DigitalRules;
import com.teldavo.blacktech.content.DigitalStorageMenu;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.StoreListing;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The digital storage window: a search box, a summary line of the storage's figures and a
 * six-row scrolling listing of everything stored, largest count first.
 */
public class DigitalStorageScreen extends AbstractContainerScreen<DigitalStorageMenu> {
    private static final int SLOT_WELL = 18;

    /** Room for the title before it shortens. */
    private static final int TITLE_ROOM = 140;

    private static final int COUNT_ROOM = 50;

    private static String ns() {
        return "teldavo_black_tech";
    }

    /** Text drawn shortened this frame, so it can be shown whole on hover. */
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    private EditBox search;

    /** The listing as the search sees it, sorted once when the file or the search changes. */
    private List<StoreListing.Entry> shown = List.of();
    private long sortedAt = Long.MIN_VALUE;
    private String sortedFor = "";
    private int scroll;
    private boolean clicked;

    public DigitalStorageScreen(DigitalStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // f_97731_ is set 93 above the bottom edge: 250 - 93 = 157.
        f_97726_ = 176;
        f_97727_ = 250;
        f_97731_ = f_97727_ - 93;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The old box's text is read before the box is replaced, so a repeated init keeps the
        // query.
        var query = search == null ? "" : search.m_94155_();
        // The box sits 2 pixels inside the 116-wide well that m_7286_ draws at (8, 18), and is six
        // wells plus 4, so 112, wide.
        search = new EditBox(f_96547_, f_97735_ + 8 + 2, f_97736_ + 18 + 2, SLOT_WELL * 6 + 4, 10,
                Component.m_237115_("digital_storage." + ns() + ".window.search"));
        search.m_94182_(false);
        search.m_94202_(CultivationLook.LIGHT);
        search.m_257771_(Component.m_237115_("digital_storage." + ns() + ".window.search")
                .m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94144_(query);
        // Any change of the query returns to the top row, so a shorter result never leaves scroll
        // past its end.
        search.m_94151_(text -> scroll = 0);
        m_142416_(search);
        // clicked makes the opening sound play on the first init only, not on later ones.
        if (!clicked) {
            clicked = true;
            click(1.0f);
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Drops what StoreListing holds for this menu's f_38840_ when the window closes, then
        // plays a lower-pitched click.
        StoreListing.forget(f_97732_.f_38840_);
        click(0.8f);
    }

    private static void click(float pitch) {
        // With no sound registered, there is no click.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6f));
    }

    /** The file as the search currently sees it, re-sorted only when the file or the search moves. */
    private List<StoreListing.Entry> shown() {
        // Trimmed and lower-cased, so " Coal " and "coal" share one cache entry and match
        // regardless of case.
        var query = search == null ? "" : search.m_94155_().trim().toLowerCase(Locale.ROOT);
        // sortedAt starts at Long.MIN_VALUE, so the first call builds the list whenever version()
        // differs from it.
        if (StoreListing.version() == sortedAt && query.equals(sortedFor)) return shown;
        var out = new ArrayList<StoreListing.Entry>();
        for (var entry : StoreListing.of(f_97732_.f_38840_)) {
            if (query.isEmpty()) {
                out.add(entry);
            } else {
                var name = entry.stack().m_41786_().getString().toLowerCase(Locale.ROOT);
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(entry.stack().m_41720_());
                // A query matches the display name or the registry id, so "minecraft:" lists every
                // item in that namespace; an item with no id matches by name only.
                if (name.contains(query) || (id != null && id.toString().contains(query)))
                    out.add(entry);
            }
        }
        // Largest count first, ties by display name: counts 5, 64 and 64 put the two 64s first in
        // name order, then the 5.
        out.sort(Comparator.comparingLong(StoreListing.Entry::count).reversed()
                .thenComparing(entry -> entry.stack().m_41786_().getString()));
        shown = out;
        scroll = Math.min(scroll, Math.max(0, out.size() - 6));
        sortedAt = StoreListing.version();
        sortedFor = query;
        return shown;
    }

    private int maxScroll() {
        // Six rows are visible: 10 entries allow scroll 0 to 4, and 6 or fewer allow none.
        return Math.max(0, shown().size() - 6);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Over the listing and its scroll bar, scroll by whole rows.
        if (m_6774_(8, 47, 160, 108, mouseX, mouseY)) {
            // One row per wheel event whatever its size; a positive delta moves up, and the result
            // is clamped to 0 to maxScroll(). The hit area, 160 by 108 at (8, 47), spans the
            // 150-wide card and the bar at 162.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // When the box is focused, keys other than 256 go to it first; super sees them only when
        // both box checks answer false.
        if (keyCode != 256 && search != null && search.m_93696_())
            return search.m_7933_(keyCode, scanCode, modifiers)
                    || search.m_94204_() || super.m_7933_(keyCode, scanCode, modifiers);
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** The listed stack under the cursor, if there is one. */
    private StoreListing.Entry rowUnder(double mouseX, double mouseY) {
        var listed = shown();
        for (int i = 0; i < 6; i++) {
            int stackIndex = scroll + i;
            // Rows past the end of the list are empty, so the search stops at the first one.
            if (stackIndex >= listed.size()) return null;
            // Hit rows are 150 wide, the card's width, so the scroll bar never counts as a row.
            if (m_6774_(8, 47 + i * SLOT_WELL, 150, SLOT_WELL, mouseX, mouseY))
                return listed.get(stackIndex);
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
        // shortened records positions relative to the window, so the cursor is shifted by the
        // window origin; the full text shows only when no slot is hovered.
        final var overflow = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
        if (overflow != null && f_97734_ == null) g.m_280557_(f_96547_, overflow, mouseX, mouseY);
        // A listed stack's tooltip, with the exact amount held added.
        final var hovered = rowUnder(mouseX, mouseY);
        if (hovered != null) {
            // A copy of the stack's usual tooltip lines, with the exact held count appended.
            var line = new ArrayList<>(m_280553_(hovered.stack()));
            line.add(MachineMenu.exactly(() -> Component.m_237110_(
                    "digital_storage." + ns() + ".window.held",
                    MachineMenu.figure(hovered.count()))));
            g.m_280666_(f_96547_, line, mouseX, mouseY);
        }
        // The first slot, while empty, explains itself as a filter.
        if (f_97734_ == f_97732_.f_38839_.get(0) && !f_97734_.m_6657_()) {
            g.m_280557_(f_96547_, Component.m_237115_(
                    "digital_storage." + ns() + ".window.filter"), mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(g, f_97735_, f_97736_, f_97726_, f_97727_);
        for (Slot slot : f_97732_.f_38839_) {
            int sx = f_97735_ + slot.f_40220_ - 1;
            int sy = f_97736_ + slot.f_40221_ - 1;
            // With the look, an 18-pixel well one pixel outside the slot; without it, a 16-pixel
            // dark box on the slot itself, whose frame reaches 2 pixels past it.
            if (CultivationLook.kit()) CultivationLook.slot(g, sx, sy, SLOT_WELL, SLOT_WELL);
            else CultivationLook.sunk(g, sx + 1, sy + 1, SLOT_WELL - 2, SLOT_WELL - 2);
        }
        // The search box's well.
        CultivationLook.sunk(g, f_97735_ + 8, f_97736_ + 18, 8 + SLOT_WELL * 6, 12);
        // The listing's card and its scroll bar.
        int fileH = 6 * SLOT_WELL;
        CultivationLook.card(g, f_97735_ + 8, f_97736_ + 47, 150, fileH);
        CultivationLook.bar(g, f_97735_ + 162, f_97736_ + 47, 6, fileH);
        var listing = shown();
        int max = maxScroll();
        // max > 0 keeps the division below defined and hides the thumb when all rows fit.
        if (max > 0) {
            // Thumb height is 108 times the share of rows visible, with a floor of 9: 24 entries
            // give 27, while 100 entries give 6 and so 9.
            int bar = Math.max(9, fileH * 6 / Math.max(6, listing.size()));
            // Math.min holds the thumb inside the bar if scroll is past a shrunken maximum; 24
            // entries at scroll 9 give (108 - 27) * 9 / 18 = 40.
            int offset = (fileH - bar) * Math.min(scroll, max) / max;
            CultivationLook.button(g, f_96547_, f_97735_ + 162, f_97736_ + 47 + offset,
                    6, bar, Component.m_237119_(), true, false);
        }
        for (int i = 0; i < 6; i++) {
            int stackIndex = scroll + i;
            if (stackIndex >= listing.size()) break;
            // Items sit one pixel inside their row, matching the rows rowUnder tests.
            g.m_280480_(listing.get(stackIndex).stack(),
                    f_97735_ + 8 + 1, f_97736_ + 47 + i * SLOT_WELL + 1);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Cleared each frame, so hover text reflects only what this frame shortened.
        shortened.clear();
        final Font face = CultivationLook.font(f_96547_);
        final int ink = CultivationLook.ink(CultivationLook.LIGHT);
        final int quiet = CultivationLook.muted(CultivationLook.LIGHT);
        boolean shadow = CultivationLook.shadow();
        CultivationLook.title(g, face, f_96539_, f_97728_, f_97729_, TITLE_ROOM, CultivationLook.LIGHT);
        g.m_280614_(face, f_169604_, f_97730_, f_97731_, quiet, false);
        // Figures 0 and 1 are shown as byte sizes, and 2 to 4 as plain figures.
        final var summary = Component.m_237110_("digital_storage." + ns() + ".window.used",
                DigitalRules.bytes(f_97732_.figure(0)),
                DigitalRules.bytes(f_97732_.figure(1)),
                MachineMenu.figure(f_97732_.figure(2)),
                MachineMenu.figure(f_97732_.figure(3)),
                MachineMenu.figure(f_97732_.figure(4)));
        shortened.draw(g, face, summary, null, 8, 35, f_97726_ - 16, ink, shadow);
        final var listing = shown();
        if (listing.isEmpty()) {
            // "none": the search hides what is stored; "empty": nothing is stored at all.
            final var why = StoreListing.of(f_97732_.f_38840_).isEmpty() ? "empty" : "none";
            shortened.draw(g, face, Component.m_237115_("digital_storage." + ns() + ".window." + why),
                    null, 12, 52, 142, quiet, shadow);
            return;
        }
        // Counts are right-aligned at 154 and names start past the item at 28, so names get what
        // is left: 154 - 50 - 28 = 76 pixels.
        int countRight = 154;
        int nameX = 8 + SLOT_WELL + 2;
        int nameRoom = countRight - COUNT_ROOM - nameX;
        for (int i = 0; i < 6; i++) {
            int stackIndex = scroll + i;
            if (stackIndex >= listing.size()) break;
            final var entry = listing.get(stackIndex);
            // Text 8 high is centred in the 18-pixel row: 47 + i * 18 + 5.
            int rowY = 47 + i * SLOT_WELL + (SLOT_WELL - 8) / 2;
            shortened.draw(g, face, entry.stack().m_41786_(), null, nameX, rowY, nameRoom, ink, shadow);
            final var figure = Component.m_237113_(MachineMenu.figure(entry.count()));
            // SharpText.fit gets the full figure, a shorter form built only when asked, and
            // COUNT_ROOM; the chosen text's width then right-aligns it at countRight.
            final var drawn = SharpText.fit(face, figure,
                    () -> Component.m_237113_(MachineMenu.shortly(() -> MachineMenu.figure(entry.count()))),
                    COUNT_ROOM);
            g.m_280649_(face, drawn.text(), countRight - drawn.width(), rowY, ink, shadow);
        }
    }
}
