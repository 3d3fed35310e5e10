// Replacement for the cultivation mod's `CultivationCoreBlock`: only the members this mod calls.
package com.teldavo.cultivation.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The block of a cultivation core (alchemy, refining, formation plate, storage): it carries the core's block entity. */
public class CultivationCoreBlock extends Block implements EntityBlock {
    private final Supplier<? extends BlockEntityType<?>> type;

    public CultivationCoreBlock(Properties properties, Supplier<? extends BlockEntityType<?>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { // newBlockEntity
        return type.get().m_155264_(pos, state); // create
    }
}
