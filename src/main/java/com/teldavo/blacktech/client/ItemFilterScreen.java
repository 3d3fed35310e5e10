/*
 * Shows an item filter's settings as three toggle buttons, plus a pair of tag-cycling buttons and
 * the chosen tag's name when the menu is advanced. Every button only sends a numeric id from 0 to
 * 4 to the menu and plays a click. The labels are read back from the filter stack by words() on
 * each m_181908_ pass, so they show what the server has applied. The shortened field links drawing
 * to hovering: m_280003_ records a label region there, and m_88315_ shows that label's full text
 * when the mouse is over it.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.ItemFilterMenu;
import com.teldavo.blacktech.content.ItemFilters;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Item Filter screen: the deny/match toggles and, on the advanced filter, the chosen tag with
 * {@code <}/{@code >} buttons to cycle it. The grid size follows {@link ItemFilterMenu#rows(boolean)}.
 */
public class ItemFilterScreen extends AbstractContainerScreen<ItemFilterMenu> {

    /**
     * Side of the square drawn behind each slot, placed one pixel up and left of the slot position
     * so it frames the slot with a one-pixel margin on every side.
     */
    private static final int SLOT_WELL = 18;
    /**
     * Width handed to CultivationLook.title for the window title.
     */
    private static final int TITLE_ROOM = 160;

    /**
     * Cleared and refilled by m_280003_ on every draw, then queried by m_88315_ with
     * window-relative mouse coordinates.
     */
    private final SharpText.Shortened shortened = new SharpText.Shortened();
    private final int rows;

    private LookButton deny;
    private LookButton matchTag;
    private LookButton matchData;
    /**
     * Makes the opening click play only once per screen instance, even if m_7856_ runs more than
     * once.
     */
    private boolean clicked;

    public ItemFilterScreen(ItemFilterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Height and the inventory label position both depend on the row count and the advanced
        // flag; the label sits 11 pixels above the inventory's y.
        rows = ItemFilterMenu.rows(menu.advanced());
        this.f_97726_ = 176;
        this.f_97727_ = ItemFilterMenu.height(rows, menu.advanced());
        this.f_97731_ = ItemFilterMenu.inventoryY(rows, menu.advanced()) - 11;
    }

    private static String ns() {
        return "teldavo_black_tech";
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int y = this.f_97736_ + ItemFilterMenu.buttonsY(rows);
        int x = this.f_97735_ + 8;
        // Each toggle is 52 wide, so a step of 56 leaves a 4-pixel gap; the three buttons span x+0
        // to x+164, which is 8 to 172 inside the 176-wide window.
        int step = 56;

        // Labels start empty and are filled by words(); ids 0, 1 and 2 pick the deny, match-tag
        // and match-data toggles.
        this.deny = this.m_142416_(new LookButton(x, y, 52, 14, Component.m_237119_(), b -> press(0),
                Component.m_237115_("item_filter." + ns() + ".deny_tip")));
        this.matchTag = this.m_142416_(new LookButton(x + step, y, 52, 14, Component.m_237119_(), b -> press(1),
                Component.m_237115_("item_filter." + ns() + ".match_tag_tip")));
        this.matchData = this.m_142416_(new LookButton(x + step * 2, y, 52, 14, Component.m_237119_(), b -> press(2),
                Component.m_237115_("item_filter." + ns() + ".match_data_tip")));

        // The chooser buttons send ids 3 and 4; the right one sits at 176 - 8 - 14 = 154,
        // mirroring the left button's 8-pixel margin.
        if (this.f_97732_.advanced()) {
            int chooser = this.f_97736_ + ItemFilterMenu.chooserY(rows);
            this.m_142416_(new LookButton(x, chooser, 14, 14, Component.m_237113_("<"), b -> press(3),
                    Component.m_237115_("item_filter." + ns() + ".tag_tip")));
            this.m_142416_(new LookButton(this.f_97735_ + this.f_97726_ - 8 - 14, chooser, 14, 14, Component.m_237113_(">"),
                    b -> press(4), Component.m_237115_("item_filter." + ns() + ".tag_tip")));
        }

        // Must run after the three toggles exist, because words() writes into them.
        words();

        if (!this.clicked) {
            this.clicked = true;
            click(1.0F);
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        // Closing plays the same click at a lower pitch (0.8) than opening (1.0) or pressing
        // (1.2).
        click(0.8F);
    }

    private static void click(float pitch) {
        // If the sound is not registered, the screen stays silent rather than failing.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) {
            return;
        }
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
    }

    /** Sends the button id to the menu, which applies it on the server. */
    private void press(int button) {
        // The button id goes to the menu with its container id; the click still plays when there
        // is no client or game mode to send through.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, button);
        }
        click(1.2F);
    }

    private void words() {
        ItemStack filter = this.f_97732_.filter();
        // Returns while the toggles have not been created yet.
        if (this.deny == null) {
            return;
        }
        // Each label key is chosen from one boolean flag on the filter stack, e.g. Deny true gives
        // the blacklist key and false the whitelist key.
        this.deny.m_93666_(Component.m_237115_("item_filter." + ns() + "."
                + (ItemFilters.flag(filter, "Deny") ? "blacklist" : "whitelist")));
        this.matchTag.m_93666_(Component.m_237115_("item_filter." + ns() + ".match_tag."
                + (ItemFilters.flag(filter, "MatchTag") ? "on" : "off")));
        this.matchData.m_93666_(Component.m_237115_("item_filter." + ns() + ".match_data."
                + (ItemFilters.flag(filter, "MatchData") ? "on" : "off")));
    }

    /** Keeps the toggle labels in step with the filter's current settings. */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        words();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The full-text tooltip is drawn last, and only when f_97734_ is null, so it never sits on
        // top of the tooltip drawn for a slot.
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partial);
        this.m_280072_(g, mouseX, mouseY);
        // Mouse coordinates are made relative to the window because keep() stores positions
        // relative to the window.
        Component whole = this.shortened.under(mouseX - this.f_97735_, mouseY - this.f_97736_);
        if (whole != null && this.f_97734_ == null) {
            g.m_280557_(this.f_96547_, whole, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
        CultivationLook.window(g, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);

        for (Slot slot : this.f_97732_.f_38839_) {
            int x = this.f_97735_ + slot.f_40220_ - 1;
            int y = this.f_97736_ + slot.f_40221_ - 1;
            // kit() picks between a framed slot well and a recessed square two pixels smaller on
            // each axis.
            if (CultivationLook.kit()) {
                CultivationLook.slot(g, x, y, SLOT_WELL, SLOT_WELL);
            } else {
                CultivationLook.sunk(g, x + 1, y + 1, SLOT_WELL - 2, SLOT_WELL - 2);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Emptied first so a region recorded on an earlier frame cannot produce a tooltip once its
        // label has changed.
        this.shortened.clear();

        Font look = CultivationLook.font(this.f_96547_);
        CultivationLook.title(g, look, this.f_96539_, this.f_97728_, this.f_97729_, TITLE_ROOM, 0xFFE6E6E6);
        g.m_280614_(look, this.f_169604_, this.f_97730_, this.f_97731_,
                CultivationLook.muted(0xFFE6E6E6), false);

        if (!this.f_97732_.advanced()) {
            return;
        }

        // An empty chosen tag shows the no_tag text instead of the tag name.
        String chosen = ItemFilters.chosen(this.f_97732_.filter());
        Component tag = chosen.isEmpty()
                ? Component.m_237115_("item_filter." + ns() + ".no_tag")
                : Component.m_237110_("item_filter." + ns() + ".tag", chosen);

        // Room for the tag text: 176 - 16 - 28 - 8 = 124 pixels, leaving space for both 14-pixel
        // chooser buttons and the margins.
        int room = this.f_97726_ - 16 - 28 - 8;
        // The text sits 3 pixels below the top of the chooser row.
        int y = ItemFilterMenu.chooserY(rows) + 3;

        // The label is centred at 88. When centred() returns true, the region is stored from x 26,
        // which is 88 - 124 / 2, and is 124 wide and as tall as the font's f_92710_.
        if (SharpText.centred(g, look, tag, null, this.f_97726_ / 2, y, room,
                CultivationLook.ink(0xFFE6E6E6), CultivationLook.shadow())) {
            this.shortened.keep(tag, 26, y, room, look.f_92710_);
        }
    }
}
