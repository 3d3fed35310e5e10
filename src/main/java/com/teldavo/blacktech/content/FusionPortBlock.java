/*
 * Block for a reactor port: one skin block of a fusion or spirit sun ball that stands for the
 * reactor. It carries no state of its own and creates a FusionPortBlockEntity for each placed
 * block. The heart binds that entity while it scans its ball (BallHeart.tick); from then on the
 * entity forwards capabilities, the redstone signal and right-clicks to the reactor. The block
 * only hands the signal and the click to the entity, so both follow whatever the entity finds.
 * Because the reactor's charge changes without any block update at the port, a server ticker
 * reads the signal once a second and tells the neighbours when it has changed.
 */
package com.teldavo.blacktech.content;

import java.util.Map;
import java.util.WeakHashMap;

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
import net.minecraft.world.phys.BlockHitResult;

/** 接口方块：球壳上的一格，信号与右键都交给 FusionPortBlockEntity 转给堆。 */
public class FusionPortBlock extends Block implements EntityBlock {

    /** Ticks between two reads of the signal. */
    private static final int SIGNAL_TICKS = 20;

    /**
     * The strength each port's neighbours last saw; weak keys let removed ports go. Only the
     * server ticker reads and writes it.
     */
    private static final Map<FusionPortBlockEntity, Integer> TOLD = new WeakHashMap<>();

    public FusionPortBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FusionPortBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only: clients get the signal through the neighbours' own updates.
        if (level.m_5776_()) {
            return null;
        }
        return (world, pos, blockState, entity) -> {
            if (world.m_46467_() % SIGNAL_TICKS != 0 || !(entity instanceof FusionPortBlockEntity port)) {
                return;
            }
            int now = port.signal();
            // A port not yet in the map has told its neighbours nothing, so its first read
            // always notifies them.
            Integer told = TOLD.put(port, now);
            if (told == null || told != now) {
                world.m_46672_(pos, blockState.m_60734_());
            }
        };
    }

    @Override
    public boolean m_7899_(BlockState state) {
        // Always a source, so wires connect to a port before its ball forms; an unbound port
        // simply gives 0.
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // The same strength on every side, read fresh from the reactor behind the port.
        return level.m_7702_(pos) instanceof FusionPortBlockEntity port ? port.signal() : 0;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client answers SUCCESS; the server passes the click, with the clicked face, to the
        // entity, which either forwards it to the reactor or says the port is unbound.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof FusionPortBlockEntity port) {
            port.use(player, hand, hit.m_82434_());
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }
}
