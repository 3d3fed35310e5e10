/*
 * A placed fluid block keeps its substance record. On the server it applies a per-kind effect to
 * each entity inside it: burning for molten substances and freezing for liquefied ones, with
 * nothing for gases or plain liquids.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

/** The placed fluid block of a substance. */
public class SubstanceBlock extends LiquidBlock {

    private final SubstanceRules.Substance substance;

    public SubstanceBlock(Supplier<? extends FlowingFluid> fluid, SubstanceRules.Substance substance,
                          BlockBehaviour.Properties props) {
        super(fluid, props);
        this.substance = substance;
    }

    /**
     * Molten substances set entities inside on fire; liquefied ones freeze entities that can freeze.
     */
    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);
        // Effects run on the server only; the client leaves after the parent's handling.
        if (level.m_5776_()) {
            return;
        }
        if (substance.kind() == SubstanceRules.MOLTEN) {
            entity.m_20093_();
        } else if (substance.kind() == SubstanceRules.LIQUEFIED && entity.m_142079_()) {
            // Frozen ticks rise by 2 per call but stop at 3 past the freezing threshold. With a
            // threshold of 140, 100 becomes 102, and 142 becomes 143 rather than 144.
            entity.m_146917_(Math.min(entity.m_146891_() + 2, entity.m_146888_() + 3));
        }
    }
}
