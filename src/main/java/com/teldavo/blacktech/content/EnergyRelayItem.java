package com.teldavo.blacktech.content;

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
 * The relay's item; its tooltip shows the rate for its grade.
 */
public class EnergyRelayItem extends BlockItem {
    private final int grade;

    /**
     * @param block      the relay block
     * @param grade      the relay's grade — see {@link MachineNumbers}
     * @param properties item properties
     */
    public EnergyRelayItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String k = "tooltip.teldavo_black_tech.";

        // The per-tick rate for this grade.
        tooltip.add(
                Component.m_237110_(k + "energy_relay.rate",
                                MachineMenu.figure(MachineNumbers.relayPerTick(grade)))
                        .m_130940_(ChatFormatting.GRAY)
        );

        tooltip.add(Component.m_237115_(k + "energy_relay.faces").m_130940_(ChatFormatting.DARK_GRAY));
        MachineItem.carried(stack, tooltip, false);
    }
}
