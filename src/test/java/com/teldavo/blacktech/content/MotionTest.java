/*
 * Drives a powered rotor through player clicks and server ticks. It checks the chat message each
 * click sends, the blocks that are moved and the energy spent along the way. The second test steps
 * the speed with sneaking clicks and reads the speed back from the message arguments.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;
import standin.Boot;

class MotionTest {
    @Test
    void rotorLiftsTurnsAndSetsDownAQuarterRound() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        BlockPos rotor = new BlockPos(0, 64, 0);
        // The rotor state faces EAST. The two blocks of one kind stacked above it go in the cell
        // at x+1, and energy goes in through the WEST side.
        level.m_46597_(rotor, BlackTechMotion.ROTOR.get().m_49966_().m_61124_(MotionBlock.FACING, Direction.EAST));
        level.m_46597_(rotor.m_7918_(1, 0, 0), Blocks.f_152555_.m_49966_());
        level.m_46597_(rotor.m_7918_(1, 1, 0), Blocks.f_152555_.m_49966_());
        IEnergyStorage energy = level.m_7702_(rotor).getCapability(ForgeCapabilities.ENERGY, Direction.WEST).orElseThrow();
        energy.receiveEnergy(10_000, false);

        PlayerHands.useBlock(player, rotor, false);
        // keyAndArgs turns every argument into text, so the count is compared as the string "2".
        // The upper cell at x+1 is checked straight after the click.
        assertEquals(java.util.List.of("message.teldavo_black_tech.motion.up", "2"), PlayerHands.keyAndArgs(PlayerHands.last(player)));
        assertTrue(level.m_8055_(rotor.m_7918_(1, 1, 0)).m_60795_());
        game.tick(30);
        // 10,000 went in, and after the click and 30 ticks 7,000 is left, so 3,000 was spent over
        // that span.
        assertEquals(7_000, energy.getEnergyStored());
        PlayerHands.useBlock(player, rotor, false);
        assertEquals("message.teldavo_black_tech.motion.down", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
        // After the second click a block of that kind sits at offset (1,0,1), not at its starting
        // cell (1,0,0). That is the quarter round named in the test.
        assertEquals(Blocks.f_152555_, level.m_8055_(rotor.m_7918_(1, 0, 1)).m_60734_());
        assertTrue(level.m_8055_(rotor.m_7918_(1, 1, 0)).m_60795_());
    }

    @Test
    void sneakUseStepsTheSpeed() {
        Boot game = Game.fresh();
        BlockPos rotor = new BlockPos(0, 64, 0);
        game.level().m_46597_(rotor, BlackTechMotion.ROTOR.get().m_49966_());
        java.util.List<String> speeds = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            PlayerHands.useBlock(game.player(), rotor, true);
            speeds.add(PlayerHands.keyAndArgs(PlayerHands.last(game.player())).get(1));
        }
        // Three sneaking clicks give 20, then 30, then -30, so the step after 30 wraps to a
        // negative speed.
        assertEquals(java.util.List.of("20", "30", "-30"), speeds);
    }
}
