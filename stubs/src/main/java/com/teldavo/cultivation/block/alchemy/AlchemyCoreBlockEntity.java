// Replacement for the cultivation mod's `AlchemyCoreBlockEntity`: only the members this mod calls.
package com.teldavo.cultivation.block.alchemy;

import com.teldavo.cultivation.block.QiCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** An alchemy furnace's core: holds the qi its pill refining burns. */
public class AlchemyCoreBlockEntity extends QiCoreBlockEntity {
    /** The most qi the core holds. */
    public static final long MAX_QI = 50_000L;

    public AlchemyCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, MAX_QI);
    }
}
