/*
 * Keeps a grade fixed at construction, passes it to ImmortalBlocks.guarded with the properties,
 * and reports it through grade(), which the relay block entity reads to size its flow.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * An energy relay of a given grade.
 */
public class EnergyRelayBlock extends FacingMachineBlock {

    private final int grade;

    public EnergyRelayBlock(BlockBehaviour.Properties properties, int grade) {
        super(ImmortalBlocks.guarded(properties, grade), EnergyRelayBlockEntity::new);
        this.grade = grade;
    }

    @Override
    public int grade() {
        return grade;
    }
}
