/*
 * A block item for an uplink that keeps its grade and adds two tooltip lines. The first gives the
 * hearing range, computed by the same BroadbandRules.hearing call the placed block entity uses.
 * The second is a fixed, dimmer explanatory line.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.BroadbandConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The item a star comes from. Its tooltip tells how far the star hears.
 */
public class MeridianUplinkItem extends BlockItem {

    /**
     * Set once at construction and used only for the tooltip's range.
     */
    private final int grade;

    public MeridianUplinkItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String id = "teldavo_black_tech";
        // The range is computed from the current config each time the tooltip is built. It fills
        // the argument of the key tooltip.teldavo_black_tech.meridian_uplink.hears.
        tooltip.add(Component.m_237110_("tooltip." + id + ".meridian_uplink.hears",
                MachineMenu.figure(BroadbandRules.hearing(BroadbandConfig.uplinkReach(), grade)))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + id + ".meridian_uplink.how")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
