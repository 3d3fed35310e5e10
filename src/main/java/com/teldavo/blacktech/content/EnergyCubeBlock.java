/*
 * Block for an energy cube of one fixed grade, whose properties go through ImmortalBlocks.guarded
 * with that grade and whose entity is EnergyCubeBlockEntity.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The energy cube block of a given grade.
 */
public class EnergyCubeBlock extends FacingMachineBlock {

    private final int grade;

    public EnergyCubeBlock(BlockBehaviour.Properties properties, int grade) {
        super(ImmortalBlocks.guarded(properties, grade), EnergyCubeBlockEntity::new);
        this.grade = grade;
    }

    @Override
    public int grade() {
        return grade;
    }
}
