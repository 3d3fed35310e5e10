// Replacement for the cultivation mod's `QiStorageBlocks`: only the members this mod calls.
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.block.QiCoreBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Which block entities take part in the flow of stored qi. */
public final class QiStorageBlocks {
    private QiStorageBlocks() {
    }

    /**
     * Whether qi may be delivered into this block entity: an alchemy core, a refining core or a
     * formation core plate that is still in the world.
     */
    public static boolean isUnlockedStorageTarget(BlockEntity entity) {
        return entity instanceof QiCoreBlockEntity && !entity.m_58901_(); // isRemoved
    }

    /**
     * Whether this block entity is an unlocked spirit vein core (a natural qi source that keeps
     * other feeders away). This replacement places no spirit vein core blocks, so no block entity
     * is one.
     */
    public static boolean isUnlockedSpiritVeinCore(BlockEntity entity) {
        return false;
    }
}
