// Replacement for the cultivation mod's `LocatedStorage`: only the members this mod calls.
package com.teldavo.cultivation.technology;

import net.minecraft.core.BlockPos;

/** An item store that can say where in the world it stands. */
public interface LocatedStorage {
    /** The position of the block the store belongs to. */
    BlockPos storagePosition();
}
