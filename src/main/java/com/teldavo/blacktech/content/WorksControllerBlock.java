/*
 * Lets an empty-handed, standing click on a works controller check its formation. The client
 * outlines or clears the formation, and the server asks the block entity to look again. If the
 * formation is broken, the server reports how many places are wrong instead of opening the
 * machine.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The controller of a works formation: a line machine that only works once the formation of its kind stands around it.
 */
public class WorksControllerBlock extends LineMachineBlock
{
	public WorksControllerBlock(BlockBehaviour.Properties properties, String kind)
	{
		super(properties, kind, 4, WorksControllerBlockEntity::new);
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
	{
		// An empty-hand, non-sneaking click checks the formation first; anything else is the machine's usual use.
		if (player.m_36341_() || !player.m_21120_(hand).m_41619_())
		{
			return super.m_6227_(state, level, pos, player, hand, hit);
		}
		Direction front = FacingMachineBlock.front(state);
		// Both sides scan, so the client outlines from its own copy of the world.
		WorksRules.Found found = Works.scan(level, pos, kind(), front);
		if (level.m_5776_())
		{
			// Outline the formation when it stands or the image switch takes the click; otherwise clear the outline.
			if (found.formed() || ImageSwitch.click(pos, kind()))
			{
				Works.outline(pos, front, kind(), found);
			}
			else
			{
				Works.unmark();
			}
			// An unformed controller still answers SUCCESS on the client, so the click is taken
			// without the machine's use.
			return found.formed() ? super.m_6227_(state, level, pos, player, hand, hit) : InteractionResult.SUCCESS;
		}
		if (level.m_7702_(pos) instanceof WorksControllerBlockEntity controller)
		{
			// The look itself runs on a coming tick, while the reply below rests on this click's
			// scan.
			controller.lookAgain();
		}
		if (found.formed())
		{
			return super.m_6227_(state, level, pos, player, hand, hit);
		}
		// not formed: tell the player how many places are wrong
		player.m_5661_(Component.m_237110_("message.teldavo_black_tech.works.missing",
			new Object[] {found.wrong().size(), m_49954_()}), true);
		return InteractionResult.CONSUME;
	}

}
