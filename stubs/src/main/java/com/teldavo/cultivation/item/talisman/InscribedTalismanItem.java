// Replacement for the cultivation mod's `InscribedTalismanItem`: only the members this mod calls.
package com.teldavo.cultivation.item.talisman;

import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A finished talisman: paper with a plan of glyphs drawn on it (kept in the stack's tag). */
public class InscribedTalismanItem extends Item {
    /** The tag key of a talisman's own name, given by whoever drew it. */
    public static final String EXPLICIT_NAME = "ExplicitName";

    /** The registered talisman item, once the registry built it. */
    private static volatile InscribedTalismanItem registered;

    public InscribedTalismanItem(Item.Properties properties) {
        super(properties);
        registered = this;
    }

    /** A talisman carrying this plan; empty when no talisman item is registered. */
    public static ItemStack create(TalismanPlan plan) {
        InscribedTalismanItem item = registered;
        if (item == null || plan == null) return ItemStack.f_41583_; // EMPTY
        ItemStack stack = new ItemStack(item);
        TalismanPlanCodec.write(plan, stack.m_41784_()); // getOrCreateTag
        return stack;
    }

    /** A talisman carrying this plan under the given name. */
    public static ItemStack create(TalismanPlan plan, String name) {
        ItemStack stack = create(plan);
        if (!stack.m_41619_() && name != null && !name.isEmpty()) { // isEmpty
            stack.m_41784_().m_128359_(EXPLICIT_NAME, name); // getOrCreateTag, putString
        }
        return stack;
    }
}
