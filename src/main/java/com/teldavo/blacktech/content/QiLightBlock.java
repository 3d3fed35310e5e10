/*
 * Keeps a lamp's lit state apart from its redstone state, so hand use, redstone changes and qi
 * switching can each change LIT without losing track of the power. At placement, powered sets both
 * properties from the current power. A neighbour update does nothing unless the power differs from
 * the stored POWERED; it then stores the new power and lets HallRules.litByRedstone choose LIT.
 * Hand use flips only LIT, qiSwitch sets only LIT, and light turns LIT into a light level.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * 长明灯: 红石与讯道两路驱动。
 *
 * <p>红石通电态存在 {@link #POWERED}, 亮灭存在 {@link #LIT}; 讯道经 {@link #qiSwitch} 只改 {@link #LIT}。
 */
public abstract class QiLightBlock extends Block implements QiSwitchable {

    /** 当前是否亮着。 */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;
    /** 红石通电态, 与 {@link #LIT} 分开存。 */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    protected QiLightBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /**
     * 亮时给 {@code on}, 灭时 0。
     */
    public static int light(BlockState state, int on) {
        return state.m_61143_(LIT) ? on : 0;
    }

    /** 放下瞬间按当前红石响应一次 (放下但已经通电的灯当场就亮)。 */
    protected static BlockState powered(BlockState state, BlockPlaceContext context) {
        boolean on = context.m_43725_().m_276867_(context.m_8083_());
        return state.m_61124_(POWERED, on).m_61124_(LIT, on);
    }

    /**
     * Flip {@link #LIT} by hand.
     */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player,
                                     InteractionHand hand,
                                     BlockHitResult hit) {
        // The state is written only off the client, with the same update flags 3 used by every
        // write in this class.
        if (!level.m_5776_()) {
            level.m_7731_(pos, state.m_61124_(LIT, !state.m_61143_(LIT)), 3);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block fromBlock,
                        BlockPos fromPos, boolean isMoving) {
        if (level.m_5776_()) {
            return;
        }
        boolean on = level.m_276867_(pos);
        // Comparing against POWERED rather than LIT means an update with unchanged power never
        // undoes a lamp toggled by hand or by qi.
        if (on == state.m_61143_(POWERED)) {
            return;
        }
        // 红石变化时由 HallRules 决定新的亮灭。
        boolean thought = HallRules.litByRedstone(state.m_61143_(LIT), state.m_61143_(POWERED), on);
        level.m_7731_(pos, state.m_61124_(POWERED, on).m_61124_(LIT, thought), 3);
    }

    @Override
    public void qiSwitch(Level level, BlockPos pos, BlockState state, boolean lit) {
        // A LIT that already matches is left alone, so repeated qi signals cause no block update.
        if (state.m_61143_(LIT) == lit) return;
        level.m_7731_(pos, state.m_61124_(LIT, lit), 3);
    }
}
