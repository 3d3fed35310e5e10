/*
 * The solar panel block. Its entity ticks on both sides: the server ticker gathers sunlight,
 * moves the petals and pushes energy; the client ticker runs the same motion on the synced
 * setpoints so SolarPanelRenderer can animate the lids, mast and head without a packet a tick.
 * A right-click shows the panel's yield and heading; a sneaking click switches the head between
 * round and square.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The solar panel: a sun-tracking generator that ticks on both sides. */
public class SolarPanelBlock extends Block implements EntityBlock {

    public SolarPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SolarPanelBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The client only animates; the server does the work.
        if (level.m_5776_()) {
            return (lvl, pos, st, entity) -> {
                if (entity instanceof SolarPanelBlockEntity panel) panel.clientTick();
            };
        }
        return (lvl, pos, st, entity) -> {
            if (entity instanceof SolarPanelBlockEntity panel) panel.serverTick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // The entity reads the sneak flag itself.
        if (level.m_7702_(pos) instanceof SolarPanelBlockEntity panel) panel.use(player);
        return InteractionResult.CONSUME;
    }
}
