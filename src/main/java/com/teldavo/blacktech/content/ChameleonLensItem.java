/*
 * An item whose tooltip adds three translated lines after the base ones: what it does and its
 * socket, and a power line whose placeholder is filled with 10.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** The chameleon lens; its tooltip tells what it does, its socket and its power cost. */
public class ChameleonLensItem extends Item {

    public ChameleonLensItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(
            ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag
    ) {
        super.m_7373_(stack, level, tooltip, flag);
        // All three keys share the prefix "tooltip.teldavo_black_tech.chameleon_lens" and differ
        // only in their last segment.
        String key = "teldavo_black_tech" + ".chameleon_lens";
        tooltip.add(Component.m_237115_("tooltip." + key + ".does")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + key + ".socket")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // The 10 is passed as a translation argument for the power text to show.
        tooltip.add(Component.m_237110_("tooltip." + key + ".power", 10L)
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
