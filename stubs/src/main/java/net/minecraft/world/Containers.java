// Stand-in for Minecraft's `Containers` (host): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spills items into the level as item entities. */
public class Containers {
    public static void m_19002_(Level level, BlockPos pos, Container container) { // dropContents
        for (int i = 0; i < container.m_6643_(); i++) m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), container.m_8020_(i));
    }

    public static void m_19010_(Level level, BlockPos pos, NonNullList<ItemStack> stacks) { // dropContents(list)
        for (ItemStack stack : stacks) m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
    }

    /** Drops the stack near (x, y, z) in parts of up to a stack each; the given stack ends empty. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) { // dropItemStack
        while (!stack.m_41619_()) {
            ItemStack part = stack.m_41620_(Math.max(1, Math.min(stack.m_41613_(), stack.m_41741_())));
            level.m_7967_(new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, part));
        }
    }
}
