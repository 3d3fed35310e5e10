/*
 * Serves as the placeable item for a beam block, with a single tooltip line whose translation key
 * is built by appending the given name to the mod's tooltip prefix.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The item for a beam block, with a tooltip telling what that block does.
 */
public class BeamBlockItem extends BlockItem {
    private final String name;

    public BeamBlockItem(Block block, Item.Properties properties, String name) {
        super(block, properties);
        this.name = name;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> lines, TooltipFlag flag) {
        // The superclass tooltip is not called, so this gray line is the only line added here.
        lines.add(Component.m_237115_("tooltip.teldavo_black_tech." + name)
                .m_130940_(ChatFormatting.GRAY));
    }
}
