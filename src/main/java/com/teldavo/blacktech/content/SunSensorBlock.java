/*
 * The sun sensor block. Its entity samples the sun's height, bearing and light every twentieth
 * server tick (the ticker below drives it); a right-click reports the cached sample in chat.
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

/** The sun sensor: samples the sun on the server and reports it on use. */
public class SunSensorBlock extends Block implements EntityBlock {

    public SunSensorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SunSensorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker on the client: the readings are taken on the server only.
        if (level.m_5776_()) return null;
        return (lvl, pos, st, entity) -> {
            if (entity instanceof SunSensorBlockEntity sensor) sensor.serverTick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client reports success at once; the reading lives on the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof SunSensorBlockEntity sensor) sensor.tell(player);
        return InteractionResult.CONSUME;
    }
}
