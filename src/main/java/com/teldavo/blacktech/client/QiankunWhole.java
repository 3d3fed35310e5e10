/*
 * Applies a batch of slot and count pairs to the chest menu open on the client. It changes only
 * the count of stacks already in those slots.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.QiankunChestMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 按收到的“格-量”配对，更新当前乾坤箱菜单中对应格子的物品数量。
 */
public final class QiankunWhole {
    private QiankunWhole() {
    }

    public static void arrive(int windowId, int[] slots, int[] counts) {
        Player player = Minecraft.m_91087_().f_91074_;
        // The batch is dropped unless a player exists and the open menu is a QiankunChestMenu with
        // the same container id. A batch for any other window therefore does nothing.
        if (player == null || !(player.f_36096_ instanceof QiankunChestMenu menu)
                || menu.f_38840_ != windowId) {
            return;
        }
        // Pairs run to the shorter array. Out-of-range slots, empty stacks and counts of zero or
        // less are skipped, so no entry can clear a slot.
        for (int i = 0; i < slots.length && i < counts.length; i++) {
            int slot = slots[i];
            if (slot < 0 || slot >= menu.f_38839_.size()) {
                continue;
            }
            Slot s = menu.m_38853_(slot);
            ItemStack stack = s.m_7993_();
            if (stack.m_41619_() || counts[i] <= 0) {
                continue;
            }
            s.m_5852_(stack.m_255036_(counts[i]));
        }
    }
}
