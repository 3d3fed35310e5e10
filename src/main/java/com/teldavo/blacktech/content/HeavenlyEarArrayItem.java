/*
 * Defines an item that cannot stack and carries a fixed grade, clamped to 0..4. Its hearing range
 * is computed from the configured base reach and that grade, and is shown in the tooltip.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.BroadbandConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 耳阵：不可堆叠，按级别决定能听到的范围。
 */
public class HeavenlyEarArrayItem extends Item {

    /** 级别，夹在 0..4。 */
    private final int grade;

    public HeavenlyEarArrayItem(int grade, Properties properties) {
        // Max stack size is forced to 1 whatever properties are passed.
        super(properties.m_41487_(1));
        // Out-of-range grades are pinned, so 7 becomes 4 and −1 becomes 0.
        this.grade = Math.max(0, Math.min(4, grade));
    }

    public int grade() {
        return grade;
    }

    /** 这一件能听到的范围，由配置的基准和级别算出。 */
    public int hearing() {
        // The config is read on each call, so a changed base reach shows up at once.
        return BroadbandRules.earHearing(BroadbandConfig.earReach(), grade);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        String id = "teldavo_black_tech";
        // A grey line with the range figure, then a dark-grey line with usage text.
        tooltip.add(Component.m_237110_("tooltip." + id + ".heavenly_ear_array.hears",
                MachineMenu.figure(hearing())).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + id + ".heavenly_ear_array.how").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
