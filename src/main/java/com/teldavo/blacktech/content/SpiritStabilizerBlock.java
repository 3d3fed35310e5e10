/*
 * A facing machine block whose constructor passes SpiritStabilizerBlockEntity::new to the base
 * class as its block-entity factory, together with its grade.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * 灵源稳定器：带朝向的机器方块，按等级建出自己的方块实体。
 */
public class SpiritStabilizerBlock extends FacingMachineBlock {

    public SpiritStabilizerBlock(BlockBehaviour.Properties properties, int grade) {
        super(properties, SpiritStabilizerBlockEntity::new, grade);
    }
}
