/*
 * Defines the block of a works port. Its block entity ticks only on the server, and a single OUT
 * state property records whether a non-duplex port is set out or in. An empty-hand click flips
 * that property and tells the entity through turned. Removing the port, or putting another block
 * in its place, nudges controllers around it so they read their formations again.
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A port in a works formation, standing where the shape asks for casing. An empty-hand click turns it between in and
 * out; a duplex port cannot be turned.
 */
public class WorksPortBlock extends Block implements EntityBlock
{
	/** Whether the port is set to out rather than in. */
	public static final BooleanProperty OUT = BooleanProperty.m_61465_("out");

	/**
	 * A duplex port keeps OUT at its default false, since a click never changes it.
	 */
	private final boolean duplex;

	public WorksPortBlock(BlockBehaviour.Properties properties)
	{
		this(properties, false);
	}

	/**
	 * @param duplex Whether the port is the duplex kind, which cannot be turned.
	 */
	public WorksPortBlock(BlockBehaviour.Properties properties, boolean duplex)
	{
		super(properties);
		this.duplex = duplex;
		// Every port starts as in, with OUT false.
		m_49959_(this.f_49792_.m_61090_().m_61124_(OUT, false));
	}

	/** @return Whether this port is the duplex kind. */
	public boolean duplex()
	{
		return duplex;
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
	{
		// OUT is the only property, so each port block has two states.
		builder.m_61104_(new Property[] {OUT});
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state)
	{
		return new WorksPortBlockEntity(pos, state);
	}

	/** Ticks the port only on the server. */
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type)
	{
		// No ticker is given on the client, so serverTick runs only on the server.
		if (level.m_5776_())
		{
			return null;
		}
		return (lvl, pos, st, entity) ->
		{
			if (entity instanceof WorksPortBlockEntity port)
			{
				port.serverTick();
			}
		};
	}

	/**
	 * An empty-hand, non-sneaking click turns the port between in and out and tells the player; a duplex port only
	 * says it does both.
	 */
	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
	{
		// Holding anything or sneaking passes the click on.
		if (!player.m_21120_(hand).m_41619_() || player.m_36341_())
		{
			return InteractionResult.PASS;
		}
		if (level.m_5776_())
		{
			// The client just answers SUCCESS; the state change is made on the server and reaches
			// clients through the block update.
			return InteractionResult.SUCCESS;
		}
		if (duplex)
		{
			player.m_5661_(Component.m_237115_("message.teldavo_black_tech.works.port.both"), true);
			return InteractionResult.CONSUME;
		}
		boolean out = !state.m_61143_(OUT);
		// Flag 3 updates neighbours and sends the change to clients.
		level.m_7731_(pos, state.m_61124_(OUT, out), 3);
		if (level.m_7702_(pos) instanceof WorksPortBlockEntity port)
		{
			// The entity is told after the new state is set, so it sees the turned setting.
			port.turned();
		}
		player.m_5661_(Component.m_237115_("message.teldavo_black_tech.works.port." + (out ? "out" : "in")), true);
		return InteractionResult.CONSUME;
	}

	/** Tells nearby controllers to look again when the port is removed or replaced by another block. */
	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved)
	{
		// A change of OUT alone keeps the same block, so turning a port nudges no controller.
		if (!state.m_60713_(newState.m_60734_()))
		{
			Works.nudge(level, pos);
		}
		super.m_6810_(state, level, pos, newState, moved);
	}
}
