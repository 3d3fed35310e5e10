/*
 * A block whose use on the server is handed to its receiver block entity, with the sneak state
 * choosing between listing every tracked beast and moving on to the next one.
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The tracker receiver: used, it picks the next tracked beast to follow; used while sneaking, it
 * lists every tracked beast ({@link TrackerReceiverBlockEntity}).
 */
public class TrackerReceiverBlock extends Block implements EntityBlock {
    public TrackerReceiverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client reports success at once; the saved roster exists only on the server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // If the block entity is missing or of another type, use does nothing but still consumes
        // the interaction.
        if (level.m_7702_(pos) instanceof TrackerReceiverBlockEntity receiver) {
            receiver.use(player, player.m_36341_());
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TrackerReceiverBlockEntity(pos, state);
    }
}
