/*
 * Shows the client window for an immortal block: a status line, a progress bar and four tabs
 * (catalogue, bays, points, bond) that share seven row buttons, plus a gift button and a name box.
 * All content comes from a record tag the menu holds, which the per-tick update replaces when a
 * newer one arrives over the network. Every change of tab, scroll or record goes through
 * refresh(), which decides what each row button shows and whether it is active. Row presses become
 * numeric button ids sent to the server through the game mode, or as a network packet when the id
 * does not fit a byte; added names go out as a network packet too.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.ImmortalBlocks;
import com.teldavo.blacktech.content.ImmortalMenu;
import com.teldavo.blacktech.content.ImmortalNetwork;
import com.teldavo.blacktech.content.ImmortalRules;
import com.teldavo.blacktech.content.MachineMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The screen keeps no game state of its own beyond the chosen scroll offset; the tab lives in the
 * menu and the record in the menu's shown() tag, so closing and reopening starts from whatever the
 * menu holds.
 */
public class ImmortalScreen extends AbstractContainerScreen<ImmortalMenu> {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 250;

    /**
     * List rows start at LINE_Y + SLOT_WELL * 2 + 4, which is 58 pixels below the window top, and
     * each row is 14 pixels apart.
     */
    private static final int SLOT_WELL = 18;
    private static final int LINE_Y = 18;
    private static final int TAB_GAP = 2;
    private static final int BUTTON_HEIGHT = 12;

    /** Width of the gift button. */
    private static final int GIFT_WIDTH = 70;

    /** Where a catalogue row's price and needed level stand. */
    private static final int PRICE_X = 120;
    private static final int LEVEL_X = 168;

    /** Room for an addon's name in a catalogue row. */
    private static final int NAME_ROOM = 108;

    /** Width of the name box. */
    private static final int NAME_BOX_WIDTH = 120;

    /** Fill colour of the progress bar. */
    private static final int BAR_FILL = 0xFF3FA37A;

    /** Clipped lines, with their full text for hovering. */
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    /**
     * Filled on every layout pass and cleared first, so a resize does not leave stale buttons in
     * these lists.
     */
    private final List<LookButton> tabs = new ArrayList<>();
    private final List<LookButton> rows = new ArrayList<>();

    private LookButton gift;
    private LookButton add;
    private EditBox nameBox;
    /**
     * Index of the first entry shown in the current tab's list; it is reset on a tab change and
     * clamped every tick.
     */
    private int scroll;

    /** Plays the opening click only once. */
    private boolean clicked;

    private static final int BOND_SETTINGS = 3;

    /**
     * Fixes the window at WIDTH by HEIGHT and places the second label, drawn in the muted colour,
     * at 48,157.
     */
    public ImmortalScreen(ImmortalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = WIDTH;
        this.f_97727_ = HEIGHT;
        this.f_97730_ = 48;
        this.f_97731_ = 157;
    }

    private static String ns() {
        return "teldavo_black_tech";
    }

    /** A translation under this screen's key prefix. */
    private static Component words(String key, Object... args) {
        return Component.m_237110_("immortal." + ns() + "." + key, args);
    }

    // ==================== layout ====================

    @Override
    protected void m_7856_() {
        // Layout can run more than once for the same screen, so both lists are emptied before the
        // widgets are added again.
        super.m_7856_();
        tabs.clear();
        rows.clear();

        String[] tabWords = {"tab.catalog", "tab.bays", "tab.points", "tab.bond"};
        for (int i = 0; i < tabWords.length; i++) {
            int tab = i;
            // Tabs are 60 wide and placed every 62 pixels, leaving the 2-pixel TAB_GAP between
            // them; tab i starts at x 8 + 62 * i.
            tabs.add(m_142416_(new LookButton(f_97735_ + 8 + i * 62, f_97736_ + 40,
                    60, 14, words(tabWords[i]), button -> show(tab), null)));
        }

        for (int row = 0; row < 7; row++) {
            int action = row;
            // Seven row buttons sit at the right edge, x from 198 to 248 inside the window, with
            // row r at y 58 + 14 * r.
            rows.add(m_142416_(new LookButton(f_97735_ + WIDTH - 8 - 50,
                    f_97736_ + LINE_Y + SLOT_WELL * 2 + 4 + row * 14, 50, BUTTON_HEIGHT,
                    Component.m_237119_(), button -> pressRow(action), null)));
        }

        // Button id 13 is the gift; its tooltip shows the amount 1000000 as formatted by
        // MachineMenu.figure.
        gift = m_142416_(new LookButton(f_97735_ + WIDTH - 8 - GIFT_WIDTH, f_97736_ + 4,
                GIFT_WIDTH, BUTTON_HEIGHT, words("gift"), button -> press(13),
                words("gift_tip", MachineMenu.figure(1000000L))));

        // The name box shares the y of row 6 (58 + 84 = 142), which is free on the bond tab
        // because refresh() never shows row 6 there.
        int nameY = f_97736_ + LINE_Y + SLOT_WELL * 2 + 4 + 6 * 14;
        nameBox = m_142416_(new EditBox(f_96547_, f_97735_ + 8, nameY,
                NAME_BOX_WIDTH, BUTTON_HEIGHT, words("name_hint")));
        // Caps typed names at 16 characters.
        nameBox.m_94199_(16);
        add = m_142416_(new LookButton(f_97735_ + 8 + NAME_BOX_WIDTH + 4, nameY,
                50, BUTTON_HEIGHT, words("name_add"),
                button -> name(), null));

        // Runs after every widget exists; refresh() returns early while rows is empty.
        refresh();

        // The flag survives later layout passes, so the opening click plays once per screen
        // instance.
        if (!clicked) {
            clicked = true;
            click(1.0f);
        }
    }

    /** Plays a lower click when the screen closes. */
    @Override
    public void m_7861_() {
        super.m_7861_();
        click(0.8f);
    }

    /** Plays the window click, if that sound is registered. */
    private static void click(float pitch) {
        // With no sound registered, the screen simply stays silent rather than failing.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) {
            return;
        }
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6f));
    }

    /**
     * The tab is stored on the menu, and the scroll goes back to the top because offsets from one
     * list have no meaning in another.
     */
    private void show(int tab) {
        this.f_97732_.tab(tab);
        this.scroll = 0;
        click(1.1f);
        refresh();
    }

    private void press(int button) {
        // The game's button press carries one byte, so buy, jump and unname ids go through the mod's
        // channel. Otherwise the press is sent only when a game mode exists; the click sound plays either way.
        if ((byte) button != button) {
            ImmortalNetwork.CHANNEL.sendToServer(new ImmortalNetwork.Press(button));
        } else if (f_96541_ != null && f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        }
        click(1.2f);
    }

    private void name() {
        // Surrounding spaces are trimmed, and an empty or blank entry sends nothing and keeps the
        // box as it is.
        String typed = nameBox.m_94155_().trim();
        if (typed.isEmpty()) {
            return;
        }
        // The box is cleared only after the packet is queued, so one press sends the name once.
        ImmortalNetwork.CHANNEL.sendToServer(new ImmortalNetwork.Name(typed, true));
        nameBox.m_94144_("");
        click(1.2f);
    }

    // ==================== record ====================

    private CompoundTag word() {
        return this.f_97732_.shown();
    }

    /** Which addon families fit, one flag per entry of FITS. */
    private boolean[] fits() {
        // Each byte is one family flag, nonzero meaning it fits; a shorter array leaves the
        // remaining flags false, and extra bytes are ignored.
        byte[] packed = word().m_128463_("Fits");
        boolean[] out = new boolean[ImmortalRules.FITS.size()];
        for (int i = 0; i < out.length && i < packed.length; i++) {
            out[i] = packed[i] != 0;
        }
        return out;
    }

    /** The catalogue addons whose family fits, in catalogue order. */
    private List<ImmortalRules.Addon> fitting() {
        boolean[] fits = fits();
        List<ImmortalRules.Addon> out = new ArrayList<>();
        for (ImmortalRules.Addon addon : ImmortalRules.CATALOG) {
            // Indexes the flags by the family's fits position, so that position must lie within
            // ImmortalRules.FITS.
            if (fits[addon.family().fits]) {
                out.add(addon);
            }
        }
        return out;
    }

    private ListTag points() {
        return word().m_128437_("Points", Tag.TAG_COMPOUND);
    }

    private ListTag named() {
        return word().m_128437_("Named", Tag.TAG_STRING);
    }

    /**
     * The bays tab has no list, so it reports 0 and never scrolls.
     */
    private int listed() {
        return switch (this.f_97732_.tab()) {
            case 0 -> fitting().size();
            case 2 -> points().size();
            case 3 -> named().size();
            default -> 0;
        };
    }

    /** Name rows shown on the bond tab, below its three setting rows. */
    private int bondNamesShown() {
        // Six rows are used on the bond tab and three are settings, leaving rows 3 to 5 for names.
        return 6 - 3;
    }

    private void refresh() {
        // Called from layout before the widgets exist would touch null buttons, so it waits until
        // the rows are built.
        if (rows.isEmpty()) {
            return;
        }
        int tab = this.f_97732_.tab();
        for (int i = 0; i < tabs.size(); i++) {
            // The current tab's button is made inactive so it reads as selected, while the others
            // stay clickable.
            tabs.get(i).f_93623_ = i != tab;
        }

        boolean spend = word().m_128471_("MaySpend");
        // The gift button appears only when the record marks the viewer as both creative and
        // allowed to spend.
        gift.f_93624_ = word().m_128471_("Creative") && spend;
        nameBox.f_93624_ = tab == 3 && word().m_128471_("Owner");
        add.f_93624_ = nameBox.f_93624_;

        for (int i = 0; i < rows.size(); i++) {
            LookButton row = rows.get(i);
            // Each row starts hidden and becomes visible only when the current tab fills it, so
            // the bays tab and rows past a list's end stay hidden.
            row.f_93624_ = false;
            row.f_93623_ = spend;
            if (tab == 0) {
                List<ImmortalRules.Addon> list = fitting();
                int at = this.scroll + i;
                if (at >= list.size()) {
                    continue;
                }
                // A zero result means the addon can be bought, a one means it is already owned,
                // and other values select a refusal text; only zero makes the row active.
                int why = ImmortalRules.canBuy(record(), list.get(at), fits());
                row.f_93624_ = true;
                row.f_93623_ = spend && why == 0;
                row.m_93666_(words(why == 1 ? "owned" : "buy"));
            } else if (tab == 2) {
                ListTag list = points();
                int at = this.scroll + i;
                if (at >= list.size()) {
                    continue;
                }
                CompoundTag p = list.m_128728_(at);
                row.f_93624_ = true;
                // A point row is active only when spending is allowed, the point is not gone and
                // the record marks it usable with May.
                row.f_93623_ = spend && !p.m_128471_("Gone") && p.m_128471_("May");
                row.m_93666_(words(p.m_128471_("Gone") ? "gone" : "jump"));
            } else if (tab == 3) {
                // Three setting rows, then rows that remove a listed name.
                boolean owner = word().m_128471_("Owner");
                if (i == 0) {
                    row.f_93624_ = true;
                    row.f_93623_ = owner;
                    row.m_93666_(words("toggle"));
                } else if (i == 1) {
                    // The colour and face rows appear only when the aura or bay_hands addon has a
                    // rank above zero; they keep the spend-based activity set above.
                    row.f_93624_ = ImmortalBlocks.rank(word(), "aura") > 0;
                    row.m_93666_(words("next"));
                } else if (i == 2) {
                    row.f_93624_ = ImmortalBlocks.rank(word(), "bay_hands") > 0;
                    row.m_93666_(words("next"));
                } else if (i < 6) {
                    // Name rows subtract the three setting rows, so with scroll 1 row 4 shows name
                    // 2.
                    int at = this.scroll + i - 3;
                    row.f_93624_ = at < named().size();
                    row.f_93623_ = owner;
                    row.m_93666_(words("name_remove"));
                }
            }
        }
    }

    private ImmortalRules.Record record() {
        return ImmortalBlocks.record(word());
    }

    private void pressRow(int row) {
        int tab = this.f_97732_.tab();
        if (tab == 0) {
            // The button id carries the addon's index in the whole catalogue.
            List<ImmortalRules.Addon> list = fitting();
            int at = this.scroll + row;
            if (at < list.size()) {
                // For example, with scroll 2 row 1 is fitting entry 3; if that addon is catalogue
                // entry 9 the id sent is 1009.
                press(1000 + ImmortalRules.CATALOG.indexOf(list.get(at)));
            }
        } else if (tab == 2) {
            // Point ids are 2000 plus the list index, so scroll 4 row 0 sends 2004.
            press(2000 + this.scroll + row);
        } else if (tab == 3) {
            if (row == 0) {
                press(10);
            } else if (row == 1) {
                press(11);
            } else if (row == 2) {
                press(12);
            } else {
                // Name-removal ids follow the same offset used by refresh(): scroll 1 and row 5
                // send 3003.
                press(3000 + this.scroll + row - 3);
            }
        }
    }

    // ==================== frame ====================

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Takes a newly arrived record for this window.
        if (ImmortalNetwork.Seen.wordWindow == this.f_97732_.f_38840_ && ImmortalNetwork.Seen.word != null) {
            this.f_97732_.arrived(ImmortalNetwork.Seen.word);
            ImmortalNetwork.Seen.word = null;
        }
        // Keeps the scroll within a list that may have shrunk.
        int most = Math.max(0, listed() - (this.f_97732_.tab() == 3 ? bondNamesShown() : 7));
        this.scroll = Math.max(0, Math.min(this.scroll, most));
        refresh();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int most = Math.max(0, listed() - (this.f_97732_.tab() == 3 ? bondNamesShown() : 7));
        int was = this.scroll;
        // Each wheel notch moves one row whatever its size; a positive delta scrolls toward the
        // top. The event is always reported as handled.
        this.scroll = Math.max(0, Math.min(most, this.scroll - (int) Math.signum(delta)));
        if (this.scroll != was) {
            refresh();
        }
        return true;
    }

    /**
     * The name box gets the keyboard first; while it is focused the inventory
     * key does not close the screen.
     */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (nameBox != null && nameBox.f_93624_ && nameBox.m_93696_()) {
            // Typed characters and editing keys are consumed by the box first.
            if (nameBox.m_7933_(key, scan, modifiers)) {
                return true;
            }
            // A key the box ignores but which matches that key mapping is reported as handled
            // here, so the parent never acts on it.
            if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(key, scan)) {
                return true;
            }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);

        // Full text of a clipped line under the mouse.
        Component whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
        if (whole != null && this.f_97734_ == null) {
            graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
        }

        int row = rowUnder(mouseX, mouseY);
        // The addon tooltip follows the row area under the mouse on the catalogue tab, even when
        // that row's button is inactive.
        if (row >= 0 && this.f_97732_.tab() == 0) {
            List<ImmortalRules.Addon> list = fitting();
            if (this.scroll + row < list.size()) {
                graphics.m_280666_(this.f_96547_, addonLines(list.get(this.scroll + row)), mouseX, mouseY);
            }
        }
        // Hovering the 6-pixel progress bar shows the progress, the step size for the current
        // level and the next level number.
        if (m_6774_(8, 30, WIDTH - 16, 6, mouseX, mouseY)) {
            ImmortalRules.Record r = record();
            graphics.m_280557_(this.f_96547_, words("bar_tip",
                    MachineMenu.figure(r.progress), MachineMenu.figure(ImmortalRules.step(r.level)),
                    MachineMenu.figure(r.level + 1L)), mouseX, mouseY);
        }
    }

    private int rowUnder(double mouseX, double mouseY) {
        for (int i = 0; i < 7; i++) {
            // The hover area runs from x 8 across 188 pixels and covers the row's full 14-pixel
            // height.
            if (m_6774_(8, LINE_Y + SLOT_WELL * 2 + 4 + i * 14, 188, 14, mouseX, mouseY)) {
                return i;
            }
        }
        return -1;
    }

    private List<Component> addonLines(ImmortalRules.Addon addon) {
        List<Component> lines = new ArrayList<>();
        String family = addon.family().name;
        lines.add(addonName(addon));
        lines.add(words("does." + family, MachineMenu.figure(ImmortalRules.figure(family, addon.rank()))));
        lines.add(words("costs", MachineMenu.figure(ImmortalRules.price(addon)),
                MachineMenu.figure(ImmortalRules.levelNeeded(addon))));
        // Why it cannot be bought.
        int why = ImmortalRules.canBuy(record(), addon, fits());
        // Zero means buyable, so a refusal line is added only for nonzero reasons, looked up by
        // that reason in REFUSALS.
        if (why != 0) {
            lines.add(Component.m_237115_("message." + ns() + ".immortal.refused." + ImmortalRules.REFUSALS.get(why)));
        }
        return lines;
    }

    private static Component addonName(ImmortalRules.Addon addon) {
        Component family = words("family." + addon.family().name);
        // A roman numeral rank is added only for families with more than one rank; single-rank
        // addons show just the family name.
        return addon.family().ranks > 1
                ? words("addon", family, ImmortalRules.roman(addon.rank()))
                : family;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);

        for (Slot slot : this.f_97732_.f_38839_) {
            // Inactive slots get no well, so slots hidden by the menu leave no empty frame.
            if (!slot.m_6659_()) {
                continue;
            }
            int x = f_97735_ + slot.f_40220_ - 1;
            int y = f_97736_ + slot.f_40221_ - 1;
            // One style draws an 18-pixel well around the slot; the other draws a 16-pixel sunken
            // square exactly over the item area.
            if (CultivationLook.kit()) CultivationLook.slot(graphics, x, y, SLOT_WELL, SLOT_WELL);
            else CultivationLook.sunk(graphics, x + 1, y + 1, 16, 16);
        }

        // Progress toward the next level.
        int barX = f_97735_ + 8;
        int barY = f_97736_ + 30;
        int barWidth = WIDTH - 16;
        CultivationLook.bar(graphics, barX, barY, barWidth, 6);
        // The record returns the filled width in pixels for a bar of the given width, and nothing
        // is drawn when that is zero or less.
        int fill = record().towardNext(barWidth);
        if (fill > 0) {
            graphics.m_280509_(barX, barY, barX + fill, barY + 6, BAR_FILL);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Clipped lines are registered again each frame, so hover text always matches what is
        // drawn now.
        this.shortened.clear();
        net.minecraft.client.gui.Font look = CultivationLook.font(this.f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6);
        int quiet = CultivationLook.muted(0xFFE6E6E6);
        boolean shadow = CultivationLook.shadow();
        // The title gets 240 pixels, or 166 while the gift button is shown, so it never runs under
        // that button.
        int titleRoom = (WIDTH - 16) - (gift != null && gift.f_93624_ ? GIFT_WIDTH + 4 : 0);
        CultivationLook.title(graphics, look, this.f_96539_, this.f_97728_, this.f_97729_, titleRoom, 0xFFE6E6E6);
        graphics.m_280614_(look, this.f_169604_, this.f_97730_, this.f_97731_, quiet, false);

        // Owner, level and purse, on every tab.
        ImmortalRules.Record r = record();
        String owner = ImmortalBlocks.ownerName(word());
        Component line = words("line",
                owner.isEmpty() ? words("no_one") : Component.m_237113_(owner),
                MachineMenu.figure(r.level), MachineMenu.figure(r.purse));
        shortened.draw(graphics, look, line, null, 8, LINE_Y, WIDTH - 16, ink, shadow);

        // 186 pixels from x 8 end at 194, just short of the row buttons at x 198.
        int room = 186;
        switch (this.f_97732_.tab()) {
            case 0 -> catalog(graphics, look, ink, quiet, shadow);
            case 1 -> bays(graphics, look, ink, quiet, shadow);
            case 2 -> points(graphics, look, ink, quiet, shadow, room);
            default -> bond(graphics, look, ink, quiet, shadow, room);
        }
    }

    /** Text y of a list row. */
    private int rowY(int row) {
        // Text sits 2 pixels below its button's top, so row 0 text is at y 60.
        return LINE_Y + SLOT_WELL * 2 + 4 + row * 14 + 2;
    }

    private void catalog(GuiGraphics graphics, net.minecraft.client.gui.Font look,
                         int ink, int quiet, boolean shadow) {
        List<ImmortalRules.Addon> list = fitting();
        ImmortalRules.Record r = record();
        boolean[] fits = fits();
        for (int i = 0; i < 7 && this.scroll + i < list.size(); i++) {
            ImmortalRules.Addon addon = list.get(this.scroll + i);
            int why = ImmortalRules.canBuy(r, addon, fits);
            int colour = why == 0 ? ink : quiet;
            int y = rowY(i);
            // Column widths follow the anchors: the name gets 108, the price 44 and the needed
            // level 26 pixels.
            shortened.draw(graphics, look, addonName(addon), null, 8, y, PRICE_X - 12, colour, shadow);
            shortened.draw(graphics, look, words("price", MachineMenu.figure(ImmortalRules.price(addon))),
                    null, PRICE_X, y, LEVEL_X - PRICE_X - 4, colour, shadow);
            shortened.draw(graphics, look, words("level_needed", MachineMenu.figure(ImmortalRules.levelNeeded(addon))),
                    null, LEVEL_X, y, 26, colour, shadow);
        }
        if (list.isEmpty()) {
            shortened.draw(graphics, look, words("nothing_fits"), null, 8, rowY(0), WIDTH - 16, quiet, shadow);
        }
    }

    private void bays(GuiGraphics graphics, net.minecraft.client.gui.Font look,
                      int ink, int quiet, boolean shadow) {
        int labelWidth = 40;
        int countWidth = 198;
        // The three lines sit 22 pixels apart; the label is drawn at the line's y plus 4, and the
        // count note appears only when nothing was bought.
        bayLine(graphics, look, "bay_in", this.f_97732_.inSlots(), LINE_Y + SLOT_WELL * 2 + 6, labelWidth, countWidth, ink, quiet, shadow);
        bayLine(graphics, look, "bay_out", this.f_97732_.outSlots(), LINE_Y + SLOT_WELL * 2 + 28, labelWidth, countWidth, ink, quiet, shadow);
        bayLine(graphics, look, "satchel", this.f_97732_.satchelSlots(), LINE_Y + SLOT_WELL * 2 + 50, labelWidth, countWidth, ink, quiet, shadow);
    }

    private void bayLine(GuiGraphics graphics, net.minecraft.client.gui.Font look, String key,
                         int slots, int y, int labelWidth, int countWidth, int ink, int quiet, boolean shadow) {
        shortened.draw(graphics, look, words(key), null, 8, y + 4, labelWidth, ink, shadow);
        if (slots <= 0) {
            shortened.draw(graphics, look, words("none_bought"), null, 50, y + 4, countWidth, quiet, shadow);
        }
    }

    private void points(GuiGraphics graphics, net.minecraft.client.gui.Font look,
                        int ink, int quiet, boolean shadow, int room) {
        ListTag list = points();
        // A record that is not a point shows only this note and skips the list, even if entries
        // exist.
        if (!ImmortalRules.isPoint(record())) {
            shortened.draw(graphics, look, words("not_point"), null, 8, rowY(0), WIDTH - 16, quiet, shadow);
            return;
        }
        if (list.isEmpty()) {
            shortened.draw(graphics, look, words("no_points"), null, 8, rowY(0), WIDTH - 16, quiet, shadow);
        }
        for (int i = 0; i < 7 && this.scroll + i < list.size(); i++) {
            CompoundTag p = list.m_128728_(this.scroll + i);
            BlockPos at = BlockPos.m_122022_(p.m_128454_("Pos"));
            // Kind is clamped into JUMPS, so with four entries a stored 9 reads as the last and a
            // negative value as the first.
            Component kind = words("jump_kind." + ImmortalRules.JUMPS.get(
                    Math.max(0, Math.min(ImmortalRules.JUMPS.size() - 1, p.m_128451_("Kind")))));
            Component line = p.m_128471_("Gone")
                    ? words("point_gone", Component.m_237115_(p.m_128461_("Name")), p.m_128461_("World"))
                    : words("point", Component.m_237115_(p.m_128461_("Name")), p.m_128461_("World"),
                    at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_(),
                    kind, MachineMenu.figure(p.m_128454_("Cost")));
            // Gone points and points not marked May are drawn in the muted colour, matching their
            // inactive buttons.
            shortened.draw(graphics, look, line, null, 8, rowY(i), room, p.m_128471_("Gone") || !p.m_128471_("May") ? quiet : ink, shadow);
        }
    }

    private void bond(GuiGraphics graphics, net.minecraft.client.gui.Font look,
                      int ink, int quiet, boolean shadow, int room) {
        CompoundTag word = word();
        shortened.draw(graphics, look, words(word.m_128471_("Open") ? "open_yes" : "open_no"),
                null, 8, rowY(0), room, ink, shadow);
        if (ImmortalBlocks.rank(word, "aura") > 0) {
            net.minecraft.world.item.DyeColor dye = net.minecraft.world.item.DyeColor.m_41053_(
                    Math.floorMod(word.m_128451_("Colour"), 16));
            shortened.draw(graphics, look, words("colour",
                            Component.m_237115_("color.minecraft." + dye.m_41065_())),
                    null, 8, rowY(1), room, ink, shadow);
        }
        if (ImmortalBlocks.rank(word, "bay_hands") > 0) {
            // A missing or out-of-range face falls back to the none wording.
            int face = word.m_128441_("Face") ? word.m_128451_("Face") : -1;
            String side = face >= 0 && face < MachineMenu.FACE_WORDS.length
                    ? MachineMenu.FACE_WORDS[face] : "none";
            shortened.draw(graphics, look, words("face", words("face." + side)), null, 8, rowY(2), room, ink, shadow);
        }
        ListTag named = named();
        if (named.isEmpty()) {
            // When no names are listed, the line shows how many the fellowship rank allows.
            int allowed = ImmortalRules.namedAllowed(ImmortalBlocks.rank(word, "fellowship"));
            shortened.draw(graphics, look, words("named_none", MachineMenu.figure(allowed)), null, 8, rowY(3), room, quiet, shadow);
        }
        // Names start at row 3 and show at most three, offset by the same scroll used by the
        // removal buttons.
        for (int i = 0; i < bondNamesShown() && this.scroll + i < named.size(); i++) {
            shortened.draw(graphics, look, Component.m_237113_(named.m_128778_(this.scroll + i)),
                    null, 8, rowY(3 + i), room, ink, shadow);
        }
    }
}
