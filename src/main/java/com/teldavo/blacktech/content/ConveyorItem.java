/*
 * Block item for conveyor-family blocks that adds tooltip lines tied to its grade. Its figures
 * callback, when one is given, supplies the grade lines. When BeltRules.bornFull holds for the
 * grade, saved ForgeEnergy data on the stack adds a line with the energy left, the store and the
 * joule equivalent.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class ConveyorItem extends BlockItem {
    private final int grade;
    private final MachineItem.Figures figures;
    public ConveyorItem(Block block, Item.Properties properties, int grade, MachineItem.Figures figures) {
        super(block, properties);
        this.grade = grade;
        this.figures = figures;
    }
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // figures may be null, and then no grade lines are added.
        if (figures != null) figures.lines(grade, tooltip);
        CompoundTag data = m_186336_(stack);
        // Missing data or a missing ForgeEnergy key skips the energy line; the value is read
        // through BeltRules.energyOf with the flag set to true.
        if (BeltRules.bornFull(grade) && data != null && data.m_128441_("ForgeEnergy")) {
            long left = BeltRules.energyOf(grade, true, data.m_128454_("ForgeEnergy"));
            tooltip.add(Component.m_237110_("tooltip.teldavo_black_tech.conveyor_belt.left", MachineMenu.figure(left), MachineMenu.figure(BeltRules.store(grade)), MachineMenu.figure(ScreenPowerRules.joulesOfFe(left))).m_130940_(ChatFormatting.YELLOW));
        }
    }
}
