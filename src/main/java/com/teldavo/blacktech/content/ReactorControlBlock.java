/*
 * Block for the reactor control panel. It is a port of the ball (so BallHeart counts and binds it
 * like any other port, and it gives the same redstone signal), with a facing taken from the
 * clicked face at placement so its face shows outward. Its entity is a ReactorControlBlockEntity,
 * and a right-click opens the control menu on that entity instead of forwarding the click to the
 * reactor; an unbound panel still opens and reads thirteen zeros.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/** 反应堆控制面板：也是球上的一个接口，右键打开控制菜单。 */
public class ReactorControlBlock extends FusionPortBlock {

    /** The way the panel's face looks; ReactorControlRenderer turns its text by it. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public ReactorControlBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The clicked face: set on the ball's skin, the panel looks away from the ball.
        return m_49966_().m_61124_(FACING, context.m_43719_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ReactorControlBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // The menu's client copy reads the panel's position from the extra data.
        if (level.m_7702_(pos) instanceof ReactorControlBlockEntity control
                && player instanceof ServerPlayer server) {
            NetworkHooks.openScreen(server, control, pos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
}
