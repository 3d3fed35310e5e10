/*
 * Draws the reader window over an AkashicReaderMenu whose first driveSlots() slots hold drives.
 * Every drawing pass asks use() for each drive's used amount, capacity and unit. use() reads power
 * drives straight from the stack and caches byte drives by the identity of their tag. m_7286_
 * turns those figures into fill bars, and m_280003_ sums the byte drives into a summary that
 * Shortened may cut to fit. m_88315_ adds tooltips for a hovered bar, the cut summary and an empty
 * drive slot. A click sound plays on the first m_7856_ and again, lower, in m_7861_.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.AkashicReaderMenu;
import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.DigitalRules;
import com.teldavo.blacktech.content.DriveRules;
import com.teldavo.blacktech.content.ItemDriveItem;
import com.teldavo.blacktech.content.LiquidDriveItem;
import com.teldavo.blacktech.content.MachineMenu;
import com.teldavo.blacktech.content.PowerDriveItem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The reader's window. Under each drive slot a bar shows how full the drive is,
 * and a summary line totals the storage of the item and liquid drives.
 */
public class AkashicReaderScreen extends AbstractContainerScreen<AkashicReaderMenu> {
    /** One slot well, in window pixels. */
    private static final int SLOT_WELL = 18;

    /**
     * ARGB color of a bar's filled part while the drive is below capacity.
     */
    private static final int FILL = 0xFF40D296;
    /**
     * Replaces FILL once DriveRules.filled reports 1000 or more thousandths.
     */
    private static final int FULL = 0xFFE87830;

    /**
     * Cleared at the start of each m_280003_ and filled by its draw call, then queried in
     * m_88315_, so it only holds the latest frame's shortened summary.
     */
    private final SharpText.Shortened shortened = new SharpText.Shortened();

    /** Unit markers in the third entry of a drive's figures. */
    private static final long BYTES = 0;
    /**
     * told() switches on this marker alone; any other value, BYTES included, prints as bytes.
     * BYTES being 0 also seeds the totals in m_280003_ and the used figure of a tagless drive.
     */
    private static final long POWER = 1;
    /** Drive figures keyed by the identity of the stack's tag, so a drive is read
     *  again only once its tag is replaced. */
    private final Map<CompoundTag, long[]> read = new IdentityHashMap<>();

    /** Size at which the cache above is emptied. */
    private static final int KEPT = 100;

    /**
     * Set on the first m_7856_ and never reset, so later calls on the same screen object stay
     * silent.
     */
    private boolean clicked;

    public AkashicReaderScreen(AkashicReaderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Width is fixed. Height and f_97731_ both come from AkashicReaderMenu for the same row
        // count, so they follow the menu's own slot layout.
        f_97726_ = 176;
        f_97727_ = AkashicReaderMenu.height(menu.rows());
        // f_97731_ is the y at which m_280003_ draws f_169604_: 11 pixels above the menu's
        // inventory y.
        f_97731_ = AkashicReaderMenu.inventoryY(menu.rows()) - 11;
    }

    private static String ns() {
        return "teldavo_black_tech";
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Click only on the first init, not on every resize.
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

    /**
     * When WINDOW_CLICK is not present, nothing plays and get() is never reached. Volume is always
     * 0.6; only the pitch differs (1.0 at first init, 0.8 in m_7861_).
     */
    private static void click(float pitch) {
        if (!BlackTechSounds.WINDOW_CLICK.isPresent()) return;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(BlackTechSounds.WINDOW_CLICK.get(), pitch, 0.6F));
    }

    /** A drive's used amount, its capacity and its unit, or null when the stack
     *  is not a drive. */
    private long[] use(ItemStack stack) {
        // Power drives are tested first and never cached, so charge and capacity are read from the
        // stack on every call.
        if (PowerDriveItem.is(stack))
            return new long[]{PowerDriveItem.charge(stack), PowerDriveItem.capacity(stack), POWER};
        boolean items = ItemDriveItem.is(stack), liquids = LiquidDriveItem.is(stack);
        if (!items && !liquids) return null;
        int size = items
                ? ((ItemDriveItem) stack.m_41720_()).size()
                : ((LiquidDriveItem) stack.m_41720_()).size();
        CompoundTag tag = stack.m_41783_();
        // A drive with no tag reports used 0 and a capacity derived from size alone, and this
        // result bypasses the cache.
        if (tag == null) return new long[]{BYTES, DriveRules.itemBytes(size), BYTES};
        long[] known = read.get(tag);
        // The cached array itself is returned and shared between callers, so its entries must
        // never be changed.
        if (known != null) return known;
        // The whole cache is dropped at 100 entries rather than evicting single ones; the next 100
        // distinct tags refill it.
        if (read.size() >= KEPT) read.clear();
        DriveRules.Drive<?> drive = items
                ? ItemDriveItem.held(stack) : LiquidDriveItem.held(stack);
        // held() is read only on a cache miss, and the result is stored before it is returned.
        long[] out = {drive.usedBytes(), drive.bytes(), BYTES};
        read.put(tag, out);
        return out;
    }

    /** A figure as text: power as {@code N FE}, storage as bytes. */
    private static String told(long figure, long unit) {
        // Only POWER selects the FE form. For example, told(500, POWER) is MachineMenu.figure(500)
        // plus " FE", while told(500, BYTES) goes to DigitalRules.bytes.
        return unit == POWER ? MachineMenu.figure(figure) + " FE" : DigitalRules.bytes(figure);
    }

    /** Left edge of the bar under a slot. */
    private static int barX(Slot slot) {
        return slot.f_40220_;
    }

    /** Top edge of the bar, just below the slot. */
    private static int barY(Slot slot) {
        // With a slot at y 20, the well drawn in m_7286_ covers rows 19 to 36, so the bar starting
        // at 38 sits one pixel clear of it.
        return slot.f_40221_ + 16 + 1 + 1;
    }

    /** The drive slot whose bar lies under a point, with a pixel of margin. */
    private Slot barUnder(double mouseX, double mouseY) {
        // Relies on drive slots being the first driveSlots() entries of the slot list, the same
        // assumption m_7286_ and m_280003_ make.
        for (int i = 0; i < f_97732_.driveSlots(); i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            // The hit box is the 16×3 bar grown by one pixel on every side, giving 18×5. It uses
            // the same window-relative coordinates that barX and barY give.
            if (m_6774_(barX(slot) - 1, barY(slot) - 1, 16 + 2, 3 + 2, mouseX, mouseY)) return slot;
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);

        // The full summary line, when it was shortened to fit.
        Component whole = shortened.under(mouseX - f_97735_, mouseY - f_97736_);
        // The mouse is shifted by the window corner because the summary's position was recorded
        // relative to it. This tooltip is skipped while any slot is hovered.
        if (whole != null && f_97734_ == null) graphics.m_280557_(f_96547_, whole, mouseX, mouseY);

        Slot bar = barUnder(mouseX, mouseY);
        // use() returns null for a stack that is not a drive, which suppresses the drive tooltip.
        long[] use = bar == null ? null : use(bar.m_7993_());
        if (use != null) {
            // Both figures use the drive's own unit, so a power drive shows FE and a byte drive
            // shows bytes.
            graphics.m_280557_(f_96547_, Component.m_237110_(
                    "akashic_reader." + ns() + ".window.drive", told(use[0], use[2]), told(use[1], use[2])), mouseX, mouseY);
        }

        // Hint for an empty drive slot under the mouse.
        if (f_97734_ != null && f_97732_.f_38839_.indexOf(f_97734_) < f_97732_.driveSlots()
                && !f_97734_.m_6657_()) {
            // Shown only for a hovered drive slot with no item; the index test relies on drive
            // slots coming first.
            graphics.m_280557_(f_96547_, Component.m_237115_("akashic_reader." + ns() + ".window.slot"), mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        CultivationLook.window(graphics, f_97735_, f_97736_, f_97726_, f_97727_);

        for (Slot slot : f_97732_.f_38839_) {
            // Each well starts one pixel up and left of the slot corner, so the 18-pixel well
            // frames the 16-pixel item.
            int x = f_97735_ + slot.f_40220_ - 1, y = f_97736_ + slot.f_40221_ - 1;
            // Without the kit, a sunk area inset back to 16×16 is drawn instead of the full
            // 18-pixel well.
            if (CultivationLook.kit()) CultivationLook.slot(graphics, x, y, SLOT_WELL, SLOT_WELL);
            else CultivationLook.sunk(graphics, x + 1, y + 1, SLOT_WELL - 2, SLOT_WELL - 2);
        }

        // Under each drive a bar, filled for how much it holds and colored when full.
        for (int i = 0; i < f_97732_.driveSlots(); i++) {
            Slot slot = f_97732_.f_38839_.get(i);
            int x = f_97735_ + barX(slot), y = f_97736_ + barY(slot), length = 16;
            // The empty bar is drawn under every drive slot, even when the slot holds no drive.
            CultivationLook.bar(graphics, x, y, length, 3);
            long[] use = use(slot.m_7993_());
            if (use == null) continue;
            // Fill in thousandths.
            int filled = DriveRules.filled(use[0], use[1]);
            // With a 16-pixel bar, 250 thousandths gives 16*250/1000 = 4 pixels. 10 thousandths
            // computes to 0, but max(1, …) raises it to 1, so any nonzero fill shows. Exactly 0
            // draws nothing.
            int width = filled <= 0 ? 0 : Math.max(1, length * filled / 1000);
            if (width <= 0) continue;
            // The color switches to FULL at exactly 1000 thousandths.
            graphics.m_280509_(x, y, x + width, y + 3, filled >= 1000 ? FULL : FILL);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared first so a summary that now fits leaves no stale tooltip region from an earlier
        // frame.
        shortened.clear();
        Font look = CultivationLook.font(f_96547_);
        int ink = CultivationLook.ink(0xFFE6E6E6), quiet = CultivationLook.muted(0xFFE6E6E6);
        boolean shadow = CultivationLook.shadow();
        CultivationLook.title(graphics, look, f_96539_, f_97728_, f_97729_, f_97726_ - 2 * f_97728_, 0xFFE6E6E6);
        graphics.m_280614_(look, f_169604_, f_97730_, f_97731_, quiet, false);

        // Example: one item drive reading {100, 400, BYTES} plus one power drive gives drives 2,
        // used 100 and space 400.
        long used = BYTES, space = BYTES;
        int drives = 0;
        for (int i = 0; i < f_97732_.driveSlots(); i++) {
            long[] use = use(f_97732_.f_38839_.get(i).m_7993_());
            if (use == null) continue;
            drives++;
            // Power drives count as drives but not toward the byte totals.
            if (use[2] != BYTES) continue;
            used += use[0];
            space += use[1];
        }
        // With no drives, the line says so in the muted color. Otherwise it shows used and total
        // bytes, then drives present out of all drive slots.
        Component line = drives == 0
                ? Component.m_237115_("akashic_reader." + ns() + ".window.none")
                : Component.m_237110_("akashic_reader." + ns() + ".window.used",
                DigitalRules.bytes(used), DigitalRules.bytes(space), MachineMenu.figure(drives), MachineMenu.figure(f_97732_.driveSlots()));
        // Starts 8 pixels in and loses 16 pixels of width, so at width 176 the line gets 160
        // pixels before Shortened cuts it.
        shortened.draw(graphics, look, line, null, 8,
                AkashicReaderMenu.summaryY(f_97732_.rows()), f_97726_ - 16, drives == 0 ? quiet : ink, shadow);
    }
}
