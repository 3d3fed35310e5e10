/*
 * Runs the spotlight command on a fresh game and checks its replies and what it builds. A second
 * call while the first is still running is refused, the work finishes within two ticks, graded
 * machines stand at known spots, and the energy beamer has saved its receiver's position and
 * dimension. The helpers read a message's translation key and the registry path of the block at a
 * position.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.teldavo.blacktech.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Boot;

class SpotlightTest {
    private static TranslatableContents said(Component message) {
        return (TranslatableContents) message.m_214077_();
    }

    private static String blockAt(Boot game, int x, int y, int z) {
        return ForgeRegistries.BLOCKS.getKey(game.level().m_8055_(new BlockPos(x, y, z)).m_60734_()).m_135815_();
    }

    @Test
    void showcaseLaysGradedMachinesAndLinksTheBeamer() {
        Boot game = Game.fresh();
        game.player().m_6034_(0.5, 64, 0.5);
        List<Component> started = game.command("/blacktechspotlight");
        assertEquals("message.teldavo_black_tech.spotlight.started", said(started.get(0)).m_237508_());
        // A second run before the first finishes gets the busy key.
        assertEquals("message.teldavo_black_tech.spotlight.busy", said(game.command("/blacktechspotlight").get(0)).m_237508_());

        int before = game.player().messages().size();
        game.tick(2);
        // Only messages that arrived after the command are read, because the player's list keeps
        // everything said earlier.
        List<Component> after = game.player().messages().subList(before, game.player().messages().size());
        assertEquals("message.teldavo_black_tech.spotlight.done", said(after.get(0)).m_237508_());
        assertEquals(77, said(after.get(0)).m_237523_()[0]);

        assertEquals("water_purifier", blockAt(game, 10, 64, 10));
        assertEquals("mid_water_purifier", blockAt(game, 14, 64, 10));
        assertEquals("immortal_room_heater", blockAt(game, 26, 64, 15));
        // The beamer row lies at z = 10 + 13 * 5 + 10 + 10 + 30 + 20 = 145.
        int beamZ = 10 + 13 * 5 + 10 + 10 + 30 + 20;
        assertEquals("energy_beamer", blockAt(game, 10, 64, beamZ));
        assertEquals("energy_receiver", blockAt(game, 50, 64, beamZ));
        var saved = game.level().m_7702_(new BlockPos(10, 64, beamZ)).m_187482_();
        // The receiver, 40 blocks east of the beamer, is saved under TAG_PLACE as the long its
        // position packs to.
        assertEquals(new BlockPos(50, 64, beamZ).m_121878_(), saved.m_128454_(EnergyBeamerBlockEntity.TAG_PLACE));
        assertEquals("minecraft:overworld", saved.m_128461_(EnergyBeamerBlockEntity.TAG_WORLD));
    }
}
