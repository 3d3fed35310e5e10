// Stand-in for Minecraft's `ItemUtils` (host): only the members this mod calls.
package net.minecraft.world.item;

import java.util.stream.Stream;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public class ItemUtils {
    /** Spills the stacks of a destroyed container item where its item entity lies. */
    public static void m_150952_(ItemEntity entity, Stream<ItemStack> contents) { // onContainerDestroyed
        Level level = entity.m_9236_();
        if (level == null || level.m_5776_()) return;
        contents.forEach(stack -> level.m_7967_(new ItemEntity(level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), stack)));
    }
}
