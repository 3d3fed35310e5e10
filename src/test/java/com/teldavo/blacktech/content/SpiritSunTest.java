/*
 * Tests the sun built in a fusion reactor frame, and the step-down block; each test boots its own
 * game. The first test builds a ball with the dump block at its core, pours spirit stones into it,
 * starts it from the port's screen and waits for it to light. The second checks how much a
 * step-down takes per tick and how much it makes.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.registry.CultivationItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Boot;

class SpiritSunTest {
    @Test
    void pouredSunFiresFromThePanelAndLights() {
        Boot game = Game.fresh();
        // Builds a size-4 ball with FusionReactorTest's helper, using DUMP at the core together
        // with the control block. Two ticks let the structure form.
        FusionReactorTest.ball(game.level(), 4, BlackTechSun.DUMP.get(), BlackTechFusion.CONTROL.get());
        game.tick(2);
        ServerPlayer player = game.player();
        BlockPos dump = FusionReactorTest.CORE;
        // Pours 64 stones and then 36, 100 in all. The last message reports the second pour of 36,
        // the total of 100, and 203,000.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CultivationItems.LOW_SPIRIT_STONE.get(), 64));
        PlayerHands.useBlock(player, dump, false);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CultivationItems.LOW_SPIRIT_STONE.get(), 36));
        PlayerHands.useBlock(player, dump, false);
        assertEquals(List.of("message.teldavo_black_tech.sun.poured", "36", "100", "203,000"), PlayerHands.keyAndArgs(PlayerHands.last(player)));

        // Stands the player 1.5 blocks east of the port and opens its screen by using it, then
        // sends button 0 for the open menu's container id.
        player.m_7678_(FusionReactorTest.PORT.m_123341_() + 1.5, FusionReactorTest.PORT.m_123342_(), 0.5, 0, 0);
        PlayerHands.useBlock(player, FusionReactorTest.PORT, false);
        game.minecraft().f_91072_.m_105208_(player.f_36096_.f_38840_, 0);
        game.tick(1);
        StoneDumpBlockEntity sun = (StoneDumpBlockEntity) game.level().m_7702_(dump);
        // One tick later the sun is in state 5, and within 100 more ticks it is lit.
        assertEquals(5, sun.state());
        game.tick(100);
        assertTrue(sun.lit());
    }

    @Test
    void stepDownTakesAThousandATickAndMakesAThousandfold() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_46597_(pos, BlackTechSun.STEP_DOWNS.get(0).get().m_49966_().m_61124_(StepDownBlock.FACING, Direction.EAST));
        StepDownBlockEntity step = (StepDownBlockEntity) level.m_7702_(pos);
        int dse = SunRules.takes(0);
        // Offered 5000 from the west, the step-down takes 1000 and then nothing more in the same
        // tick, and it refuses offers from the east, its facing side. The 1000 taken is saved as
        // 1,000,000 Made.
        assertEquals(1000, step.takeStrong(dse, Direction.WEST, 5000, false));
        assertEquals(0, step.takeStrong(dse, Direction.WEST, 5000, false));
        assertEquals(0, step.takeStrong(dse, Direction.EAST, 5000, false));
        assertEquals(1_000_000, step.m_187482_().m_128454_("Made"));
    }
}
