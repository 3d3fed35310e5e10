package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A plain block that counts as a turbine part of the kind it was built with.
 */
public class TurbinePartBlock extends Block implements TurbinePart {
    private final int kind;

    public TurbinePartBlock(BlockBehaviour.Properties properties, int kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public int turbineKind() {
        return kind;
    }
}
