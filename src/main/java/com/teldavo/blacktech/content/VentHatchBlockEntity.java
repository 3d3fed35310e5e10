/*
 * Animates the hatch panel on the client: clientTick moves swing toward the open or closed target
 * read from SWUNG, and swung(partial) blends the previous and current values for rendering.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/// 检修口的客户端开合动画：开合态以 BlockState（SWUNG）为准，客户端每 tick 把摆动进度推向它。
public class VentHatchBlockEntity extends VentSegmentBlockEntity {
    /** 摆动进度：0 为关，10 为全开；lastSwing 是上一 tick 的值，用于插值。 */
    private int swing, lastSwing;

    public VentHatchBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechVents.HATCH_TYPE.get(), pos, state);
        // Starting at the state's target means a hatch that loads already open does not play its
        // opening swing.
        swing = VentHatchBlock.swung(state) ? 10 : 0;
        lastSwing = swing;
    }

    /// 客户端每 tick 调一次。
    void clientTick() {
        lastSwing = swing;
        swing = VentRules.nextSwing(swing, VentHatchBlock.swung(m_58900_()));
    }

    public float swung(float partial) { return VentRules.swung(lastSwing, swing, partial); }

    @Override
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_).m_82400_(1.0);
    }
}
