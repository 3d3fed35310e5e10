/*
 * Block of the chest adapter. Its FACING comes from the clicked face at placement, so an adapter
 * set against a chest faces away from it and stands in for the chest behind it (storePos). The
 * player who places it becomes the owner of its entity, which decides who may draw on the store
 * through the broadband index. A right-click opens the adapter's module menu, and when the
 * adapter is broken or replaced by another block its reach modules drop where it stood.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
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

import org.jetbrains.annotations.Nullable;

/**
 * The chest adapter block: faces away from the store it stands in for, is owned by whoever
 * placed it, opens its module menu, and drops its modules when broken.
 */
public class ChestAdapterBlock extends Block implements EntityBlock {

    /** The adapter's facing; the store sits on the opposite side. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public ChestAdapterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The clicked face: an adapter placed on a chest's north face faces north, so its store
        // is the chest to its south.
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
        return new ChestAdapterBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Only players become owners; an adapter set by anything else stays unowned.
        if (!level.m_5776_() && placer instanceof Player player
                && level.m_7702_(pos) instanceof ChestAdapterBlockEntity adapter) {
            adapter.own(player.m_20148_());
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        // The menu's client copy reads the adapter's position from the extra data.
        if (level.m_7702_(pos) instanceof ChestAdapterBlockEntity adapter
                && player instanceof ServerPlayer server) {
            NetworkHooks.openScreen(server, adapter, pos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to another block drops the modules; turning the adapter keeps them.
        if (!state.m_60713_(newState.m_60734_()) && !level.m_5776_()
                && level.m_7702_(pos) instanceof ChestAdapterBlockEntity adapter) {
            for (ItemStack module : adapter.takeAll()) {
                Block.m_49840_(level, pos, module);
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
