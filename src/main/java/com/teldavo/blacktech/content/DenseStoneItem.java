/*
 * Represents a dense spirit stone block as an item that knows its stone grade and its density,
 * clamped to 1 to 6 when built. Its worth is the Qi of one stone of the grade, found through
 * CondenserBlockEntity.stoneOf and StoneWorth.qiOf, multiplied by DenseRules.stonesIn, with a
 * BigInteger and a saturating long form. The overridden tooltip method appends lines for the stone
 * count, the worth, what the block is pressed from and a burn note, building its numbers with
 * DenseRules.compact.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.item.SpiritStoneItem;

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
 * A dense spirit stone block item — it carries its stone grade and density.
 */
public class DenseStoneItem extends BlockItem {

    private final String grade;
    private final int density;

    public DenseStoneItem(Block block, String grade, int density, Item.Properties props) {
        super(block, props);
        this.grade = grade;
        // Clamping here keeps every later use of density inside 1 to 6.
        this.density = DenseRules.clampDensity(density);
    }

    public String grade() { return grade; }
    public int density() { return density; }

    /**
     * The lookup may return null; stoneQi and the tooltip both check for that.
     */
    public SpiritStoneItem stone() { return CondenserBlockEntity.stoneOf(grade); }

    /** The Qi of one spirit stone of this grade. */
    public long stoneQi() {
        SpiritStoneItem s = stone();
        // With no stone found for the grade, the Qi is 0, so worth and qi are both zero.
        return s == null ? 0 : StoneWorth.qiOf(new ItemStack(s));
    }

    /** This block's worth in base units of its own grade. */
    public BigInteger worth() { return DenseRules.blockWorth(stoneQi(), density); }

    /** The same worth as a long (saturating). */
    public long qi() { return DenseRules.blockQi(stoneQi(), density); }

    @Override
    public void m_7373_(ItemStack stack, Level level,
                        List<Component> tip, TooltipFlag flag) {
        // The parent's lines come first, and the four lines below are appended after them.
        super.m_7373_(stack, level, tip, flag);
        String ns = "teldavo_black_tech";
        SpiritStoneItem stone = stone();
        // When no stone is found, the raw grade string stands in for the stone's name.
        Component stoneName = stone != null ? stone.m_41466_()
                : Component.m_237113_(grade);
        tip.add(Component.m_237110_("tooltip." + ns + ".dense_stone.holds",
                        DenseRules.compact(DenseRules.stonesIn(density)), stoneName)
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237110_("tooltip." + ns + ".dense_stone.worth",
                        DenseRules.compact(worth()))
                .m_130940_(ChatFormatting.GRAY));
        // Density 1 is pressed from the stones themselves; a higher density names the block one
        // step lower, so density 2 points to the unsuffixed block and density 3 to
        // "block.teldavo_black_tech.dense_<grade>_spirit_stone_block_2".
        Component below = density <= 1 ? stoneName : Component.m_237115_(
                "block." + ns + "." + DenseRules.blockName(grade, density - 1));
        tip.add(Component.m_237110_("tooltip." + ns + ".dense_coal.pressed",
                        DenseRules.PER_PRESS, below)
                .m_130940_(ChatFormatting.DARK_GRAY));
        tip.add(Component.m_237115_("tooltip." + ns + ".dense_stone.burns")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
