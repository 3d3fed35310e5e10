// Stand-in for Minecraft's `ItemLike` (host): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item (items, blocks). */
public interface ItemLike {
    Item m_5456_(); // asItem
}
