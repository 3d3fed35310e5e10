/*
 * Block item for a single-current wire, panel, bundle or grating. It keeps the current id, the
 * grade and the panel kind (null for thin wires, "block" for full-block panels and bundles,
 * "catwalk" for gratings). Its tooltip gives the transfer rate of the current at that grade, then
 * the charge a block holds when WireRules gives a positive store, then one line naming the panel
 * kind when there is one.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The item of a single-current wire; its tooltip lists the rate and charge of its current.
 */
public class WireItem extends BlockItem {
    private final int current;
    private final int grade;
    /** "block", "catwalk", or null for a thin wire. */
    @javax.annotation.Nullable
    private final String panel;

    public WireItem(Block block, int current, int grade, @javax.annotation.Nullable String panel,
                    Item.Properties props) {
        super(block, props);
        this.current = current;
        this.grade = grade;
        this.panel = panel;
    }

    @Override
    public void m_7373_(ItemStack stack, @javax.annotation.Nullable Level level, List<Component> tips, TooltipFlag flag) {
        super.m_7373_(stack, level, tips, flag);
        // The same key paths as the combo wire's lines, for this one current.
        String path = "tooltip.teldavo_black_tech.wire." + WireRules.current(current);
        tips.add(Component.m_237110_(path + ".rate",
                MachineMenu.figure(WireRules.rate(current, grade))).m_130940_(ChatFormatting.GRAY));
        long store = WireRules.store(current, grade);
        // No charge line where the current holds nothing at this grade.
        if (store > 0) {
            tips.add(Component.m_237110_(path + ".charge", MachineMenu.figure(store))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        if (panel != null) {
            tips.add(Component.m_237115_("tooltip.teldavo_black_tech.wire." + panel)
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
