/*
 * Moves the tray's first slot into one neighbouring item handler per call, trying sides in
 * Direction.values() order and keeping in the tray whatever the neighbour refuses.
 */
package com.teldavo.blacktech.content;

import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/** Pushes a machine's output tray into neighbouring item handlers. */
public final class StoneOutlet {

    private StoneOutlet() {
    }

    /**
     * Inserts the tray's first slot into the first allowed neighbour that
     * accepts any of it.
     *
     * @param gives which direction indices the machine may push into
     * @return whether anything was moved
     */
    public static boolean push(Level level, BlockPos pos, ItemStackHandler tray, IntPredicate gives) {
        ItemStack waiting = tray.getStackInSlot(0);
        if (level == null || waiting.m_41619_()) {
            return false;
        }
        for (Direction side : Direction.values()) {
            // A side is skipped if gives rejects its m_122411_() index or if level.m_46749_ fails
            // for the neighbouring position; both checks come before the block entity lookup.
            if (!gives.test(side.m_122411_()) || !level.m_46749_(pos.m_121945_(side))) {
                continue;
            }
            BlockEntity neighbour = level.m_7702_(pos.m_121945_(side));
            if (neighbour == null) {
                continue;
            }
            IItemHandler inventory = neighbour
                    .getCapability(ForgeCapabilities.ITEM_HANDLER, side.m_122424_()).orElse(null);
            if (inventory == null) {
                continue;
            }
            ItemStack left = ItemHandlerHelper.insertItem(inventory, waiting.m_41777_(), false);
            // A changed count means something moved: with 64 waiting and 40 accepted, slot 0
            // becomes 24 and the loop stops. If nothing is accepted, the next side is tried.
            if (left.m_41613_() != waiting.m_41613_()) {
                tray.setStackInSlot(0, left);
                return true;
            }
        }
        return false;
    }
}
