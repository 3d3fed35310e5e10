/*
 * Adds fixed gray lines to a block item's tooltip, after whatever the base item shows.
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

public class HallBlockItem extends BlockItem {
    private final List<String> lines;

    public HallBlockItem(Block block, Item.Properties properties, List<String> lines) {
        super(block, properties);
        // The lines are copied once at construction, so later changes to the caller's list do not
        // reach the tooltip.
        this.lines = List.copyOf(lines);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        for (String line : lines) {
            // Each entry is only the tail of a translation key, so it must have a matching
            // "tooltip.teldavo_black_tech." entry in the language files.
            tooltip.add(Component.m_237115_("tooltip.teldavo_black_tech." + line)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
