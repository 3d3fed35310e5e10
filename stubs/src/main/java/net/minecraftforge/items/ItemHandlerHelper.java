// Stand-in for Forge's `ItemHandlerHelper` (host): inserting into item handlers and comparing stacks.
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;

public class ItemHandlerHelper {
    /** Tries each slot in turn; returns what is left. */
    public static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.m_41619_()) return stack;
        for (int i = 0; i < dest.getSlots(); i++) {
            stack = dest.insertItem(i, stack, simulate);
            if (stack.m_41619_()) return ItemStack.f_41583_;
        }
        return stack;
    }

    /** Same item, same tags (count ignored), and the item stacks at all. */
    public static boolean canItemStacksStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_() || a.m_41720_() != b.m_41720_()) return false;
        if (!a.m_41753_()) return false;
        return ItemStack.m_150942_(a, b);
    }

    /** Same item and tags, ignoring whether it stacks. */
    public static boolean canItemStacksStackRelaxed(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_() || a.m_41720_() != b.m_41720_()) return false;
        return ItemStack.m_150942_(a, b);
    }

    public static ItemStack copyStackWithSize(ItemStack stack, int size) {
        if (size == 0) return ItemStack.f_41583_;
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(size);
        return copy;
    }

    /** First tops up stacks of the same item, then fills empty slots; returns what is left. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.m_41619_()) return stack;
        if (!stack.m_41753_()) return insertItem(inventory, stack, simulate);
        int sizeInventory = inventory.getSlots();
        for (int i = 0; i < sizeInventory; i++) {
            ItemStack slot = inventory.getStackInSlot(i);
            if (canItemStacksStackRelaxed(slot, stack)) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.m_41619_()) return ItemStack.f_41583_;
            }
        }
        for (int i = 0; i < sizeInventory; i++) {
            if (inventory.getStackInSlot(i).m_41619_()) {
                stack = inventory.insertItem(i, stack, simulate);
                if (stack.m_41619_()) return ItemStack.f_41583_;
            }
        }
        return stack;
    }

    /** Puts the stack in the player's main inventory; what does not fit is dropped at the player (server side). */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (stack.m_41619_()) return;
        IItemHandler inventory = new PlayerMainInvWrapper(player.m_150109_());
        ItemStack remainder = insertItemStacked(inventory, stack, false);
        if (!remainder.m_41619_() && !player.m_9236_().m_5776_()) {
            player.m_36176_(remainder, false);
        }
    }
}
