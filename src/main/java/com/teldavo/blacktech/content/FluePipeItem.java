/*
 * A block item that adds three tooltip lines from its pipe grade: the efficiency and carry rate
 * GeneratorRules gives for that grade in grey, then a fixed hint line in dark grey.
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
 * The flue pipe's item, with the grade's efficiency and carry rate in its tooltip.
 */
public class FluePipeItem extends BlockItem {

    /**
     * Set at construction; only the tooltip reads it.
     */
    private final int grade;

    public FluePipeItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Keys are built as tooltip. plus this id plus .flue_pipe. and the line's name.
        String id = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + id + ".flue_pipe.efficiency",
                Long.valueOf(GeneratorRules.efficiency(grade))).m_130940_(ChatFormatting.GRAY));
        // The rate goes through MachineMenu.figure, while the efficiency is passed as a plain
        // Long.
        tooltip.add(Component.m_237110_("tooltip." + id + ".flue_pipe.rate",
                MachineMenu.figure(GeneratorRules.pipeRate(grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + id + ".flue_pipe.window")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
