/*
 * Draws the module rack screen: a 10 by 6 grid of 60 module cells starting 8 px right and 34 px
 * down from the window origin, an energy bar at y 249, and lines of figures. The background pass
 * draws cell wells, masks every cell at or past the menu's open() count and outlines open cells
 * for which keptIn is true. The foreground pass writes the title and figures, and the render pass
 * picks one tooltip per frame. Every figure is read from the menu on each frame, so the screen
 * holds no state beyond its constants.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.FigureRules;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.QiankunModulesMenu;
import com.teldavo.blacktech.content.QiankunNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * 乾坤模块架界面——60 格模块阵、能量槽与说明文字。
 */
public class QiankunModulesScreen extends AbstractContainerScreen<QiankunModulesMenu> {
    private static final String NS = "teldavo_black_tech";
    /**
     * Pitch of one grid cell in pixels. shutUnder uses the same 18 directly, so both must change
     * together.
     */
    private static final int SLOT_WELL = 18;
    /** 未开之格的遮罩色。 */
    private static final int SHUT = 0xA0101214;
    /**
     * Bar colour while power is below store. POWER_FULL replaces it once the store is reached.
     */
    private static final int POWER = 0xFFE0B040;
    private static final int POWER_FULL = 0xFFF0D070;
    /** 保留之格的描边色。 */
    private static final int KEPT = 0xFFE87830;

    public QiankunModulesScreen(QiankunModulesMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        f_97726_ = 212;
        f_97727_ = 267;
        // Position at which the foreground pass draws its second label, below the info text at y
        // 145.
        f_97730_ = 17;
        f_97731_ = 158;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The button sits right of the title area. Each click builds a new Turn message with this
        // menu's container id and 0, and sends it.
        m_142416_(new LookButton(f_97735_ + 136, f_97736_ + 16, 68, 14,
                Component.m_237115_("screen." + NS + ".qiankun.back"),
                b -> new QiankunNetwork.Turn(f_97732_.f_38840_, 0).send(),
                Component.m_237115_("screen." + NS + ".qiankun.back.tip")));
    }

    private boolean overGauge(double mouseX, double mouseY) {
        // Same 180 by 12 rectangle that gauge fills, given relative to the window.
        return m_6774_(8, 249, 180, 12, mouseX, mouseY);
    }

    /**
     * 鼠标下的未开之格序号，-1 为无。
     */
    private int shutUnder(double mouseX, double mouseY) {
        // Converts the mouse position to grid-local pixels. The grid covers 180 by 108, which is
        // ten columns and six rows of 18.
        int x = (int) mouseX - f_97735_ - 8;
        int y = (int) mouseY - f_97736_ - 34;
        if (x < 0 || y < 0 || x >= 180 || y >= 108) {
            return -1;
        }
        // Row-major index: a point 40 px right and 20 px down gives row 1, column 2, so cell 12.
        // It counts only if it is at or past open() and below 60.
        int slot = (y / 18) * 10 + (x / 18);
        return slot >= f_97732_.open() && slot < 60 ? slot : -1;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partial);
        // Only one tooltip is drawn per frame, tried in this order: energy bar, kept module cell,
        // shut cell, then the default item tooltip.
        if (overGauge(mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237110_("screen." + NS + ".qiankun.power",
                    FigureRules.grouped(f_97732_.power()), FigureRules.grouped(f_97732_.store())));
            lines.add(Component.m_237115_("screen." + NS + ".qiankun.power.tip")
                    .m_130940_(ChatFormatting.GRAY));
            g.m_280666_(f_96547_, lines, mouseX, mouseY);
        } else if (f_97734_ != null && f_97734_.f_40219_ < 60
                && f_97732_.keptIn(f_97734_.f_40219_) && f_97732_.m_142621_().m_41619_()) {
            // 保留之格：在物品提示后追加一行说明
            List<Component> lines = new ArrayList<>(m_280553_(f_97734_.m_7993_()));
            // The gold line is added only for module indices below 60, when keptIn holds and the
            // menu's m_142621_ stack is empty. It follows the item's usual lines.
            lines.add(Component.m_237115_("screen." + NS + ".qiankun.modules.kept")
                    .m_130940_(ChatFormatting.GOLD));
            g.m_280666_(f_96547_, lines, mouseX, mouseY);
        } else if (f_97734_ == null && shutUnder(mouseX, mouseY) >= 0) {
            // Shut cells are found by raw position, because this branch runs only when f_97734_ is
            // null.
            g.m_280557_(f_96547_, Component.m_237115_("screen." + NS + ".qiankun.modules.shut"),
                    mouseX, mouseY);
        } else {
            m_280072_(g, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partial, int mouseX, int mouseY) {
        CultivationLook.window(g, f_97735_, f_97736_, f_97726_, f_97727_);

        // kit selects the CultivationLook style used for every well and for the gauge frame.
        boolean kit = CultivationLook.kit();
        int open = f_97732_.open();
        // 模块阵：未开之格盖上遮罩，保留之格描边
        for (int i = 0; i < 60; i++) {
            int x = f_97735_ + 8 + (i % 10) * SLOT_WELL;
            int y = f_97736_ + 34 + (i / 10) * SLOT_WELL;
            well(g, kit, x, y);
            // The mask is inset one pixel inside the well. Outlines go only on open cells, so a
            // cell is never both masked and outlined.
            if (i >= open) {
                g.m_280509_(x + 1, y + 1, x + SLOT_WELL - 1, y + SLOT_WELL - 1, SHUT);
            } else if (f_97732_.keptIn(i)) {
                g.m_280637_(x, y, SLOT_WELL, SLOT_WELL, KEPT);
            }
        }
        // 玩家背包中可用格子的底框
        for (Slot s : f_97732_.f_38839_) {
            // Only indices 60 and up whose m_6659_ is true get a well. It is shifted one pixel up
            // and left so it frames the slot.
            if (s.f_40219_ >= 60 && s.m_6659_()) {
                well(g, kit, f_97735_ + s.f_40220_ - 1, f_97736_ + s.f_40221_ - 1);
            }
        }
        gauge(g, kit);
    }

    private static void well(GuiGraphics g, boolean kit, int x, int y) {
        if (kit) {
            CultivationLook.slot(g, x, y, SLOT_WELL, SLOT_WELL);
        } else {
            CultivationLook.bar(g, x, y, SLOT_WELL, SLOT_WELL);
        }
    }

    /** 能量槽：按存量填充，满额时换色。 */
    private void gauge(GuiGraphics g, boolean kit) {
        int x = f_97735_ + 8;
        int y = f_97736_ + 249;
        int width = 180;
        if (kit) {
            CultivationLook.slot(g, x - 1, y - 1, width + 2, 14);
        } else {
            CultivationLook.bar(g, x - 1, y - 1, width + 2, 14);
        }
        // Fill width comes from MachineRules.barFill over the 180 px track. The colour switches
        // only when store is positive and power has reached it, so a zero store never shows as
        // full.
        int filled = MachineRules.barFill(f_97732_.power(), f_97732_.store(), width);
        boolean full = f_97732_.store() > 0 && f_97732_.power() >= f_97732_.store();
        if (filled > 0) {
            g.m_280509_(x, y, x + filled, y + 12, full ? POWER_FULL : POWER);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        Font look = CultivationLook.font(f_96547_);
        // The title may run from its own x to 4 px short of the button at x 136.
        CultivationLook.title(g, look, f_96539_, f_97728_, f_97729_,
                136 - f_97728_ - 4, 0xFFE6E6E6);
        g.m_280614_(look, f_169604_, f_97730_, f_97731_,
                CultivationLook.muted(0xFFE6E6E6), false);
        // Four menu figures are grouped and drawn at y 145, wrapped to the window width less 8 px
        // on each side.
        Component info = Component.m_237110_("screen." + NS + ".qiankun.modules.info",
                FigureRules.grouped(f_97732_.set()),
                FigureRules.grouped(f_97732_.open()),
                FigureRules.grouped(f_97732_.stacks()),
                FigureRules.grouped(f_97732_.bonus()));
        SharpText.draw(g, look, info, null, 8, 145,
                f_97726_ - 16, CultivationLook.muted(0xFFE6E6E6), CultivationLook.shadow());
        // Inside the bar, each number goes through FigureRules.fit with 5 rather than the grouped
        // form used in the tooltip, and is drawn in the plain font with shadow.
        Component figures = Component.m_237110_("screen." + NS + ".qiankun.power",
                FigureRules.fit(f_97732_.power(), 5), FigureRules.fit(f_97732_.store(), 5));
        SharpText.draw(g, f_96547_, figures, null, 11, 251, 174, 0xFFE6E6E6, true);
    }
}
