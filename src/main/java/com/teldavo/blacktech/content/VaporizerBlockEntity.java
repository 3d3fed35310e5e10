/*
 * Runs the shared phase changer with the true flag, which selects the vaporizing way, under the
 * name vaporizer.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The phase changer run the vaporizing way. */
public class VaporizerBlockEntity extends PhaseChangerBlockEntity {

    public VaporizerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, true);
    }

    @Override
    public String name() {
        return "vaporizer";
    }
}
