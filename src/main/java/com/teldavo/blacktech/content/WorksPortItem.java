/*
 * Builds the block item for the works port, with one item for each way sharing one block. Placing
 * the out item sets the OUT property; the out item also gets its own name and stays out of the
 * block-to-item map. Tooltip lines are keyed by way.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 外侧槽的物品：两零件（进/出）各一件。
 */
public class WorksPortItem extends BlockItem {

    /**
     * Compared only with WorksPortRules.OUT; any other value makes this behave as the in item.
     */
    private final String way;

    public WorksPortItem(Block block, Properties props, String way) {
        super(block, props);
        this.way = way;
    }

    @Override
    protected BlockState m_5965_(BlockPlaceContext ctx) {
        BlockState s = super.m_5965_(ctx);
        // A null state means placement was refused; a state without OUT is left as the block chose
        // it.
        if (s != null && s.m_61138_(WorksPortBlock.OUT)) {
            s = s.m_61124_(WorksPortBlock.OUT, WorksPortRules.OUT.equals(way));
        }
        return s;
    }

    /** 出槽与进槽共用同一方块，只让进槽占「方块↔物品」映射。 */
    @Override
    public void m_6192_(Map<Block, Item> map, Item item) {
        // Only the in item claims the shared block, so the out item cannot overwrite its entry.
        if (!WorksPortRules.OUT.equals(way)) super.m_6192_(map, item);
    }

    @Override
    public void removeFromBlockToItemMap(Map<Block, Item> map, Item item) {
        // Kept symmetric with registration, so removing the out item never deletes the in item's
        // mapping.
        if (!WorksPortRules.OUT.equals(way)) super.removeFromBlockToItemMap(map, item);
    }

    @Override
    public String m_5524_() {
        // 「进」复用方块名；「出」是另一件零件——自己的名，才叫得出是哪根管。
        return WorksPortRules.OUT.equals(way) ? "item.teldavo_black_tech.works_output_port"
                : super.m_5524_();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        // The way is the key suffix, so the out item reads "…works_port.out".
        tip.add(Component.m_237115_("tooltip.teldavo_black_tech.works_port." + way).m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("tooltip.teldavo_black_tech.works_port.where").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
