/*
 * A catwalk that also carries a wire of a fixed current, with a boolean per horizontal side
 * recording whether it connects there. The connection flags come from Wires.joins. They are set at
 * placement, refreshed one side at a time on shape updates, and refreshed all at once on server
 * neighbour changes. Placement, removal and server neighbour changes always call Wires.changed for
 * this block's current, and removing a current-1 wire also reports to WireCharges. The Working
 * subclass adds a block entity and ticker chosen by BlackTechWires.
 */
package com.teldavo.blacktech.content;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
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
import net.minecraft.world.level.block.state.properties.Half;

/**
 * 架空平台线宿主：平台本质 + {@link WireBlock} 载流线之四向连接。
 */
public class CatwalkWireBlock extends CatwalkBlock implements WireBlock {
    /** 四向连接属性。 */
    public static final Map<Direction, BooleanProperty> JOINED = Map.of(
            Direction.NORTH, BlockStateProperties.f_61368_,
            Direction.EAST, BlockStateProperties.f_61369_,
            Direction.SOUTH, BlockStateProperties.f_61370_,
            Direction.WEST, BlockStateProperties.f_61371_);

    /**
     * Fixed for each block instance and passed to every Wires and BlackTechWires call.
     */
    private final int current;

    public CatwalkWireBlock(BlockBehaviour.Properties properties, int current) {
        super(properties);
        this.current = current;
        // Starts from the catwalk default (low, dry) and clears every side flag, so the
        // unconnected state is the baseline before placement computes joins.
        BlockState state = m_49966_();
        for (BooleanProperty side : JOINED.values()) state = state.m_61124_(side, Boolean.FALSE);
        m_49959_(state);
    }

    @Override
    public int current() {
        return current;
    }

    /** 基础档位恒为 0。 */
    @Override
    public int grade() {
        return 0;
    }

    @Override
    public boolean meets(BlockState state, Direction side) {
        // Any horizontal side can meet another wire, whatever the state; up and down never can.
        return side.m_122434_().m_122479_();
    }

    @Override
    public boolean carries(BlockState state, Direction side) {
        BooleanProperty property = JOINED.get(side);
        // Vertical sides have no entry and give false. The has-property check lets a state without
        // the flags be asked without failing.
        return property != null && state.m_61138_(property) && state.m_61143_(property);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // Adds the four side flags on top of HALF and WATERLOGGED from the catwalk.
        builder.m_61104_(BlockStateProperties.f_61368_, BlockStateProperties.f_61369_,
                BlockStateProperties.f_61370_, BlockStateProperties.f_61371_);
    }

    /**
     * Recomputes all four flags from the world around pos. Used at placement and on server
     * neighbour changes.
     */
    private BlockState joined(BlockState state, BlockGetter level, BlockPos pos) {
        for (Map.Entry<Direction, BooleanProperty> side : JOINED.entrySet()) {
            state = state.m_61124_(side.getValue(), Wires.joins(level, pos, side.getKey(), current));
        }
        return state;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockState state = super.m_5573_(context);
        // A null result from catwalk placement passes through unchanged. Otherwise joins are
        // computed for the target position before the block is there.
        return state == null ? null : joined(state, context.m_43725_(), context.m_8083_());
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour, LevelAccessor level,
                                  BlockPos pos, BlockPos neighbourPos) {
        // The catwalk part runs first so water ticks are still scheduled. Then only the one
        // changed horizontal side is recomputed; vertical updates, and a result that is no longer
        // this block, are returned as they are.
        BlockState shaped = super.m_7417_(state, side, neighbour, level, pos, neighbourPos);
        BooleanProperty property = JOINED.get(side);
        if (property == null || !shaped.m_60713_(this)) return shaped;
        return shaped.m_61124_(property, Wires.joins(level, pos, side, current));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from,
                                boolean moving) {
        super.m_6861_(state, level, pos, block, from, moving);
        // On client levels nothing more happens; join changes are only written on the server.
        if (level.m_5776_()) return;
        BlockState joined = joined(state, level, pos);
        // Block states are shared per property combination, so identity shows whether any flag
        // moved, and the world is written only when one did.
        if (joined != state) level.m_7731_(pos, joined, 3);
        // This runs on every server neighbour change, even when no flag moved.
        Wires.changed(level, current);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.m_6807_(state, level, pos, old, moving);
        Wires.changed(level, current);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
        super.m_6810_(state, level, pos, now, moving);
        // Only a replacement by a different block counts as a break, and only on the server for
        // current 1. A new state of this same block skips it.
        if (!now.m_60713_(state.m_60734_()) && current == 1 && !level.m_5776_()) {
            WireCharges.broken(level, pos, grade());
        }
        Wires.changed(level, current);
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState neighbour, Direction direction) {
        // Unlike the plain catwalk, this accepts any CatwalkBlock neighbour, not only this exact
        // block, so plain and wire catwalks at matching heights answer true together.
        if (direction.m_122434_().m_122479_() && neighbour.m_60734_() instanceof CatwalkBlock
                && DecorRules.catwalksJoin(state.m_61143_(HALF) == Half.TOP, neighbour.m_61143_(HALF) == Half.TOP)) {
            return true;
        }
        return super.m_6104_(state, neighbour, direction);
    }

    /** 带方块实体与 tick 的载流宿主。 */
    public static class Working extends CatwalkWireBlock implements EntityBlock {

        public Working(BlockBehaviour.Properties properties, int current) {
            super(properties, current);
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // Both the entity and the ticker are chosen only by this block's current; the type
            // argument of the ticker is not consulted.
            return BlackTechWires.newWire(current(), pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                      BlockEntityType<T> type) {
            return BlackTechWires.ticker(level, current());
        }
    }
}
