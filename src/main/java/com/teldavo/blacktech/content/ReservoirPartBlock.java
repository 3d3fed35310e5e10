/*
 * Plain reservoir block whose formation kind comes from its constructor, so separate instances can
 * report different kinds.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

// A reservoir block whose kind is given at construction.
public class ReservoirPartBlock extends Block implements ReservoirPart {
    /**
     * Set once per instance and never changed; any int value is accepted as given.
     */
    private final int kind;

    public ReservoirPartBlock(BlockBehaviour.Properties properties, int kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public int formationKind() {
        return this.kind;
    }
}
