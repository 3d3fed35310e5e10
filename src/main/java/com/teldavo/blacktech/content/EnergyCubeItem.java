/*
 * Energy cube block item whose charge is read from its block entity data under
 * EnergyCubeBlockEntity.TAG_ENERGY. charge() feeds both the tooltip and the item bar, scaled
 * against the base capacity of the item's own grade. The tooltip lists charge, rate, worth, faces
 * and store-bank lines, then what MachineItem.carried adds.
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
 * The energy cube as an item. Its charge is read from the block entity data it carries.
 */
public class EnergyCubeItem extends BlockItem {

    /** The colour of the charge bar. */
    private static final int JADE = 0x349669;

    /**
     * Fixed at construction and used for capacity and rate, instead of reading the block.
     */
    private final int grade;

    public EnergyCubeItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    /** The energy this stack carries in its block entity data; zero if it carries none. */
    public static long charge(ItemStack stack) {
        CompoundTag data = BlockItem.m_186336_(stack);
        // A stack with no block entity data, or with a negative stored value, reads as 0.
        return data == null ? 0 : Math.max(0, data.m_128454_(EnergyCubeBlockEntity.TAG_ENERGY));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Namespace prefix for every translation key in this tooltip.
        String ns = "teldavo_black_tech";
        long capacity = MachineNumbers.energyCubeCapacity(grade);
        // The shown charge is capped at the base capacity of this grade.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".energy_cube.charge",
                        MachineMenu.figure(Math.min(charge(stack), capacity)), MachineMenu.figure(capacity))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".energy_cube.rate",
                        MachineMenu.figure(MachineNumbers.energyCubePerTick(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".energy_cube.worth",
                        MachineMenu.figure(Math.max(1L, MachineNumbers.energyCubeTimes)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".energy_cube.faces").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".store_bank").m_130940_(ChatFormatting.DARK_GRAY));
        MachineItem.carried(stack, tooltip, true);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar appears only when the stack carries some charge.
        return charge(stack) > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // MachineRules.barFill scales the charge against the grade's capacity onto a bar 13 wide.
        return MachineRules.barFill(charge(stack), MachineNumbers.energyCubeCapacity(grade), 13);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return JADE;
    }
}
