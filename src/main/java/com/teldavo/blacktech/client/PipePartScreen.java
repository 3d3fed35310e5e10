/*
 * Draws a pipe part's window and turns its buttons into numbered menu-button presses for the
 * server. Init adds a redstone-mode button (id 0) and, only when ItemRules.takesIn accepts the
 * menu's kind, priority step buttons (ids 1 and 2). The tick re-reads the menu's mode into the
 * redstone caption. The label pass empties and refills the Shortened store every frame, so the
 * hover tooltip in m_88315_ only sees captions cut in the latest draw. A click plays once on first
 * init and again at pitch 0.8 from m_7861_.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.ItemRules;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.PipePartMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * PipePartScreen — the little window on a pipe part.
 *
 * <p>It shows the part's pace, its filter slots, the redstone mode and, for parts
 * that take items in, a priority between two step buttons.
 */
public class PipePartScreen extends AbstractContainerScreen<PipePartMenu> {

    /** The size of a slot frame. */
    private static final int SLOT_WELL = 18;

    /** The width the title may take. */
    private static final int TITLE_ROOM = 160;

    /** How far slot captions sit below their row. */
    private static final int LABEL_DROP = 4;

    /** Labels cut to fit, kept whole for the cursor's tooltip. */
    private final SharpText.Shortened shortened = new SharpText.Shortened();

    /**
     * Kept so the tick can swap its caption; it stays null until init has run.
     */
    private LookButton redstone;
    /** The opening click plays once, although init runs again on a resize. */
    private boolean clicked;

    public PipePartScreen(PipePartMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 176 by 166 are the sizes the background pass hands to CultivationLook.window; 73 is the
        // y at which the label pass draws its second label.
        f_97726_ = 176;
        f_97727_ = 166;
        f_97731_ = 73;
    }

    /** The mod id, shared by every translation key in this screen. */
    private static String ns() {
        return "teldavo_black_tech";
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The redstone button, then the priority step buttons; only the mode word is re-made.
        redstone = m_142416_(new LookButton(f_97735_ + 96, f_97736_ + 32,
                72, 14, modeWord(f_97732_.mode()), b -> press(0),
                Component.m_237115_("pipe_part." + ns() + ".redstone_tip")));
        // The label pass tests the same kind, so the priority figure and its two buttons always
        // appear together.
        if (ItemRules.takesIn(f_97732_.kind())) {
            m_142416_(new LookButton(f_97735_ + 96, f_97736_ + 54, 14, 14,
                    Component.m_237113_("-"), b -> press(1),
                    Component.m_237115_("pipe_part." + ns() + ".lower_tip")));
            m_142416_(new LookButton(f_97735_ + 154, f_97736_ + 54, 14, 14,
                    Component.m_237113_("+"), b -> press(2),
                    Component.m_237115_("pipe_part." + ns() + ".higher_tip")));
        }
        if (!clicked) {
            clicked = true;
            click(1.0F);
        }
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        click(0.8F);
    }

    /** Plays the window click at the given pitch, if the sound is registered. */
    private static void click(float pitch) {
        // An absent sound is skipped, so a missing registration leaves the window silent instead
        // of failing.
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) {
            return;
        }
        // The 0.6 is the volume, the same for open and close; only the pitch differs.
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
    }

    private void press(int button) {
        // Nothing is sent while the client or its game mode is missing; otherwise the id goes out
        // keyed by the menu's f_38840_.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, button);
        }
    }

    /** The caption key of a filter slot; kind 3 has an in and an out filter. */
    static String labelWord(int kind, int slot) {
        // labelWord(3, 0) gives filter_in and labelWord(3, 1) filter_out; every other kind gives
        // filter, whatever the slot.
        if (kind != 3) {
            return "filter";
        }
        return slot == 0 ? "filter_in" : "filter_out";
    }

    static Component modeWord(int mode) {
        // Mode 2 becomes the key pipe_part.teldavo_black_tech.redstone.2, so every mode the menu
        // can report needs its own translation.
        return Component.m_237115_("pipe_part." + ns() + ".redstone." + mode);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // The tick may find the field still null if init has not run.
        if (redstone != null) {
            redstone.m_93666_(modeWord(f_97732_.mode()));
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        // Made window-relative because the Shortened store records where each label was drawn in
        // window coordinates.
        Component whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
        // A hovered slot keeps its own tooltip; the whole caption shows only when no slot is under
        // the cursor.
        if (whole != null && f_97734_ == null) {
            graphics.m_280557_(f_96547_, whole, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);
        // The slots: a frame under the kit, a sunk square otherwise.
        for (Slot slot : f_97732_.f_38839_) {
            // The -1 puts the 18-pixel frame one pixel outside the slot's 16-pixel item area: a
            // slot at x 8 gets a frame from 7 to 25.
            int sx = f_97735_ + slot.f_40220_ - 1;
            int sy = f_97736_ + slot.f_40221_ - 1;
            if (CultivationLook.kit()) {
                CultivationLook.slot(graphics, sx, sy, SLOT_WELL, SLOT_WELL);
            } else {
                // Without the kit the sunk square is pulled back to the slot itself, 16 pixels
                // from the slot's own corner.
                CultivationLook.sunk(graphics, sx + 1, sy + 1, SLOT_WELL - 2, SLOT_WELL - 2);
            }
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Emptied first so captions from a previous frame or layout cannot answer a hover.
        shortened.clear();
        Font font = CultivationLook.font(f_96547_);
        // The one base colour runs through ink, muted and title, so all text follows whatever the
        // look chooses.
        int ink = CultivationLook.ink(-1644826);
        int quiet = CultivationLook.muted(-1644826);
        boolean shadow = CultivationLook.shadow();
        CultivationLook.title(graphics, font, f_96539_, f_97728_, f_97729_,
                TITLE_ROOM, -1644826);
        // Drawn in the muted colour and never shadowed, whatever the look's shadow setting.
        graphics.m_280614_(font, f_169604_, f_97730_, f_97731_,
                quiet, false);
        // Items per move and ticks per move at this grade.
        Component pace = Component.m_237110_("pipe_part." + ns() + ".window.pace",
                MachineMenu.figure(ItemRules.thingsAMove(f_97732_.grade())),
                MachineMenu.figure(ItemRules.moveTicks(f_97732_.grade())));
        // From x 8 with width 176 - 16 = 160, the pace line keeps an 8-pixel margin on both sides.
        shortened.draw(graphics, font, pace, null, 8, 18, f_97726_ - 16, ink, shadow);
        // Filter slot captions; an empty filter reads as "any". Too long a caption is
        // shortened, the whole caption on the cursor's tooltip.
        int room = 62;
        // Relies on the menu's first filters() slots being the filter slots, since slot i is read
        // for caption i.
        for (int i = 0; i < f_97732_.filters(); i++) {
            Component label = Component.m_237115_("pipe_part." + ns() + ".window."
                    + labelWord(f_97732_.kind(), i));
            // A filter slot with nothing in it by m_6657_ wraps its caption in the any key.
            if (!f_97732_.f_38839_.get(i).m_6657_()) {
                label = Component.m_237110_("pipe_part." + ns() + ".window.any", label);
            }
            // Slot 0's caption lands at 38 and every later one at 60; a third filter would share
            // the second row.
            int y = (i == 0 ? 34 : 56) + LABEL_DROP;
            shortened.draw(graphics, font, label, null, 30, y, room, quiet, shadow);
        }
        if (ItemRules.takesIn(f_97732_.kind())) {
            Component priority = Component.m_237110_("pipe_part." + ns() + ".window.priority",
                    MachineMenu.figure(f_97732_.priority()));
            // The minus button ends at 110 and the plus starts at 154, so 132 is their midpoint
            // and 42 leaves a pixel either side.
            int middle = 132; // centred between the step buttons
            SharpText.centred(graphics, font, priority, null, middle, 57, 42, ink, shadow);
        }
    }
}
