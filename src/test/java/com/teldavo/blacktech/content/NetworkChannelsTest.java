/*
 * Checks the mod's network side. It covers the set of channels registered under the mod's
 * namespace, the suit window request that is refused or answered by grade, and the hold pace sent
 * once a helmet goes on. It also checks that a gauge plan arrives field for field on the client
 * side. Each test starts from its own fresh boot.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Set;
import java.util.TreeSet;

import com.teldavo.blacktech.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import com.teldavo.blacktech.config.SuitConfig;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;
import standin.Boot;

class NetworkChannelsTest {
    @Test
    void everyGroupRegistersItsChannel() {
        Game.fresh();
        Set<String> ours = new TreeSet<>();
        // Only paths under the mod's namespace are kept. TreeSets on both sides make the
        // comparison independent of registry order.
        for (ResourceLocation name : NetworkRegistry.channels().keySet())
            if (name.m_135827_().equals("teldavo_black_tech")) ours.add(name.m_135815_());
        assertEquals(new TreeSet<>(Set.of("natal_furnace", "suit", "suit_hold", "looks", "immortal", "terminal",
                "qiankun", "matter", "grid", "logistics", "conveyors", "helper", "gauge")), ours);
    }

    @Test
    void suitWindowOpensOnlyForAWearerWithItsGrade() {
        Boot game = Game.fresh();
        SuitNetwork.CHANNEL.sendToServer(new SuitNetwork.Open());
        // Takes the newest message. With no suit worn, the server answers with the not_worn key
        // and opens no menu.
        var told = game.player().messages().get(game.player().messages().size() - 1);
        assertEquals("message.teldavo_black_tech.suit.not_worn", ((TranslatableContents) told.m_214077_()).m_237508_());

        // With a suit worn at 1000, the same request opens SuitMenu for both the server player and
        // the local player, and the client menu reports grade 4.
        HeavenSuits.wear(game.player(), 1000);
        SuitNetwork.CHANNEL.sendToServer(new SuitNetwork.Open());
        assertInstanceOf(SuitMenu.class, game.player().f_36096_);
        assertEquals(4, assertInstanceOf(SuitMenu.class, game.localPlayer().f_36096_).grade());
    }

    @Test
    void suitHoldTellsTheClientItsPace() {
        Boot game = Game.fresh();
        game.player().m_8061_(EquipmentSlot.HEAD, HeavenSuits.item(BattlesuitRules.pieceName(0, 0)));
        game.tick(1);
        // One tick after the grade-0 helmet goes on, the value held on this side must equal what
        // the rules give for true and the configured pace.
        assertEquals(SuitHold.Rules.told(true, SuitConfig.heldPace()), SuitHold.heldHere());
    }

    @Test
    void oxygenPlanReachesTheClientSlot() {
        Boot game = Game.fresh();
        BlockPos gauge = new BlockPos(3, 70, 3);
        // Origin 1,2,3 and size 2×1×1 make two cells, which matches the two cell bytes and the one
        // colour. Each part is compared after the send.
        GaugeRules.Plan plan = new GaugeRules.Plan(1, 2, 3, 2, 1, 1, new byte[] {1, 2}, new int[] {0xFF0000});
        GaugeNetwork.send(game.player(), gauge, plan);
        GaugeRules.Plan shown = GaugeNetwork.shownPlan(gauge);
        assertEquals(java.util.List.of(1, 2, 3, 2, 1, 1), java.util.List.of(shown.x(), shown.y(), shown.z(), shown.sizeX(), shown.sizeY(), shown.sizeZ()));
        assertArrayEquals(plan.cells(), shown.cells());
        assertArrayEquals(plan.colours(), shown.colours());
    }
}
