/*
 * Serves as both ends of the energy beam, choosing the block entity by the sends flag: an
 * EnergyBeamerBlockEntity when it sends, otherwise an EnergyReceiverBlockEntity. An empty-handed
 * use on the server is sent on to whichever entity sits at the position. Ticking is set up only on
 * the server, where one shared ticker calls serverTick on either kind of entity.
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

/**
 * The energy beam block: a beamer when it sends, otherwise a receiver. Used
 * empty-handed, the beamer is worked and the receiver reports.
 */
public class BeamBlock extends Block implements EntityBlock {
    private final boolean sends;

    public BeamBlock(BlockBehaviour.Properties properties, boolean sends) {
        super(properties);
        this.sends = sends;
    }

    public boolean sends() {
        return sends;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Only empty-handed use is taken.
        if (!player.m_21120_(hand).m_41619_()) {
            return InteractionResult.PASS;
        }
        // The client reports success without acting, and the entity is only reached on the server.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        var be = level.m_7702_(pos);
        if (be instanceof EnergyBeamerBlockEntity beamer) {
            beamer.use(player);
        } else if (be instanceof EnergyReceiverBlockEntity receiver) {
            receiver.tell(player);
        }
        // The result is CONSUME even when the block entity at the position is neither a beamer nor
        // a receiver.
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return sends ? new EnergyBeamerBlockEntity(pos, state)
                : new EnergyReceiverBlockEntity(pos, state);
    }

    /** Both ends tick on the server only. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level,
            BlockState state, BlockEntityType<T> type) {
        if (level.m_5776_()) {
            // Returning no ticker on the client means neither entity ever ticks there.
            return null;
        }
        // One ticker serves both block types and dispatches on the entity's runtime class.
        return (lvl, pos, st, be) -> {
            if (be instanceof EnergyBeamerBlockEntity beamer) {
                beamer.serverTick();
            } else if (be instanceof EnergyReceiverBlockEntity receiver) {
                receiver.serverTick();
            }
        };
    }
}
