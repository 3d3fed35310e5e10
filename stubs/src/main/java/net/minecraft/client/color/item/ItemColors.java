// Stand-in for Minecraft's `ItemColors` (host): only the members this mod calls.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The tint colour each item gives its tinted layers (-1 for none). */
public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    /** Host (Forge's item colour event): sets the tint of the items. */
    public void m_92689_(ItemColor color, ItemLike... items) { // register
        for (ItemLike item : items) colors.put(item.m_5456_(), color);
    }

    public int m_92676_(ItemStack stack, int tintIndex) { // getColor
        ItemColor color = colors.get(stack.m_41720_());
        return color == null ? -1 : color.m_92671_(stack, tintIndex);
    }

    /** One item's tint. */
    @FunctionalInterface
    public interface ItemColor {
        int m_92671_(ItemStack stack, int tintIndex); // getColor
    }
}
