/*
 * Defines an item that adds nothing to the base Item except two localized tooltip lines, a dark
 * purple one and a gray one, built from the mod namespace; its other item behaviour comes entirely
 * from the Properties passed in.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class DarkMatterItem extends Item {

    public DarkMatterItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237115_("tooltip." + ns + ".dark_matter.what").m_130940_(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".dark_matter.pond").m_130940_(ChatFormatting.GRAY));
    }
}
