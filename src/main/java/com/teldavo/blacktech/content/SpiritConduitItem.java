/*
 * Block item for a spirit conduit of one fixed grade. It adds three tooltip lines after the
 * inherited ones: a per-second transfer rate from SpiritRules.conduitPerSecond(grade), a fixed
 * kind line, and the per-cell storage from WireRules.store(1, grade). Both numbers are formatted
 * with MachineMenu.figure.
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

/** 灵力导管的 {@link BlockItem}：在 tooltip 标出传送量、类别与可存量
 *
 * <p>关联：{@link SpiritRules#conduitPerSecond}、{@link WireRules#store}、{@link MachineMenu#figure}。
 */
public class SpiritConduitItem extends BlockItem {

    /**
     * Set once in the constructor and never changed; it is the only input to both computed tooltip
     * numbers, so items of one block with different grades show different figures.
     */
    private final int grade;

    public SpiritConduitItem(Block block, int grade, Item.Properties properties) {
        super(block, properties);
        this.grade = grade;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The super call comes first so the inherited lines stay above the added ones, which
        // always follow in the order rate, kind, storage.
        super.m_7373_(stack, level, tooltip, flag);
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".spirit_conduit.rate",
                MachineMenu.figure(SpiritRules.conduitPerSecond(grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".spirit_conduit.kind").m_130940_(ChatFormatting.DARK_GRAY));
        // 这块导管的一格里最多存多少。
        tooltip.add(Component.m_237110_("tooltip." + ns + ".wire.se.charge",
                MachineMenu.figure(WireRules.store(1, grade))).m_130940_(ChatFormatting.DARK_GRAY));
    }
}
