// Replacement for the cultivation mod's `RefiningCoreBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.refining;

import com.teldavo.cultivation.block.QiCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A refining furnace's core: holds the qi its treasure refining burns. */
public class RefiningCoreBlockEntity extends QiCoreBlockEntity {
    /** The most qi the core holds. */
    public static final long MAX_QI = 50_000L;

    public RefiningCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, MAX_QI);
    }
}
