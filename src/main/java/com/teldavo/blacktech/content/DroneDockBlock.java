/*
 * The drone dock block: it holds a LIT state and hands all storage and repair work to its block
 * entity. Right-clicking it stores plating held in the hand, returns the stored plating to a
 * sneaking player with an empty hand, or reports the dock's status. Breaking or replacing it
 * spills the stored plating, and a server-only ticker lets the block entity turn the light on and
 * off.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/** 无人机机库：给无人机供电，并用存入的板材修理停靠的无人机。 */
public class DroneDockBlock extends Block implements EntityBlock {
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    public DroneDockBlock(BlockBehaviour.Properties props) {
        super(props);
        // The dock is placed unlit and lights up only when the block entity's ticker sees it busy.
        m_49959_(f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(new Property[]{LIT});
    }

    // 手持板材右键：存入机库；潜行＋空手：取回板材；空手：查看状态。
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Without a dock block entity at this position the click is passed on.
        if (!(level.m_7702_(pos) instanceof DroneDockBlockEntity dock)) return InteractionResult.PASS;
        ItemStack held = player.m_21120_(hand);
        // An item counts as plating when DroneDockBlockEntity.worth gives it a value above zero.
        boolean igniting = DroneDockBlockEntity.worth(held) > 0;
        // A held item that is not plating lets the click through, so only plating or an empty hand
        // is handled here.
        if (!igniting && !held.m_41619_()) return InteractionResult.PASS;
        if (level.m_5776_()) return InteractionResult.SUCCESS;

        String ns = "teldavo_black_tech";
        if (igniting) {
            int seated = dock.stock(held);
            // A seated count of zero means the slot took nothing, which is reported as full;
            // otherwise the message gives the count stored and the new slot total.
            player.m_5661_(seated > 0
                    ? Component.m_237110_("message." + ns + ".drone_dock.stocked", seated,
                    dock.platingStack().m_41613_())
                    : Component.m_237115_("message." + ns + ".drone_dock.full"), true);
            return InteractionResult.CONSUME;
        }
        if (player.m_6144_()) {
            int returned = dock.unstock(player);
            player.m_5661_(Component.m_237110_("message." + ns + ".drone_dock.unstocked", returned), true);
            return InteractionResult.CONSUME;
        }
        dock.tell(player);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Plating spills only when the block becomes a different block. A LIT change keeps the
        // same block and must not empty the slot.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof DroneDockBlockEntity dock) {
            dock.spill();
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DroneDockBlockEntity(pos, state);
    }

    /** 仅服务端 tick：更新停靠指示灯。 */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker at all, so the light is decided only on the server.
        if (level.m_5776_()) return null;
        return (lvl, p, st, be) -> {
            if (be instanceof DroneDockBlockEntity dock) dock.serverTick();
        };
    }
}
