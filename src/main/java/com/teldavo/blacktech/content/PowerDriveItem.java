/*
 * Item that keeps an energy charge in its NBT under Charge, with a capacity looked up from
 * DriveRules for its normalized size. The static charge reader clamps to that capacity; the writer
 * stores positive values as given and clears the key, and the whole tag once it is empty, when the
 * value is not positive. Bar visibility, bar width and tooltip all read through these helpers.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * 能量硬盘。电量存在物品 NBT 的 {@code Charge} 里，容量由尺寸决定；读出时夹在容量以内。
 */
public class PowerDriveItem extends Item {
    public static final String TAG_CHARGE = "Charge";
    private final int size;

    public PowerDriveItem(int size, Properties props) {
        super(props.m_41487_(1));
        // Size is normalized by DriveRules.size first, so capacity lookups always see the
        // normalized value.
        this.size = DriveRules.size(size);
    }

    public int size() {
        return size;
    }

    public static boolean is(ItemStack stack) {
        // Null stacks, stacks for which m_41619_ is true, and other items all return false.
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof PowerDriveItem;
    }

    /** 这块硬盘装得下多少能量。 */
    public static long capacity(ItemStack stack) {
        // Any stack that is not a drive has capacity 0.
        return is(stack) ? DriveRules.powerCapacity(((PowerDriveItem) stack.m_41720_()).size()) : 0;
    }

    /** 它装着多少。 */
    public static long charge(ItemStack stack) {
        CompoundTag t = stack == null ? null : stack.m_41783_();
        if (t == null) {
            return 0;
        }
        // Clamped on read: Charge 500 in a drive of capacity 300 reads as 300, a negative value
        // reads 0, and a non-drive stack always reads 0 because its capacity is 0.
        return Math.max(0, Math.min(capacity(stack), t.m_128454_(TAG_CHARGE)));
    }

    /** 写入。归零时移除该项，tag 空了就整个去掉。 */
    public static void charge(ItemStack stack, long q) {
        if (!is(stack)) {
            return;
        }
        if (q > 0) {
            // Stored unclamped. A value above capacity stays in NBT and is only cut back when
            // read.
            stack.m_41784_().m_128356_(TAG_CHARGE, q);
        } else if (stack.m_41783_() != null) {
            stack.m_41749_(TAG_CHARGE);
            // An emptied tag is removed entirely instead of being left as an empty compound.
            if (stack.m_41783_() != null && stack.m_41783_().m_128456_()) {
                stack.m_41751_(null);
            }
        }
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar shows only while the charge read back is above 0.
        return charge(stack) > 0;
    }

    /** 耐久条：装得越多越满。 */
    @Override
    public int m_142158_(ItemStack stack) {
        long cap = capacity(stack);
        if (cap <= 0) {
            return 0;
        }
        // Width out of 13: charge 150 of capacity 300 gives round(6.5) = 7.
        return (int) Math.round(13.0 * charge(stack) / cap);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // The bar color is fixed and does not depend on charge.
        return BAR;
    }

    private static final int ONE = 1;
    private static final int BAR = 0x40D296;

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        String id = "teldavo_black_tech";
        // Both numbers go through the clamping helpers, so the tooltip never shows more than
        // capacity.
        tip.add(Component.m_237110_("tooltip." + id + ".power_drive.holds",
                MachineMenu.figure(charge(stack)),
                MachineMenu.figure(capacity(stack))).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("tooltip." + id + ".power_drive.how").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
