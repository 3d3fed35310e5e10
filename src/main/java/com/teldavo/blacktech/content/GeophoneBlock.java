/*
 * The geophone block. Its entity remembers digging and footsteps below it, forgets them after a
 * while, and every twentieth server tick (the ticker below drives it) sets POWERED while any
 * sound is remembered; the block turns that flag into a redstone signal. A right-click reports
 * what was heard.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/** The geophone: gives a signal while it remembers sounds from below. */
public class GeophoneBlock extends Block implements EntityBlock {

    /** Set by the entity's server tick; read by the redstone signal. */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    public GeophoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placed unpowered; the first reading sets it.
        m_49959_(this.f_49792_.m_61090_().m_61124_(POWERED, Boolean.FALSE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(POWERED);
    }

    @Override
    public boolean m_7899_(BlockState state) {
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The same strength on every side, from the powered flag alone.
        return SensorRules.signal(state.m_61143_(POWERED));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GeophoneBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker on the client: the entity writes POWERED on the server, and the block update
        // carries it to clients.
        if (level.m_5776_()) return null;
        return (lvl, pos, st, entity) -> {
            if (entity instanceof GeophoneBlockEntity sensor) sensor.serverTick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client reports success at once; the server hands the click to the entity.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof GeophoneBlockEntity sensor) sensor.tell(player);
        return InteractionResult.CONSUME;
    }
}
