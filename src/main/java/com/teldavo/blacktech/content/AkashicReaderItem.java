/*
 * The reader's block item keeps its grade so its tooltip can show DriveRules' slot count and power
 * rate for that grade, followed by one fixed line.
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

/** The reader's item, with tooltips reporting the tier's slots and power rate. */
public class AkashicReaderItem extends BlockItem {

    private final int grade;

    public AkashicReaderItem(Block block, int grade, Item.Properties props) {
        super(block, props);
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The translation keys are built under this namespace, for example
        // tooltip.teldavo_black_tech.akashic_reader.holds.
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".akashic_reader.holds",
                MachineMenu.figure(DriveRules.slots(grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".akashic_reader.rate",
                MachineMenu.figure(DriveRules.powerRate(grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".akashic_reader.joins")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
