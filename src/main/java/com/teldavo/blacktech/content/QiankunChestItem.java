/*
 * A chest item that reports its own capacity, its fused-cube capacity and a breaking note in the
 * tooltip. When the item carries saved contents, the tooltip also shows how much it holds. The
 * carries check lets other code tell a filled chest stack from an empty one.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.QiankunConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Holding a chest still tells you what's in it. */
public class QiankunChestItem extends BlockItem {

    /**
     * Copied from the block at construction and used to look up this grade's slot count in
     * QiankunConfig.
     */
    private final int grade;

    public QiankunChestItem(QiankunChestBlock block, Item.Properties properties) {
        super(block, properties);
        this.grade = block.grade();
    }

    public static boolean carries(ItemStack stack) {
        // False for a null stack and for any item that is not a QiankunChestItem.
        if (stack == null || !(stack.m_41720_() instanceof QiankunChestItem)) {
            return false;
        }
        CompoundTag data = BlockItem.m_186336_(stack);
        // True only when the stack has block entity data and its Items list is not empty.
        return data != null && !data.m_128437_("Items", 10).isEmpty();
    }

    // Cannot be put inside container items.
    @Override
    public boolean m_142095_() {
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";
        int largest = QiankunConfig.largestCube();
        int slots = QiankunConfig.slots(grade);
        tooltip.add(Component.m_237110_("tooltip." + ns + ".qiankun_chest.holds", MachineMenu.figure(slots))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".qiankun_chest.fuses",
                MachineMenu.figure(largest), MachineMenu.figure(QiankunRules.chestSlots(largest * largest * largest, slots)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".qiankun_chest.broken").m_130940_(ChatFormatting.DARK_GRAY));
        CompoundTag data = BlockItem.m_186336_(stack);
        // A stack with no block entity data, or with an empty Items list, stops after the three
        // fixed lines.
        if (data == null) {
            return;
        }
        ListTag items = data.m_128437_("Items", 10);
        if (items.isEmpty()) {
            return;
        }
        // Adds up savedCount over every saved entry in a long. For example, entries of 64 and 10
        // give 74 things across 2 entries.
        long things = 0;
        for (int i = 0; i < items.size(); i++) {
            things += QiankunChestBlockEntity.savedCount(items.m_128728_(i));
        }
        tooltip.add(Component.m_237110_("tooltip." + ns + ".qiankun_chest.carries",
                        MachineMenu.figure(things), MachineMenu.figure(items.size()))
                .m_130940_(ChatFormatting.GOLD));
    }
}
