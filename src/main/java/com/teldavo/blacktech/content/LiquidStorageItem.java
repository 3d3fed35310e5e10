/*
 * Block item for the liquid store that adds spec and contents lines to its tooltip. The specs come
 * straight from LiquidRules for the grade given at registration. The contents are rebuilt on every
 * tooltip call by reading the item's block entity data into a fresh ledger, using the same reader
 * the block entity uses.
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
 * 液体仓物品：普通 BlockItem，另在提示里显示规格与所带的存货。
 */
public class LiquidStorageItem extends BlockItem {

    private final int grade;

    public LiquidStorageItem(Block block, int grade, Item.Properties props) {
        super(block, props);
        this.grade = grade;
    }

    /** 物品所带的账（从 BlockEntityTag 读入）。 */
    public static DigitalRules.Share<FluidKey> carried(net.minecraft.world.item.ItemStack stack,
                                                       int grade) {
        DigitalRules.Share<FluidKey> share = new DigitalRules.Share<>(
                LiquidRules.places(grade), LiquidRules.each(grade));
        // With no stored block entity data, the fresh ledger stays empty.
        CompoundTag tag = BlockItem.m_186336_(stack);
        if (tag != null)
            LiquidStorageBlockEntity.read(tag.m_128437_(LiquidStorageBlockEntity.TAG_LIQUIDS, 10), share);
        return share;
    }

    @Override
    public void m_7373_(net.minecraft.world.item.ItemStack stack, Level level,
                       List<Component> tip, TooltipFlag flag) {
        super.m_7373_(stack, level, tip, flag);
        String ns = "teldavo_black_tech";
        int places = LiquidRules.places(grade);
        long each = LiquidRules.each(grade);
        tip.add(Component.m_237110_("tooltip." + ns + ".liquid_storage.holds",
                MachineMenu.figure(places), MachineMenu.figure(each),
                DigitalRules.bytes(LiquidRules.space(places, each))).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("tooltip." + ns + ".liquid_storage.use").m_130940_(ChatFormatting.DARK_GRAY));
        tip.add(Component.m_237115_("tooltip." + ns + ".liquid_storage.joins").m_130940_(ChatFormatting.DARK_GRAY));

        // Since read always marks liquid storage as moved, building this tooltip also calls
        // LiquidStore.moved every time.
        DigitalRules.Share<FluidKey> carried = carried(stack, grade);
        // The carries line appears only when at least one place is used.
        if (carried.used() > 0)
            tip.add(Component.m_237110_("tooltip." + ns + ".liquid_storage.carries",
                    MachineMenu.figure(carried.things()), MachineMenu.figure(carried.used()))
                    .m_130940_(ChatFormatting.GOLD));
    }
}
