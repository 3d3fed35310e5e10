/*
 * Block item for the power adapter whose tooltip shows its grade's rates and the in and out
 * amounts of one batch for each conversion line. Each line reads PowerAdapterBlockEntity.batch, so
 * the figures match what the block entity converts, and raw spirit to spirit is added as a final
 * line.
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
 * 能量适配器的方块物品。提示里列出通量上限和各条换算线的批量比例。
 */
public class PowerAdapterItem extends BlockItem {
    /** 换算线的 lang key 后缀 + 对应的 (from, into) 能量形态。顺序 = 提示行顺序。 */
    private static final String[] LINES = {"fe_se", "se_fe", "se_ise", "ise_se", "fe_ise", "ise_fe"};
    /**
     * Entry i pairs with LINES[i] and both arrays must be the same length for the loop. For
     * example, "fe_se" uses {0, 1}, FE into spirit.
     */
    private static final int[][] FORMS = {
            {0, 1}, {1, 0}, {1, 2}, {2, 1}, {0, 2}, {2, 0}};
    /**
     * Set once at construction and used only for the rate figures.
     */
    private final int grade;

    public PowerAdapterItem(Block block, int grade, Item.Properties props) {
        super(block, props);
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        String b = "tooltip.teldavo_black_tech.power_adapter.";
        // The figure 50 is the same value batch passes to WireRules.batch.
        tip.add(Component.m_237110_(b + "stopgap", MachineMenu.figure(50)).m_130940_(ChatFormatting.GOLD));
        // Rates go into the message in the order FE (0), immortal (2), spirit (1).
        tip.add(Component.m_237110_(b + "rate",
                MachineMenu.figure(WireRules.rate(0, grade)),
                MachineMenu.figure(WireRules.rate(2, grade)),
                MachineMenu.figure(WireRules.rate(1, grade)))
                .m_130940_(ChatFormatting.GRAY));
        for (int i = 0; i < LINES.length; i++) {
            // batch does not depend on grade, so every grade lists the same batch ratios.
            WireRules.Change c = PowerAdapterBlockEntity.batch(FORMS[i][0], FORMS[i][1]);
            tip.add(Component.m_237110_(b + LINES[i],
                            MachineMenu.figure(c.in()),
                            MachineMenu.figure(c.out()))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // 原始精神能 → 精神能
        WireRules.Change raw = PowerAdapterBlockEntity.batch(4, 1);
        // Raw spirit has no entry in LINES, so it gets its own "raw" key.
        tip.add(Component.m_237110_(b + "raw",
                        MachineMenu.figure(raw.in()),
                        MachineMenu.figure(raw.out()))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
