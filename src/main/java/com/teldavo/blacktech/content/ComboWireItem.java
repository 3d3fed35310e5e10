/*
 * Block item for a combo wire that keeps two current ids and a grade. Its tooltip describes each
 * current in turn: the transfer rate, then the charge when WireRules gives a positive store. It
 * ends with one closing combo line.
 */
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
 * The item of a combo wire; its tooltip lists the rate and charge of both carried currents.
 */
public class ComboWireItem extends BlockItem {
    private final int current;
    private final int second;
    private final int grade;

    public ComboWireItem(Block block, int current, int second, int grade, Item.Properties props) {
        super(block, props);
        this.current = current;
        this.second = second;
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, @javax.annotation.Nullable Level level, List<Component> tips, TooltipFlag flag) {
        super.m_7373_(stack, level, tips, flag);
        // Both currents are described the same way, the first and then the second. The key path
        // for each is chosen by WireRules.current.
        for (int carried : new int[]{current, second}) {
            String path = "tooltip.teldavo_black_tech.wire." + WireRules.current(carried);
            tips.add(Component.m_237110_(path + ".rate",
                    MachineMenu.figure(WireRules.rate(carried, grade))).m_130940_(ChatFormatting.GRAY));
            long store = WireRules.store(carried, grade);
            // A zero or negative store means that current holds no charge at this grade, so its
            // charge line is left out.
            if (store > 0) {
                tips.add(Component.m_237110_(path + ".charge", MachineMenu.figure(store))
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
        tips.add(Component.m_237115_("tooltip.teldavo_black_tech.wire.combo").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
