/*
 * A facing machine block with a strain value from 0 to 4 that makes it glow at strain 3 or more.
 * On the server, when a strained cube's block is removed or replaced by another block, its block
 * entity is lifted and bursts. A player breaking a cube that has burst still counts towards the
 * mined statistic, but the normal drops are skipped.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A facing machine block whose strained cube bursts when broken or replaced. */
public class SpiritualEnergyCubeBlock extends FacingMachineBlock {
	public static final IntegerProperty STRAIN = IntegerProperty.m_61631_("strain", 0, 4);
	/** Light level of a cube at strain 3 or more. */
	public static final int GLOW = 10;

	public SpiritualEnergyCubeBlock(BlockBehaviour.Properties properties, int grade) {
		super(properties, SpiritualEnergyCubeBlockEntity::new, grade);
		// New cubes start at strain 0.
		m_49959_(m_49966_().m_61124_(STRAIN, 0));
	}

	@Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		super.m_7926_(builder);
		builder.m_61104_(STRAIN);
	}

	/** Heavily strained cubes glow. */
	public static int light(BlockState state) {
		if (state.m_61138_(STRAIN) && state.m_61143_(STRAIN) >= 3) return GLOW;
		// Below strain 3, or on a state without the property, the facing block's light applies.
		return FacingMachineBlock.light(state);
	}

	@Override public void m_6810_(BlockState old, Level level, BlockPos pos, BlockState changed, boolean moving) {
		// A strained cube bursts when its block is removed or replaced by another block.
		if (!level.m_5776_() && !old.m_60713_(changed.m_60734_()) && level instanceof ServerLevel server
			&& level.m_7702_(pos) instanceof SpiritualEnergyCubeBlockEntity cube && cube.strained()) {
			cube.lift(Long.MIN_VALUE);
			cube.burst(server);
		}
		super.m_6810_(old, level, pos, changed, moving);
	}

	/** A burst replaces the normal drops. */
	@Override
	public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, BlockEntity entity, ItemStack tool) {
		if (entity instanceof SpiritualEnergyCubeBlockEntity cube && cube.burst()) {
			// The mined statistic is still counted even though the drops are skipped.
			player.m_36246_(Stats.f_12949_.m_12902_(this));
			return;
		}
		// A cube that has not burst is harvested as usual.
		super.m_6240_(level, player, pos, state, entity, tool);
	}
}
