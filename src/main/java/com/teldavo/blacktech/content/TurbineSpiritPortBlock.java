/*
 * Acts as the valve block, except that it reports the SPIRIT_PORT kind, which read counts toward
 * ports alongside PORT.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A turbine port block that counts as the spirit port kind. */
public class TurbineSpiritPortBlock extends TurbineValveBlock {

    public TurbineSpiritPortBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override public int turbineKind() { return TurbineRules.SPIRIT_PORT; }
}
