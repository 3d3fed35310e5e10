package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Turbine glass: a glass block that counts as a turbine part of kind 2.
 */
public class TurbineGlassBlock extends GlassBlock implements TurbinePart {
    public TurbineGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int turbineKind() {
        return 2;
    }
}
