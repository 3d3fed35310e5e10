/*
 * Block that behaves as glass and counts as a reservoir part with a fixed formation kind.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.GlassBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

// A transparent wall block of the reservoir.
public class ReservoirGlassBlock extends GlassBlock implements ReservoirPart {
    public ReservoirGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int formationKind() {
        // This value is the same for every instance, unlike ReservoirPartBlock, where the kind is
        // chosen per instance.
        return 3;
    }
}
