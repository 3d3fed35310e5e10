// Stand-in for Minecraft's `ContainerSynchronizer` (host): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** Receives a menu's changes to send to the player's screen. */
public interface ContainerSynchronizer {
    void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items, ItemStack carried, int[] data); // sendInitialData

    void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack); // sendSlotChange

    void m_142529_(AbstractContainerMenu menu, ItemStack carried); // sendCarriedChange

    void m_142145_(AbstractContainerMenu menu, int index, int value); // sendDataChange
}
