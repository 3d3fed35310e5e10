/*
 * Fills a powered door item's tooltip with its kind, strength, power figures and a usage hint, all
 * looked up in PoweredDoorRules from the block's grade and kind. When the stack carries saved door
 * data with an owner name, it adds that owner and the stored FE.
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

/** 电力门的物品；提示里列出款式、强度与电力。 */
public class PoweredDoorItem extends BlockItem {

    public PoweredDoorItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Items whose block is not a PoweredDoorBlock get no extra lines.
        if (!(m_40614_() instanceof PoweredDoorBlock door)) return;
        String ns = "teldavo_black_tech";
        int grade = door.grade();
        // 种类
        tooltip.add(Component.m_237115_("tooltip." + ns + ".powered_door." + door.kind())
                .m_130940_(ChatFormatting.GRAY));
        // 强度
        if (grade == 4) {
            // The top grade can never be broken by a blast (see PoweredDoorRules.broken), so it
            // shows one label in place of its numbers.
            tooltip.add(Component.m_237115_("tooltip." + ns + ".powered_door.immortal")
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            // Hardness and blast resistance are floats cast to long for MachineMenu.figure, which
            // drops any fraction.
            tooltip.add(Component.m_237110_("tooltip." + ns + ".powered_door.strength",
                    MachineMenu.figure((long) PoweredDoorRules.hardness(grade)),
                    MachineMenu.figure((long) PoweredDoorRules.blastResistance(grade)))
                    .m_130940_(ChatFormatting.GRAY));
        }
        // 电力：开一次的价、存储、注入上限
        tooltip.add(Component.m_237110_("tooltip." + ns + ".powered_door.power",
                MachineMenu.figure(PoweredDoorRules.openPrice(grade)),
                MachineMenu.figure(PoweredDoorRules.store(grade)),
                MachineMenu.figure(PoweredDoorRules.receive(grade)))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".powered_door.use")
                .m_130940_(ChatFormatting.DARK_GRAY));
        // 带着门里数据的物品：主人与存电
        CompoundTag carried = m_186336_(stack);
        // These keys match the block entity's TAG_OWNER_NAME and TAG_ENERGY. An owner name is
        // saved only for an owned door, so an unowned stack shows no carried line even if it holds
        // energy.
        if (carried != null && carried.m_128441_("OwnerName")) {
            tooltip.add(Component.m_237110_("tooltip." + ns + ".powered_door.carried",
                    carried.m_128461_("OwnerName"),
                    MachineMenu.figure(carried.m_128454_("ForgeEnergy")))
                    .m_130940_(ChatFormatting.AQUA));
        }
    }
}
