/*
 * Turns an oxygen detector block entity's state into redstone output: a full 15 when signal()
 * holds, and a comparator level taken from comparator(). GaugeJoin keeps neighbouring detectors
 * joined. A turn or a removal first calls GaugeJoin.after with the old state. A new placement or a
 * turn also schedules a tick one later, and that tick calls GaugeJoin.around from the new
 * position. A right click is routed to the group's lead entity, which must be powered before its
 * screen opens.
 */
package com.teldavo.blacktech.content;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * 氧气检测器方块：按方块实体的状态输出红石与比较器信号；放置、转向或拆除时
 * 通过 GaugeJoin 重新连接相邻检测器；右键打开主检测器的界面。
 */
public class OxygenDetectorBlock extends FacingMachineBlock {

    public OxygenDetectorBlock(BlockBehaviour.Properties properties, BiFunction<BlockPos, BlockState, MachineBlockEntity> maker, int grade) {
        super(properties, maker, grade);
    }

    public boolean m_7899_(BlockState state) {
        // 始终作为红石信号源。
        return true;
    }

    /**
     * The block entity at pos is read on every query, and any other entity, or none, gives 0.
     */
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // 检测器给出信号时输出满级红石。
        return level.m_7702_(pos) instanceof OxygenDetectorBlockEntity be && be.signal() ? 15 : 0;
    }

    public boolean m_7278_(BlockState state) {
        return true;
    }

    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return level.m_7702_(pos) instanceof OxygenDetectorBlockEntity be ? be.comparator() : 0;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Client copies stop here, so disconnecting and scheduling happen only on the server.
        if (level.m_5776_()) return;
        // 同一方块换了朝向：先按旧状态断开原来的连接。
        boolean turned = oldState.m_60734_() == this && front(oldState) != front(state);
        if (turned && level instanceof ServerLevel sl) GaugeJoin.after(sl, pos, oldState);
        // 新放置或转向后，排 1 tick 的延迟回检。
        if (oldState.m_60734_() != this || turned) level.m_186460_(pos, this, 1);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource rand) {
        // 延迟回检：重新连接周围的检测器。
        GaugeJoin.around(level, pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.m_6810_(state, level, pos, newState, moving);
        // A state change to this same block is left to the placement method, which already
        // disconnects turns, so only real removal or replacement disconnects here.
        if (!(level instanceof ServerLevel sl) || newState.m_60734_() == this) return;
        GaugeJoin.after(sl, pos, state);  // 方块被拆除或替换：按旧状态断开连接
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof OxygenDetectorBlockEntity be)) return InteractionResult.PASS;
        if (player.m_36341_() || !(player instanceof ServerPlayer sp)) {
            // 潜行或非服务端玩家：交给父类处理。
            return super.m_6227_(state, level, pos, player, hand, hit);
        }
        // Power and the opened screen come from the lead, not the clicked detector. The clicked
        // one only reports when the lead is unpowered.
        OxygenDetectorBlockEntity lead = be.lead();
        if (!lead.powered()) {
            // 主检测器未供电：交由被点击的检测器告知玩家。
            be.unpowered(player);
            return InteractionResult.CONSUME;
        }
        // 已供电：打开主检测器的界面。
        NetworkHooks.openScreen(sp, lead, lead.m_58899_());
        return InteractionResult.CONSUME;
    }
}
