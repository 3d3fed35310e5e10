/*
 * Item that stands for one ore index. Its grade comes from MatterRules, and its tooltip states the
 * SE cost of extracting one at that grade.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A compiled ore: remembers which ore it stands for, and its tooltip shows the SE it takes to
 * extract one from it.
 */
public class CompiledOreItem extends Item {
    private final int ore;

    public CompiledOreItem(int ore, Properties props) {
        super(props);
        // The index is clamped into 0 to MatterRules.ores() minus 1. An id of -3 becomes 0, and an
        // id past the end becomes the last ore.
        this.ore = Math.max(0, Math.min(MatterRules.ores() - 1, ore));
    }

    public int ore() {
        return ore;
    }

    public int grade() {
        return MatterRules.oreGrade(ore);
    }

    @Override
    public void m_7373_(ItemStack stack, @javax.annotation.Nullable Level level, List<Component> lines, TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        String key = "tooltip.teldavo_black_tech.compiled_ore.";
        lines.add(Component.m_237115_(key + "what").m_130940_(ChatFormatting.GRAY));
        // The fixed 1 is the count extracted. The SE figure is formatted by
        // MachineBlockEntity.figure for that ore's grade.
        lines.add(Component.m_237110_(key + "draw",
                1, MachineBlockEntity.figure(MatterRules.extractSe(grade())))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
