/*
 * Defines a wire block that fills its whole space and joins to adjacent wire blocks of the same
 * current through six boolean side flags kept in its block state. Placement computes all six flags
 * from the world, and each neighbour update recomputes the one flag facing that neighbour. Adding
 * the block, removing it, or a neighbour change reports the wire net for its current through
 * Wires.changed. A real removal of a current-1 block also reports a break to WireCharges. The
 * nested Working variant adds a block entity and ticker chosen by current.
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

/**
 * One whole wire block of a given current, joined to every neighbouring wire block of the same
 * current. It meets and carries on every face.
 */
public class FullWireBlock extends Block implements WireBlock {
	/*
	 * The join property for each world side.
	 */
	public static final Map<Direction, BooleanProperty> JOINED = Map.of(
			Direction.NORTH, BlockStateProperties.f_61368_,
			Direction.EAST, BlockStateProperties.f_61369_,
			Direction.SOUTH, BlockStateProperties.f_61370_,
			Direction.WEST, BlockStateProperties.f_61371_,
			Direction.UP, BlockStateProperties.f_61366_,
			Direction.DOWN, BlockStateProperties.f_61367_);

	/**
	 * Compared against neighbours in seamless and passed to Wires and BlackTechWires, so only
	 * blocks sharing this value ever join or share a net.
	 */
	private final int current;

	public FullWireBlock(BlockBehaviour.Properties properties, int current) {
		super(properties);
		this.current = current;

		// The default state starts with all six join flags false, so a state built before any
		// neighbour check shows no joins.
		BlockState state = f_49792_.m_61090_();
		for (BooleanProperty side : JOINED.values()) {
			state = state.m_61124_(side, false);
		}
		m_49959_(state);
	}

	@Override
	public int current() {
		return current;
	}

	@Override
	public int grade() {
		// The grade is always 0, so the break report at removal always passes grade 0.
		return 0;
	}

	@Override
	public boolean meets(BlockState state, Direction side) {
		return true;
	}

	@Override
	public boolean carries(BlockState state, Direction side) {
		return true;
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(BlockStateProperties.f_61368_, BlockStateProperties.f_61369_, BlockStateProperties.f_61370_,
				BlockStateProperties.f_61371_, BlockStateProperties.f_61366_, BlockStateProperties.f_61367_);
	}

	/*
	 * A neighbour joins only if it is a full wire block of the same current.
	 */
	private boolean seamless(BlockState neighbour) {
		// Working also extends FullWireBlock, so plain and Working blocks of equal current join
		// each other. A neighbour of current 2 next to this current-1 block reads false, as does
		// any other kind of block.
		return neighbour.m_60734_() instanceof FullWireBlock wire && wire.current() == current;
	}

	private BlockState joined(BlockState state, BlockGetter level, BlockPos pos) {
		// Each side's flag is set on its own, so the unspecified iteration order of Map.of does
		// not change the result.
		for (var side : JOINED.entrySet()) {
			state = state.m_61124_(side.getValue(),
					seamless(level.m_8055_(pos.m_121945_(side.getKey()))));
		}
		return state;
	}

	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		return joined(m_49966_(), context.m_43725_(), context.m_8083_());
	}

	@Override
	public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour,
			LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
		// JOINED has an entry for every Direction, so the lookup never returns null here, and only
		// the flag facing the changed neighbour is rewritten.
		return state.m_61124_(JOINED.get(side), seamless(neighbour));
	}

	@Override
	public void m_6861_(BlockState state, Level level, BlockPos pos, Block block,
			BlockPos from, boolean moving) {
		super.m_6861_(state, level, pos, block, from, moving);

		// Unlike the hooks below, this report is made only when m_5776_ is false.
		if (!level.m_5776_()) Wires.changed(level, current);
	}

	@Override
	public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
		super.m_6807_(state, level, pos, old, moving);

		// Skipped when the old state already belonged to this block, so a flag-only state change
		// does not report the net again.
		if (!old.m_60713_(state.m_60734_())) Wires.changed(level, current);
	}

	/*
	 * Only a real removal (not a state change of the same block) breaks the charge and
	 * reports the net as changed.
	 */
	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
		super.m_6810_(state, level, pos, now, moving);

		// All three conditions must hold: the block is really gone, the current is 1, and m_5776_
		// is false.
		if (!now.m_60713_(state.m_60734_()) && current == 1 && !level.m_5776_()) {
			WireCharges.broken(level, pos, grade());
		}

		// Reported for any current and without the m_5776_ check, whereas the break report above
		// is limited to current 1.
		if (!now.m_60713_(state.m_60734_())) Wires.changed(level, current);
	}

	/**
	 * A full wire block with a block entity and ticker for its current.
	 */
	public static class Working extends FullWireBlock implements EntityBlock {
		public Working(BlockBehaviour.Properties properties, int current) {
			super(properties, current);
		}

		@Override
		public BlockEntity m_142194_(BlockPos pos, BlockState state) {
			return BlackTechWires.newWire(current(), pos, state);
		}

		@Override
		public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
				BlockEntityType<T> type) {
			return BlackTechWires.ticker(level, current());
		}
	}
}
