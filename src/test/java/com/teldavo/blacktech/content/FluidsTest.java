/*
 * Uses the spirit steam bucket without a block target and expects a spirit steam block on top of
 * the floor plus the returned item checked below. It then confirms the turbine check accepts the
 * still and flowing spirit steam fluids and refuses Fluids.f_76193_, and that the fluid type
 * reports a temperature of 410.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.blacktech.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;
import standin.Boot;

class FluidsTest {
    @Test
    void spiritSteamBucketPoursSteamTheTurbineCountsAsSteam() {
        Boot game = Game.fresh();
        var player = game.player();
        BlockPos floor = new BlockPos(0, 70, 1);
        // The floor goes at z 1, beside and below the player's spot, where the pour is expected to
        // land.
        game.level().m_7731_(floor, net.minecraft.world.level.block.Blocks.f_152555_.m_49966_(), 3);
        player.m_7678_(0.5, 71, 0.5, 0, 60);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackTechBlocks.SPIRIT_STEAM_BUCKET.get()));
        // The use result carries the stack handed back to the player, which the second assertion
        // inspects.
        var used = player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(game.level().m_8055_(floor.m_7494_()).m_60713_(BlackTechFluids.SPIRIT_STEAM_BLOCK.get()));
        assertTrue(used.m_19095_().m_150930_(Items.f_42446_));

        assertTrue(Turbines.isSpiritSteam(BlackTechFluids.SPIRIT_STEAM.get()));
        assertTrue(Turbines.isSpiritSteam(BlackTechFluids.FLOWING_SPIRIT_STEAM.get()));
        assertFalse(Turbines.isSpiritSteam(Fluids.f_76193_));
        assertEquals(410, BlackTechFluids.SPIRIT_STEAM_TYPE.get().getTemperature());
    }
}
