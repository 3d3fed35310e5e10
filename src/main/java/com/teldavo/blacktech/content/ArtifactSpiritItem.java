/*
 * Marks a stack as holding the artifact spirit: every such stack is drawn with the enchantment
 * glint, and its tooltip gets two translated lines after the usual ones.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 饰品魂物品：始终带附魔光泽，提示里说明它的用途。
 */
public class ArtifactSpiritItem extends Item {
    public ArtifactSpiritItem(Properties props) {
        super(props);
    }

    /**
     * Emptiness is checked before the item type, so an empty stack never counts as a spirit.
     * Subclasses of this item also pass.
     */
    public static boolean is(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof ArtifactSpiritItem;
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        String b = "teldavo_black_tech";
        tip.add(Component.m_237115_("tooltip." + b + ".artifact_spirit")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tip.add(Component.m_237115_("tooltip." + b + ".artifact_spirit.runs")
                .m_130940_(ChatFormatting.GRAY));
    }
}
