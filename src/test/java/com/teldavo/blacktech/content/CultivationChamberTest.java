/*
 * Builds a cultivation chamber around a core from its layout. It checks that using the core seats
 * the player only when every part is present. It also checks that a meditating sitter gains
 * progress each second while the chamber spends FE and spirit stones. Setup records one casing and
 * the first door block so tests can break the structure or inspect the door.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.registry.CultivationItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Boot;

class CultivationChamberTest {
    private static final BlockPos CORE = new BlockPos(0, 64, 0);
    private Boot game;
    private ServerLevel level;
    private ServerPlayer player;
    private CultivationChamberBlockEntity chamber;
    private BlockPos casing;
    private BlockPos door;

    @BeforeEach
    void build() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
        level.m_46597_(CORE, BlackTechChamber.CHAMBER_CORE.get().m_49966_());
        Direction front = FacingMachineBlock.front(level.m_8055_(CORE));
        ChamberImage image = new ChamberImage();
        // For each layout place, the image gives the state to set, skipping places where it gives
        // null. Works.at turns the place into a world position relative to the core's front.
        for (WorksRules.Place place : WorksRules.places(WorksRules.CULTIVATION_CHAMBER)) {
            BlockState shows = image.shows(place.asks(), level, CORE);
            if (shows == null) continue;
            BlockPos at = Works.at(CORE, front, place);
            // A door place whose block below is already a PoweredDoorBlock is set to the upper
            // half. Only the first door place found is kept in door.
            if (place.asks() == 'D' && level.m_8055_(at.m_7495_()).m_60734_() instanceof PoweredDoorBlock) {
                shows = shows.m_61124_(PoweredDoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER);
            }
            level.m_46597_(at, shows);
            if (place.asks() == 'H') casing = at;
            if (place.asks() == 'D' && door == null) door = at;
        }
        chamber = (CultivationChamberBlockEntity) level.m_7702_(CORE);
        player.m_6034_(0.5, 65, 2.5);
    }

    private String click() {
        BlockState state = level.m_8055_(CORE);
        state.m_60734_().m_6227_(state, level, CORE, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(CORE), Direction.UP, CORE, false));
        // Uses the core and returns the newest chat key, or an empty string when no message exists
        // yet.
        return player.messages().isEmpty() ? ""
                : ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237508_();
    }

    @Test
    void aFormedChamberSeatsThePlayerAndABrokenOneSaysWhatIsMissing() {
        level.m_46597_(casing, Blocks.f_50016_.m_49966_());
        assertEquals("message.teldavo_black_tech.cultivation_chamber.missing", click());
        // The message's first argument is 1, matching the single casing removed.
        Object[] args = ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237523_();
        assertEquals(1, args[0]);
        assertFalse(player.m_20159_());

        level.m_46597_(casing, BlackTechChamber.CASINGS.get(0).get().m_49966_());
        click();
        assertTrue(player.m_20159_());
        ChamberSeat seat = assertInstanceOf(ChamberSeat.class, player.m_20202_());
        // Once seated, the seat stands at y 64.25 in the core's block. After one tick the rider's
        // y is 64.875, 0.625 above the seat.
        assertEquals(new Vec3(0.5, 64.25, 0.5), seat.m_20182_());
        game.tick(1);
        assertEquals(64.875, player.m_20186_(), 1e-6);
    }

    @Test
    void aMeditatingSitterIsFedFromStonesAndFe() {
        // Joins a player with a random UUID instead of the shared one, so the cultivation data set
        // here belongs to no other test's player.
        player = new ServerPlayer(game.server(), level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Sitter"));
        game.server().m_6846_().join(player);
        player.m_6034_(0.5, 65, 2.5);
        CultivationData data = CultivationCapability.get(player).get();
        data.setSpiritRoot(SpiritRoot.THREE_ELEMENT);
        data.setMeditating(true);
        OverseerBlockEntity.energy(chamber, false).receiveEnergy(10_000, false);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CultivationItems.LOW_SPIRIT_STONE.get(), 4));
        // The first click, holding four low spirit stones, answers took. The second, with an empty
        // hand, seats the player.
        assertEquals("message.teldavo_black_tech.cultivation_chamber.took", click());
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        click();
        assertTrue(player.m_20159_());

        // Each loop ticks until onTheSecond is true, then one more tick. Over the second cycle,
        // progress rises 50 beyond the 100 added by hand. By then FE has fallen from 10000 to
        // 9500, one of four stones is used, and readout field 2 shows 50.
        do game.tick(1); while (!chamber.onTheSecond());
        game.tick(1);
        assertEquals(91, chamber.status());
        long before = data.getCultivationProgress();
        data.setCultivationProgress(before + 100);
        do game.tick(1); while (!chamber.onTheSecond());
        game.tick(1);
        assertEquals(before + 100 + 50, data.getCultivationProgress());
        assertEquals(9_500, OverseerBlockEntity.energy(chamber, false).getEnergyStored());
        assertEquals(50, chamber.readout().plain(2));
        assertEquals(3, chamber.stones().getStackInSlot(0).m_41613_());
        assertTrue(((PoweredDoorBlockEntity) level.m_7702_(door)).held());
    }
}
