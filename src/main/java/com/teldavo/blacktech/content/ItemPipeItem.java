/*
 * Places a pipe block and adds two tooltip lines: the pace of its grade, shown as the ticks a
 * parcel spends in each pipe and the items moved at once, each formatted by MachineMenu.figure,
 * and a fixed line on how the pipe joins.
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

/** A pipe in the hand: the pace of its grade, and how it joins. */
public class ItemPipeItem extends BlockItem {
    /**
     * Set once at construction and used only for the tooltip figures.
     */
    private final int grade;

    public ItemPipeItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".item_pipe.pace",
                MachineMenu.figure(ItemRules.blockTicks(grade)),
                MachineMenu.figure(ItemRules.thingsAMove(grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".item_pipe.joins").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
