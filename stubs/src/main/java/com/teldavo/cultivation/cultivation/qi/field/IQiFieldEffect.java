// Replacement for the cultivation mod's `IQiFieldEffect`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi.field;

import net.minecraft.core.BlockPos;

/** Something that shapes the qi of an area (a formation, for one), as kept by QiFieldRegistry. */
public interface IQiFieldEffect {
    /** Whether the effect is running now. */
    boolean isFieldActive();

    /** Whether the effect reaches this position. */
    boolean affects(BlockPos pos);
}
