/*
 * Cryogenic liquefier block entity: a PhaseChangerBlockEntity that passes false to its parent
 * constructor and reports its own name.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CryogenicLiquefierBlockEntity extends PhaseChangerBlockEntity
{
    public CryogenicLiquefierBlockEntity(BlockPos pos, BlockState state)
    {
        super(pos, state, false);
    }

    @Override
    public String name()
    {
        return "cryogenic_liquefier";
    }
}
