/*
 * Block item for a graded battery that reads the Energy value saved on the stack. charge is the
 * single reading shared by the tooltip, the bar visibility and the bar fill, and capacity comes
 * from MachineNumbers for the item's grade.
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

/**
 * The qi battery item.
 */
public class QiBatteryItem extends BlockItem {

    private static final int JADE = 0x349669;

    private final int grade;

    /**
     * Instantiates a new Qi battery item.
     *
     * @param block      the block
     * @param grade      the grade
     * @param properties the properties
     */
    public QiBatteryItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    /**
     * Charge long.
     *
     * @param stack the stack
     * @return the long
     */
    public static long charge(ItemStack stack) {
        CompoundTag data = BlockItem.m_186336_(stack);
        // Missing data gives 0, and a negative stored value is clamped to 0, so charge is never
        // negative.
        return data == null ? 0L : Math.max(0L, data.m_128454_("Energy"));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        long capacity = MachineNumbers.batteryCapacity(grade);
        // The shown charge is capped at capacity: with a capacity of 10000, a stored 12000
        // displays as 10000 of 10000.
        tooltip.add(Component.m_237110_("tooltip.teldavo_black_tech.qi_battery.charge",
                        MachineMenu.figure(Math.min(charge(stack), capacity)), MachineMenu.figure(capacity))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip.teldavo_black_tech.qi_battery.rate",
                        MachineMenu.figure(MachineNumbers.batteryPerTick(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_black_tech.qi_battery.faces")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_black_tech.qi_battery.grand")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_black_tech.qi_battery.bank")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // The carried-content lines are added last, after the battery's own lines.
        MachineItem.carried(stack, tooltip, true);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // Returns true only for a positive charge, so an empty battery returns false.
        return charge(stack) > 0L;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // The fill comes from MachineRules.barFill over the charge and this grade's capacity, with
        // 13 passed as the last argument.
        return MachineRules.barFill(charge(stack), MachineNumbers.batteryCapacity(grade), 13);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // The colour is fixed and does not change with charge.
        return JADE;
    }
}
