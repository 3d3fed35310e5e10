/*
 * Defines the Logic Computer block, which has a boolean RUNNING state property that starts false
 * and a redstone output whose strength comes from its LogicComputerBlockEntity. Right-clicks go to
 * that entity's use method on the server. A server-only ticker calls serverTick every tick, and
 * serverTick also keeps RUNNING in step with the program. When the block is replaced by a
 * different block, the held chip is taken out and dropped at the position before the normal
 * removal runs.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

public class LogicComputerBlock extends Block implements EntityBlock {
    public static final BooleanProperty RUNNING = BlockStateProperties.f_61443_;

    public LogicComputerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every state starts with RUNNING false; the block entity switches it while a program is
        // running.
        m_49959_(this.f_49792_.m_61090_().m_61124_(RUNNING, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(RUNNING);
    }

    // A redstone source; the signal comes from the block entity.
    @Override
    public boolean m_7899_(BlockState state) {
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Falls back to 0 when the position holds no LogicComputerBlockEntity, so the signal never
        // depends on a missing entity.
        return level.m_7702_(pos) instanceof LogicComputerBlockEntity computer ? computer.redstone() : 0;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // On this side the click counts as handled without acting, so the chip, the chat messages
        // and the state only change in the branch that runs use.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // Gives CONSUME when use handled the click and PASS otherwise, so an unrelated non-empty
        // held item falls through to its normal use.
        return level.m_7702_(pos) instanceof LogicComputerBlockEntity computer
                ? (computer.use(player, hand) ? InteractionResult.CONSUME : InteractionResult.PASS)
                : InteractionResult.PASS;
    }

    // Breaking the block drops the chip.
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Skips the drop when the new state is the same block, so serverTick flipping RUNNING
        // never ejects the chip.
        if (!state.m_60713_(next.m_60734_()) && level.m_7702_(pos) instanceof LogicComputerBlockEntity computer) {
            Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), computer.takeChip());
        }
        super.m_6810_(state, level, pos, next, moved);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new LogicComputerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on this side, so the program only steps where serverTick can run.
        if (level.m_5776_()) {
            return null;
        }
        return (lvl, pos, st, entity) -> {
            if (entity instanceof LogicComputerBlockEntity computer) {
                computer.serverTick();
            }
        };
    }
}
