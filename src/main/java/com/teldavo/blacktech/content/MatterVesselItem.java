/*
 * Places a vessel block and, as an item, reports what the stack carries from its block entity tag,
 * using the block entity's keys and its read method. carried and carriedSe are static so any stack
 * can be inspected without placing it. The tooltip combines the two capacities of this item's
 * grade with those carried amounts.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The vessel as an item. What it carries is kept in its block entity tag,
 * and its tooltip shows its capacity and that content.
 */
public class MatterVesselItem extends BlockItem {
    /**
     * Fixed per item so the tooltip can work out capacities from the grade alone, with no block
     * entity.
     */
    private final int grade;

    public MatterVesselItem(final Block block, final int grade, final Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    /** What is inside the item, read from its block entity tag. */
    public static BigInteger[] carried(final ItemStack stack) {
        // With no block entity tag, an all-empty array comes back; otherwise the Matter sub-tag
        // goes through MatterVesselBlockEntity.read, so a corrupt entry reads as empty.
        final var data = BlockItem.m_186336_(stack);
        return data == null ? MatterRules.none() : MatterVesselBlockEntity.read(data.m_128469_(MatterVesselBlockEntity.TAG_MATTER));
    }

    public static long carriedSe(final ItemStack stack) {
        final var data = BlockItem.m_186336_(stack);
        // A negative stored value is floored to 0, the same way the block entity loads this key.
        return data == null ? 0L
                : Math.max(0L, data.m_128454_(MatterVesselBlockEntity.TAG_SPIRITUAL_ENERGY));
    }

    @Override
    public void m_7373_(final ItemStack stack, final Level level, final List<Component> tooltip,
                        final TooltipFlag flag) {
        // The two capacity lines and the two hint lines always appear; the carried lines are added
        // only for positive totals, so an empty item shows just its capacities. Matter is shown
        // twice: as MatterRules.written of its byte figure and as DenseRules.compact of the count.
        super.m_7373_(stack, level, tooltip, flag);
        final var ns = "teldavo_black_tech";
        final BigInteger space = MatterVesselBlockEntity.capacityAt(this.grade);
        tooltip.add(Component.m_237110_("tooltip." + ns + ".atomic_matter_storage.holds",
                MatterRules.written(MatterRules.bytesSpace(space)), DenseRules.compact(space)).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".atomic_matter_storage.holds_se",
                MachineMenu.figure(MatterVesselBlockEntity.seCapacityAt(this.grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".atomic_matter_storage.set").m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".atomic_matter_storage.joins").m_130940_(ChatFormatting.DARK_GRAY));
        // Sums every element, so a stack carrying any single element shows the carries line.
        final var carried = MatterRules.total(carried(stack));
        if (carried.signum() > 0) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".atomic_matter_storage.carries",
                    MatterRules.written(MatterRules.bytesUsed(carried)), DenseRules.compact(carried))
                    .m_130940_(ChatFormatting.GOLD));
        }
        final long se = carriedSe(stack);
        if (se > 0) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".atomic_matter_storage.carries_se",
                    MachineMenu.figure(se)).m_130940_(ChatFormatting.GOLD));
        }
    }
}
