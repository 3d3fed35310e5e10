/*
 * Builds the tooltip for a screen's item from the kind and grade given at construction, plus the
 * "Screen" compound on the stack when it has one. Lines are always added in the same order: the
 * kind's description, a full-size note, a reach or mark line, power figures when
 * ScreenRules.powerNeeded is set, and finally a linked or unlinked line. reachWords turns a reach
 * count into text, with -1 read as no limit.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The item of a screen block; its tooltip states the kind, reach, power needs and link.
 */
public class ScreenItem extends BlockItem {

    /**
     * kind picks the translation key and, through ScreenRules.needsLink, which reach line is
     * shown.
     */
    private final String kind;
    /**
     * Used as given, not clamped as ScreenBlock clamps its grade.
     */
    private final int grade;

    public ScreenItem(Block block, String kind, int grade, Item.Properties properties) {
        super(block, properties);
        this.kind = kind;
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        super.m_7373_(stack, level, lines, flag);
        final String ns = "teldavo_black_tech";
        // Each kind needs its own key; for example, "led_screen" looks up
        // tooltip.teldavo_black_tech.led_screen.
        lines.add(Component.m_237115_("tooltip." + ns + "." + kind).m_130940_(ChatFormatting.GRAY));

        // Whether the screen is full size is read from the block this item places; the item itself
        // does not store it.
        if (m_40614_() instanceof ScreenBlock screen && screen.full()) {
            lines.add(Component.m_237115_("tooltip." + ns + ".screen.full").m_130940_(ChatFormatting.GRAY));
        }

        if (ScreenRules.needsLink(kind)) {
            lines.add(Component
                .m_237110_("tooltip." + ns + ".screen.reach", reachWords(ScreenRules.reach(grade)))
                .m_130940_(ChatFormatting.DARK_AQUA));
        } else {
            // Kinds that need no link show the mark line instead, with a literal "#" as its first
            // argument and the grade's reach as its second.
            lines.add(Component.m_237110_("tooltip." + ns + ".text_screen.mark", "#", reachWords(ScreenRules.reach(grade)))
                .m_130940_(ChatFormatting.DARK_AQUA));
        }

        CompoundTag tag = m_186336_(stack);
        // When the stack has no tag, screenTag stays null, and the lines below read that as no
        // stored reserve and no link.
        CompoundTag screenTag = tag == null ? null : tag.m_128469_("Screen");

        // Power figures, shown only when screens need power.
        if (ScreenRules.powerNeeded) {
            // The figures shown are a fixed 10, the least working cost and the dearest cost.
            lines.add(Component.m_237110_("tooltip." + ns + ".screen.power",
                ScreenRules.figure(10L),
                ScreenRules.figure(ScreenPowerRules.leastWorking()),
                ScreenRules.figure(ScreenPowerRules.dearest()))
                .m_130940_(ChatFormatting.GOLD));
            if (ScreenPowerRules.bornCharged(grade)) {
                // The presence of Reserve is passed separately from its value, so reserveOf can
                // tell a missing entry from a stored 0.
                long left = ScreenPowerRules.reserveOf(grade,
                    screenTag != null && screenTag.m_128441_("Reserve"),
                    screenTag == null ? 0 : screenTag.m_128454_("Reserve"));
                lines.add(Component.m_237110_("tooltip." + ns + ".screen.born",
                    ScreenRules.figure(left), ScreenRules.figure(ScreenPowerRules.joulesOfFe(left)))
                    .m_130940_(ChatFormatting.GREEN));
            }
        }

        // A stack counts as linked only when LinkWorld is a non-empty string; the position comes
        // from the long LinkPos through BlockPos.m_122022_.
        if (screenTag != null && !screenTag.m_128461_("LinkWorld").isEmpty()) {
            BlockPos at = BlockPos.m_122022_(screenTag.m_128454_("LinkPos"));
            lines.add(Component.m_237110_("tooltip." + ns + ".screen.linked", at.m_123341_(), at.m_123342_(), at.m_123343_())
                .m_130940_(ChatFormatting.AQUA));
        } else {
            lines.add(Component.m_237115_("tooltip." + ns + ".screen.unlinked").m_130940_(ChatFormatting.GRAY));
        }
    }

    public static Component reachWords(int reach) {
        final String ns = "teldavo_black_tech";
        // -1 stands for no reach limit.
        if (reach == -1) {
            return Component.m_237115_("screen." + ns + ".reach.anywhere");
        }
        // For example, a reach of 32 is shown as ScreenRules.figure(32) inside the reach.blocks
        // text.
        return Component.m_237110_("screen." + ns + ".reach.blocks", ScreenRules.figure(reach));
    }
}
