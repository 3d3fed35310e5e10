/*
 * Turbine valve block that reports turbine part code 10; placement and all other behaviour come
 * from TurbineValveBlock.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** 汽轮的供电端口，其余与阀门（{@link TurbineValveBlock}）相同。 */
public class TurbinePowerPortBlock extends TurbineValveBlock {

    public TurbinePowerPortBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** 端口的汽轮部件编码。 */
    @Override
    public int turbineKind() {
        return 10;
    }
}
