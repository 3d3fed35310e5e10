/*
 * Checks the energy beam. The signal link item is used on a receiver and then on a beamer to pair
 * them. On the next tick the beamer empties into the receiver at 90 percent and counts as beaming.
 * A beamer with a block over it reports no_sky. The second test shows sneak-use lowering the
 * beamer's power setting in steps of 10, wrapping back to 100.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import org.junit.jupiter.api.Test;
import standin.Boot;

class EnergyBeamTest {
    /**
     * Reads energy through the bottom face; orElseThrow fails the test if the block entity offers
     * none there.
     */
    private static IEnergyStorage energy(ServerLevel level, BlockPos pos) {
        return level.m_7702_(pos).getCapability(ForgeCapabilities.ENERGY, Direction.DOWN).orElseThrow();
    }

    @Test
    void beamCarriesNinetyPercentToALinkedReceiver() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        BlockPos beamer = new BlockPos(0, 64, 0);
        BlockPos receiver = new BlockPos(20, 64, 0);
        level.m_46597_(beamer, BlackTechBeam.BEAMER.get().m_49966_());
        level.m_46597_(receiver, BlackTechBeam.RECEIVER.get().m_49966_());
        ItemStack link = new ItemStack(BlackTechScreens.SIGNAL_LINK.get());
        // The receiver is clicked first and the beamer second; the beam_linked reply comes after
        // the second click.
        PlayerHands.useItemOn(player, link, receiver, false);
        PlayerHands.useItemOn(player, link, beamer, false);
        assertEquals("message.teldavo_black_tech.signal_link.beam_linked", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
        // 100,000 put in is 90,000 delivered in one tick and nothing left in the beamer.
        energy(level, beamer).receiveEnergy(100_000, false);
        game.tick(1);
        assertEquals(90_000, energy(level, receiver).getEnergyStored());
        assertEquals(0, energy(level, beamer).getEnergyStored());
        assertTrue(((EnergyBeamerBlockEntity) level.m_7702_(beamer)).beaming());

        // A second beamer 3 blocks up covers the first from the sky.
        level.m_46597_(beamer.m_6630_(3), BlackTechBeam.BEAMER.get().m_49966_());
        energy(level, beamer).receiveEnergy(100_000, false);
        game.tick(1);
        // The hand is emptied so the following use is a plain block use and not the link item.
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        PlayerHands.useBlock(player, beamer, false);
        assertEquals("message.teldavo_black_tech.energy_beamer.no_sky", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
    }

    @Test
    void sneakUseStepsThePowerDownAndWraps() {
        Boot game = Game.fresh();
        BlockPos pos = new BlockPos(0, 64, 0);
        game.level().m_46597_(pos, BlackTechBeam.BEAMER.get().m_49966_());
        ((EnergyBeamerBlockEntity) game.level().m_7702_(pos)).logicWrite("power", 35);
        List<String> powers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            PlayerHands.useBlock(game.player(), pos, true);
            powers.add(PlayerHands.keyAndArgs(PlayerHands.last(game.player())).get(1));
        }
        assertEquals(List.of("25", "15", "5", "100"), powers);
    }
}
