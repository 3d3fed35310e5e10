// Stand-in for Forge's `IItemHandler` (host): a set of item slots that can be inserted into and extracted from.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    /** The stack in a slot; callers must not change it. */
    ItemStack getStackInSlot(int slot);

    /** Puts the stack in; returns what did not fit (simulate: change nothing). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to amount out of the slot; returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}
