/*
 * Block item for the spirit cube that reads the stable charge saved in the stack's block-entity
 * tag and uses it for the tooltip and a charge bar in jade colour. The grade is fixed at
 * construction and picks the capacity through SpiritRules.cubeStore. The raw pool is not read
 * here.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * 灵能方块物品：从方块实体 NBT 读取携带的稳定灵能存量，用于 tooltip 与存量条。
 */
public class SpiritualEnergyCubeItem extends BlockItem {

    /** 存量条颜色（玉色）。 */
    private static final int JADE = 0x349669;

    private final int grade;

    public SpiritualEnergyCubeItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    /** 携带的稳定灵能存量；缺键=0，负值压零。 */
    public static long charge(ItemStack stack) {
        // A stack without block-entity data has 0 charge, and negative stored values also count as
        // 0.
        CompoundTag tag = BlockItem.m_186336_(stack);
        return tag == null ? 0 : Math.max(0, tag.m_128454_(SpiritualEnergyCubeBlockEntity.TAG_SPIRITUAL_ENERGY));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // 档位属性行
        SpiritualEnergyCubeBlockEntity.gradeLines(grade, charge(stack), tooltip);
        // Grade lines come first, then the carried-machine lines from MachineItem.carried.
        MachineItem.carried(stack, tooltip, true);
    }

    public boolean m_142522_(ItemStack stack) {
        // The bar is shown only when the stack carries some stable charge.
        return charge(stack) > 0;
    }

    public int m_142158_(ItemStack stack) {
        // The fill is scaled to 13 steps against this grade's capacity.
        return MachineRules.barFill(charge(stack), SpiritRules.cubeStore(grade), 13);
    }

    public int m_142159_(ItemStack stack) {
        return JADE;
    }
}
