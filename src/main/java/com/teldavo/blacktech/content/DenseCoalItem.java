/*
 * Defines a coal item of fixed dense tier whose coal content, furnace burn time and tooltip are
 * all looked up from DenseRules by that tier. tierOf also ranks any stack, placing coal-tagged
 * items on the same scale at tier 1.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * A coal compressed again and again. Its numbers all come from {@link DenseRules}; the item only carries its tier.
 */
public class DenseCoalItem extends Item {
    private final int tier;

    public DenseCoalItem(int tier, Properties properties) {
        super(properties);
        // The tier is clamped once here, so every later DenseRules lookup receives the clamped
        // value rather than the raw argument.
        this.tier = DenseRules.clampTier(tier);
    }

    public int tier() {
        return tier;
    }

    public BigInteger coal() {
        return DenseRules.coalIn(tier);
    }

    /** The tier a stack carries: its own for the dense line, 1 for anything tagged as coal, 0 otherwise. */
    public static int tierOf(ItemStack stack) {
        // Null and empty stacks rank 0, the same as anything that is neither dense coal nor tagged
        // as coal.
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        if (stack.m_41720_() instanceof DenseCoalItem dense) {
            return dense.tier();
        }
        return stack.m_204117_(ItemTags.f_13160_) ? 1 : 0;
    }

    @Override
    public int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        // This can be 0 for some tiers. The tooltip's furnace line appears only when it is above
        // 0.
        return DenseRules.furnaceTicks(tier);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        String ns = "teldavo_black_tech";
        lines.add(Component.m_237110_("tooltip." + ns + ".dense_coal.holds", new Object[]{ DenseRules.compact(coal()) }).m_130940_(ChatFormatting.GRAY));
        // Names what one item was pressed from. Tiers up to 2 name plain coal; higher tiers name
        // the dense coal one tier below, so tier 5 uses DenseRules.coalName(4).
        Component below = tier - 1 <= 1
                ? Component.m_237115_("tooltip." + ns + ".dense_coal.coal")
                : Component.m_237115_("item." + ns + "." + DenseRules.coalName(tier - 1));
        // 37 is the same count as the press grid slots that DensePressing reads and reports as its
        // slot total.
        lines.add(Component.m_237110_("tooltip." + ns + ".dense_coal.pressed", new Object[]{ 37, below }).m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip." + ns + ".dense_coal.burns").m_130940_(ChatFormatting.DARK_GRAY));
        if (DenseRules.furnaceTicks(tier) > 0) {
            lines.add(Component.m_237115_("tooltip." + ns + ".dense_coal.furnace").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
