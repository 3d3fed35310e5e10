/*
 * Handles right-clicks on the cultivation chamber controller. On the client side it scans the
 * multiblock and outlines what is missing. On the server side it rescans, then opens the menu,
 * passes stone items on, reports a missing structure or seats the player. Checks run in a fixed
 * order, so the m_36341_ branch always takes precedence over a held stone item.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/** Controller of the cultivation chamber. Right-click a formed chamber to take a seat. */
public class CultivationChamberBlock extends FacingMachineBlock
{
    public CultivationChamberBlock(BlockBehaviour.Properties properties)
    {
        super(properties, CultivationChamberBlockEntity::new, 0);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit)
    {
        Direction front = front(state);
        if (level.m_5776_())
        {
            // The client scans only when m_36341_ is false and the held stack passes m_41619_. It
            // returns SUCCESS either way.
            if (!player.m_36341_() && player.m_21120_(hand).m_41619_())
            {
                WorksRules.Found found = Works.scan(level, pos, "cultivation_chamber", front);
                if (!found.formed())
                {
                    // ImageSwitch.click chooses between outlining the unformed structure and
                    // clearing the marks.
                    if (ImageSwitch.click(pos, "cultivation_chamber")) Works.outline(pos, front, "cultivation_chamber", found);
                    else Works.unmark();
                }
            }
            return InteractionResult.SUCCESS;
        }
        if (!(level.m_7702_(pos) instanceof CultivationChamberBlockEntity chamber)) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        // Re-check the structure before acting on it.
        chamber.lookAgain();
        if (player.m_36341_())
        {
            NetworkHooks.openScreen(serverPlayer, chamber, pos);
            return InteractionResult.CONSUME;
        }
        if (StoneWorth.isStone(player.m_21120_(hand)))
        {
            chamber.interact(player, hand);
            return InteractionResult.CONSUME;
        }
        WorksRules.Found found = chamber.look();
        if (!found.formed())
        {
            // The message carries the number of wrong positions from the scan.
            player.m_5661_(Component.m_237110_("message.teldavo_black_tech.cultivation_chamber.missing",
                    new Object[]{found.wrong().size()}), true);
            return InteractionResult.CONSUME;
        }
        chamber.seat(serverPlayer);
        return InteractionResult.CONSUME;
    }
}
