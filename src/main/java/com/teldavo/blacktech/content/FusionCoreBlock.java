/*
 * Block for the reactor core: it carries a boolean LIT state that starts false and creates a
 * FusionCoreBlockEntity for each placed block. Right-clicks and removal are both handed to that
 * entity. Ticking is wired only on the server, and only when the registered core type is present
 * and matches.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/** 核心方块：带 LIT 状态，挂一个 FusionCoreBlockEntity，只在服务端 tick。 */
public class FusionCoreBlock extends Block implements EntityBlock {

    /**
     * Registered in the state definition below. The constructor defaults it to false and placement
     * returns that default, so a core is always placed unlit.
     */
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

    public FusionCoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LIT);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FusionCoreBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null gives no ticker in three cases: on the client, before CORE_TYPE is
        // present, or for any other entity type. Matching the type first is what lets the lambda
        // cast to FusionCoreBlockEntity.
        if (level.m_5776_()
                || !BlackTechFusion.CORE_TYPE.isPresent()
                || type != BlackTechFusion.CORE_TYPE.get()) {
            return null;
        }
        return (world, pos, blockState, entity) -> ((FusionCoreBlockEntity) entity).serverTick();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client answers SUCCESS without touching the entity. The server does the real work
        // and returns CONSUME, or PASS when no core entity is at pos.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof FusionCoreBlockEntity core) {
            core.use(player, hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The core drops its unfused contents only when pos turns into a different block, and only
        // on the server. A change between states of this same block, such as LIT, keeps them. The
        // entity is read before super runs.
        if (!state.m_60713_(newState.m_60734_()) && !level.m_5776_()
                && level.m_7702_(pos) instanceof FusionCoreBlockEntity core) {
            core.dropUnfused();
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
