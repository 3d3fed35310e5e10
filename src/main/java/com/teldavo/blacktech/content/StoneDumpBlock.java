/*
 * Defines the stone dump block, whose LIT property starts false, and passes ticking, use and
 * removal to its StoneDumpBlockEntity.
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

/** The stone dump block; its block entity does the work. */
public class StoneDumpBlock extends Block implements EntityBlock {
    /** Whether the block shows as lit. */
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

    public StoneDumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(LIT, Boolean.FALSE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(LIT);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement ignores the context and starts from the default state, so LIT begins false.
        return m_49966_();
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new StoneDumpBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker is returned when level.m_5776_() holds or DUMP_TYPE is not registered. The
        // type comparison keeps the lambda's cast valid.
        if (level.m_5776_() || !BlackTechSun.DUMP_TYPE.isPresent()) {
            return null;
        }
        return type == BlackTechSun.DUMP_TYPE.get()
                ? (world, pos, blockState, entity) -> ((StoneDumpBlockEntity) entity).serverTick()
                : null;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (!(level.m_7702_(pos) instanceof StoneDumpBlockEntity dump)) {
            return InteractionResult.PASS;
        }
        // Every use with a StoneDumpBlockEntity present goes to use along with hit.m_82434_(), and
        // is reported as CONSUME whatever the hand holds.
        dump.use(player, hand, hit.m_82434_());
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Stones drop only when state.m_60713_(next.m_60734_()) is false and level.m_5776_() is
        // false. The drop runs before super.m_6810_.
        if (!state.m_60713_(next.m_60734_()) && !level.m_5776_()
                && level.m_7702_(pos) instanceof StoneDumpBlockEntity dump) {
            dump.dropStones();
        }
        super.m_6810_(state, level, pos, next, moved);
    }
}
