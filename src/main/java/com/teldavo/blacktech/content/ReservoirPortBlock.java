/*
 * Defines the reservoir's energy port block, which carries a boolean GIVING state and creates a
 * ReservoirPortBlockEntity to hold its link. A hand use on the server flips GIVING, writes the new
 * state back, and tells the entity to renew its energy capability so neighbours see the new
 * direction. The player then gets an action-bar message.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The reservoir's energy port: a formation part whose entity relays Forge
 * Energy to and from the reservoir controller. Using it by hand toggles
 * whether it gives or takes.
 */
public class ReservoirPortBlock extends Block implements EntityBlock, ReservoirPart
{
	/** True while the port gives charge, false while it takes. Starts taking. */
	public static final BooleanProperty GIVING = BooleanProperty.m_61465_("giving");

	public ReservoirPortBlock(BlockBehaviour.Properties properties)
	{
		super(properties);
		// New ports are placed with GIVING false, so every port starts out taking charge.
		m_49959_(f_49792_.m_61090_().m_61124_(GIVING, false));
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
	{
		builder.m_61104_(GIVING);
	}

	@Override
	public int formationKind()
	{
		// Reservoirs.kind reports this value for the port, separate from 1 for air and 8 for any
		// block that is not a reservoir part.
		return 4;
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state)
	{
		return new ReservoirPortBlockEntity(pos, state);
	}

	/**
	 * Hand: toggle the port's direction, no GUI. Runs on the logical server
	 * only; the client just reports success.
	 */
	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
	{
		// Nothing changes on the client. It answers SUCCESS so the hand use still counts there,
		// and the server's state change reaches it through the block update.
		if (level.m_5776_())
			return InteractionResult.SUCCESS;
		boolean giving = !state.m_61143_(GIVING);
		// Flag 3 sends the change to clients and updates neighbours. The block stays the same, so
		// the existing entity is kept and only its state changes.
		level.m_7731_(pos, state.m_61124_(GIVING, giving), 3);
		// This must run after the state is written, because the door reads GIVING from the
		// entity's current state.
		if (level.m_7702_(pos) instanceof ReservoirPortBlockEntity port) port.turned();
		player.m_5661_(Component.m_237115_("message.teldavo_black_tech.reservoir_port." + (giving ? "gives" : "takes")), true);
		return InteractionResult.CONSUME;
	}
}
