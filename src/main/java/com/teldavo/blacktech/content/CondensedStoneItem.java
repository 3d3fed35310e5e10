/*
 * A spirit stone made by the condenser, with one instance per grade. The grade is clamped into
 * 0..3 in both tierOf and the constructor, so the tier and the qi amount always come from the same
 * clamped index.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.SpiritStoneItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 灵晶 —— 凝晶机所结之石，按等级对应一种灵石品阶。
 */
public class CondensedStoneItem extends SpiritStoneItem {

    /** 注册名前缀。 */
    public static final String PREFIX = "condensed_";

    /** 各等所含之灵气量。 */
    public static final int[] QI = {10, 100, 1000, 10000};

    /** 等级对应之品阶；越界者夹到首尾。 */
    public static ItemTier tierOf(int grade) {
        // Out-of-range grades clamp to the ends: grade 5 becomes 3 (SUPREME) and grade -1 becomes
        // 0 (LOW).
        return switch (Math.max(0, Math.min(QI.length - 1, grade))) {
            case 0 -> ItemTier.LOW;
            case 1 -> ItemTier.MID;
            case 2 -> ItemTier.HIGH;
            default -> ItemTier.SUPREME;
        };
    }

    public CondensedStoneItem(Item.Properties props, int grade) {
        // This uses the same clamp as tierOf, so grade 7 gets QI[3] = 10000 together with SUPREME.
        super(props, tierOf(grade), QI[Math.max(0, Math.min(QI.length - 1, grade))]);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        String it = "teldavo_black_tech";
        // Two fixed lines are added after the lines from the superclass.
        tip.add(Component.m_237115_("tooltip." + it + ".condensed_stone.what")
            .m_130940_(ChatFormatting.AQUA));
        tip.add(Component.m_237115_("tooltip." + it + ".condensed_stone.heaven")
            .m_130940_(ChatFormatting.GRAY));
    }
}
