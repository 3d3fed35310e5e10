/*
 * A container screen for the chest adapter. It draws wells behind the menu's slots, the inventory
 * caption, and two status lines read from the menu: the adapter's reach and whether it has a
 * store. Status text that had to be shortened during the labels pass is remembered and shown whole
 * as a tooltip in render, but only when no slot is hovered. Each slot well takes one of two
 * styles, depending on CultivationLook.kit().
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.ChestAdapterMenu;
import com.teldavo.blacktech.content.ScreenRules;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The chest adapter's window, wearing the same cultivation window the chamber wears.
 * It shows:
 *
 *   - its reach, or that it is silent when it has none;
 *   - whether it has a store to work with.
 */
public class ChestAdapterScreen extends AbstractContainerScreen<ChestAdapterMenu> {

    /** The side of the well drawn around a slot. */
    private static final int SLOT_WELL = 18;

    /** Captions cut shorter than they must be are carried whole in a tooltip. */
    private final SharpText.Shortened shortened = new SharpText.Shortened();

    public ChestAdapterScreen(ChestAdapterMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        // Puts the inventory caption at 73, below the status lines drawn at 44 and 56.
        this.f_97731_ = 73;
    }

    /** The namespace of the translation keys. */
    private static String ns() {
        return "teldavo_black_tech";
    }

    // ========================================================================
    // Drawing
    // ========================================================================

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);

        // A shortened caption shows whole under the cursor, unless a slot is hovered.
        Component whole = shortened.under(mouseX - this.f_97735_, mouseY - this.f_97736_);
        // Skipped while a slot is hovered, so the caption tip never stacks over the item tooltip.
        if (whole != null && this.f_97734_ == null) {
            graphics.m_280557_(this.f_96547_, whole, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);

        // A well behind every slot: the kit's slot when it is there, a sunken square otherwise.
        for (Slot slot : this.f_97732_.f_38839_) {
            // The well starts one pixel up and left of the slot, so the 18-pixel square frames the
            // 16-pixel slot. The sunken style steps back in by one pixel and is 16 wide, covering
            // only the slot itself.
            int x = f_97735_ + slot.f_40220_ - 1;
            int y = f_97736_ + slot.f_40221_ - 1;
            if (CultivationLook.kit()) {
                CultivationLook.slot(graphics, x, y, SLOT_WELL, SLOT_WELL);
            } else {
                CultivationLook.sunk(graphics, x + 1, y + 1, SLOT_WELL - 2, SLOT_WELL - 2);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        shortened.clear();
        Font font = CultivationLook.font(this.f_96547_);
        int ink = CultivationLook.ink(-1644826);
        int quiet = CultivationLook.muted(-1644826);
        boolean shadow = CultivationLook.shadow();
        // Room is the width less 8 pixels on each side: 160 for this 176-wide window.
        int room = this.f_97726_ - 16;

        CultivationLook.title(graphics, font, this.f_96539_, this.f_97728_, this.f_97729_, room, -1644826);
        // The inventory caption is drawn in the muted colour and always without a shadow, whatever
        // the look's shadow setting.
        graphics.m_280614_(font, this.f_169604_, this.f_97730_, this.f_97731_, quiet, false);

        // The reach, or silence when there is none.
        Component reach = f_97732_.reach() > 0
                ? Component.m_237110_("chest_adapter." + ns() + ".window.reach", ScreenRules.figure(f_97732_.reach()))
                : Component.m_237115_("chest_adapter." + ns() + ".window.silent");
        shortened.draw(graphics, font, reach, null, 8, 44, room,
                f_97732_.reach() > 0 ? ink : quiet, shadow);

        // Whether the adapter has a store.
        Component store = Component.m_237115_("chest_adapter." + ns()
                + (f_97732_.hasStore() ? ".window.store" : ".window.no_store"));
        // The store line is always drawn muted, whether or not a store is present.
        shortened.draw(graphics, font, store, null, 8, 56, room, quiet, shadow);
    }
}
