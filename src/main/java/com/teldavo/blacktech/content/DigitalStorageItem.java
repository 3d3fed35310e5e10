/*
 * Item form of the storage block. Its tooltip reports the grade's capacity and how much a stack
 * carries in its block data. carried rebuilds that content into a fresh share through the block
 * entity's read helper, so the same place and count rules apply as when the block loads.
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

public class DigitalStorageItem extends BlockItem {

    private final int grade;

    public DigitalStorageItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    /**
     * Reads the things a storage stack carries in its block data into a
     * share of the given grade.
     */
    public static DigitalRules.Share<ItemKey> carried(ItemStack stack, int grade) {
        DigitalRules.Share<ItemKey> share = new DigitalRules.Share<>(
                DigitalRules.places(grade), DigitalRules.each(grade));
        // A stack with no block data gives an empty share, and the tooltip then leaves out the
        // carried line.
        CompoundTag data = BlockItem.m_186336_(stack);
        if (data != null) DigitalStorageBlockEntity.read(data.m_128437_(DigitalStorageBlockEntity.TAG_THINGS, 10), share);
        return share;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";
        // Capacity depends on the grade alone: places and each per place, with the total space
        // formatted by DigitalRules.bytes.
        int places = DigitalRules.places(grade);
        long each = DigitalRules.each(grade);
        tooltip.add(Component.m_237110_("tooltip." + ns + ".digital_storage.holds",
                new Object[]{MachineMenu.figure(places), MachineMenu.figure(each),
                DigitalRules.bytes(DigitalRules.space(places, each))}).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".digital_storage.use").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".digital_storage.joins").m_130940_(ChatFormatting.DARK_GRAY));
        DigitalRules.Share<ItemKey> carried = carried(stack, grade);
        // Shown only when at least one place is filled, with the total things and the number of
        // filled places.
        if (carried.used() > 0) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".digital_storage.carries",
                    new Object[]{MachineMenu.figure(carried.things()), MachineMenu.figure(carried.used())})
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

}
