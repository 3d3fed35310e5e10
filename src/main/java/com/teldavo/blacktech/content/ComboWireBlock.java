/*
 * Makes a wire block that carries two currents at once and joins a face when either current would
 * join there. The constructor rejects any pair WireRules does not allow, and shape updates
 * recompute faces through the same either-current test. Placement, removal and neighbour changes
 * notify the second current's network on top of what the parent does, and only server levels get a
 * ticker on the combination wire's block entity.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A wire that carries two currents: its own and {@link #second()}. A face joins when either current would join
 * there.
 */
public class ComboWireBlock extends ThinWireBlock {

    private final int second;

    public ComboWireBlock(BlockBehaviour.Properties properties, int current, int second, int grade) {
        super(properties, current, grade);
        // Checked before the field is set, so every constructed wire holds an allowed pair.
        if (!WireRules.pairs(current, second))
            throw new IllegalArgumentException("no Combination Conduit carries " + current + " and " + second);
        this.second = second;
    }

    /** The second current this wire carries. */
    public int second() {
        return second;
    }

    @Override
    public boolean carriesCurrent(int current) {
        // WireRules.carries decides from both currents, so a current counts if it matches either
        // one.
        return WireRules.carries(current(), second, current);
    }

    /** A face joins when either current would join there. */
    boolean joinsEither(BlockGetter level, BlockPos pos, Direction side) {
        // Each current's join is worked out separately, then WireRules.comboArm combines the two
        // answers.
        return WireRules.comboArm(Wires.joins(level, pos, side, current()),
                Wires.joins(level, pos, side, second));
    }

    @Override
    public BlockState joinedState(BlockGetter level, BlockPos pos) {
        // Starts from the default state and sets all six directions, so no face keeps a value from
        // an earlier state.
        BlockState state = m_49966_();
        for (Direction side : Direction.values())
            state = state.m_61124_(f_55154_.get(side), joinsEither(level, pos, side));
        return state;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        // Only the side facing the changed neighbour is recomputed; the other faces keep their
        // values.
        return state.m_61124_(f_55154_.get(side), joinsEither(level, pos, side));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        // The second network is notified only on the server, after the parent's own handling.
        if (!level.m_5776_()) Wires.changed(level, second);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        // The parent handles the wire's own current; this adds the second network, on client and
        // server alike.
        Wires.changed(level, second);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        super.m_6810_(state, level, pos, now, moving);
        Wires.changed(level, second);
        // The broken charge runs only when a different block replaces this one, the wire carries
        // current 1, and the level is the server's.
        if (!now.m_60713_(state.m_60734_()) && carriesCurrent(1) && !level.m_5776_())
            WireCharges.broken(level, pos, grade());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ComboWireBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client; on the server the ticker acts only on a ComboWireBlockEntity
        // and skips any other entity.
        if (level.m_5776_()) return null;
        return (lvl, pos, st, entity) -> {
            if (entity instanceof ComboWireBlockEntity combo) combo.serverTick();
        };
    }
}
