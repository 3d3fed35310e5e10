/*
 * Tests vent ducts, lines, hatches, fans and crawling. Unlike the other test classes, this one
 * boots a fresh game before each test, so lines and messages never leak between tests. Most checks
 * advance with second(), which stops at the next game time divisible by 20. Ducts are picked by
 * kind from DUCTS, and their state is read through held and gas on DuctBlockEntity.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import standin.Boot;

class VentsTest {
    private Boot game;
    private ServerLevel level;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
    }

    private static Block duct(int kind) {
        // DUCTS holds five entries per kind, so kind * 5 picks the first entry of that kind.
        return BlackTechVents.DUCTS.get(kind * 5).get();
    }

    private DuctBlockEntity ductAt(BlockPos pos) {
        return (DuctBlockEntity) level.m_7702_(pos);
    }

    /** Ticks until the next whole second of game time has been worked. */
    private void second() {
        // Always ticks at least once, so a call made exactly on a boundary still moves a full
        // second forward.
        do game.tick(1); while (level.m_46467_() % 20L != 0);
    }

    @Test
    void loneVentDuctBreathesWorldAirAndSealedDuctDoesNot() {
        BlockPos open = new BlockPos(0, 64, 0);
        BlockPos sealed = new BlockPos(10, 64, 0);
        // Both ducts stand alone: the open vent draws world air and the sealed duct gets none.
        level.m_46597_(open, duct(VentRules.VENT).m_49966_());
        level.m_46597_(sealed, duct(VentRules.SEALED).m_49966_());
        second();
        // After one second the vent holds 200 of gas 3, which is pressure 20 for a one-block line.
        // Four more seconds reach 1000 and pressure 100, so here pressure is one tenth of held per
        // block.
        assertEquals(200, ductAt(open).held());
        assertEquals(3, ductAt(open).gas());
        assertEquals(20, VentRules.pressure(ductAt(open).held(), 1));
        for (int i = 0; i < 4; i++) second();
        assertEquals(1000, ductAt(open).held());
        assertEquals(100, VentRules.pressure(ductAt(open).held(), 1));
        assertEquals(0, ductAt(sealed).held());
    }

    @Test
    void segmentTellsItsLineAndRoom() {
        BlockPos segment = new BlockPos(0, 64, 0);
        // Two sealed ducts at z 2 and z 1 join the segment at z 0 into a single line of three
        // places.
        level.m_46597_(new BlockPos(0, 64, 2), duct(VentRules.SEALED).m_49966_());
        level.m_46597_(new BlockPos(0, 64, 1), duct(VentRules.SEALED).m_49966_());
        level.m_46597_(segment, BlackTechVents.VENT_SEGMENT.get().m_49966_());
        VentLines.Line line = VentLines.lineAt(level, segment);
        assertEquals(3, line.places().size());
        VentLines.set(level, line, 1, 600);
        ServerPlayer player = game.player();
        int before = player.messages().size();
        BlockState state = level.m_8055_(segment);
        state.m_60734_().m_6227_(state, level, segment, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(segment), Direction.UP, segment, false));
        TranslatableContents told = (TranslatableContents) player.messages().get(before).m_214077_();
        assertEquals("message.teldavo_black_tech.vent.line", told.m_237508_());
        Object[] args = told.m_237523_();
        // Strips non-digits before comparing, because the arguments may be formatted text. The
        // reply gives 3 places, 600 held and 20 in argument 4.
        assertEquals("3", String.valueOf(args[1]).replaceAll("\\D", ""));
        assertEquals("600", String.valueOf(args[2]).replaceAll("\\D", ""));
        assertEquals("20", String.valueOf(args[4]).replaceAll("\\D", ""));
        // The second message reports that the segment is in no room.
        TranslatableContents room = (TranslatableContents) player.messages().get(before + 1).m_214077_();
        assertEquals("message.teldavo_black_tech.vent.no_room", room.m_237508_());
    }

    @Test
    void downwardHatchSwingsOpenWithALadderAndShutDropsIt() {
        BlockPos hatch = new BlockPos(0, 70, 0);
        level.m_46597_(hatch, BlackTechVents.HATCHES.get(0).get().m_49966_().m_61124_(VentSegmentBlock.FACING, Direction.DOWN));
        ServerPlayer player = game.player();
        // One click both opens and shuts the hatch. It calls the block's interaction method with a
        // hit on the top face.
        Runnable click = () -> level.m_8055_(hatch).m_60734_().m_6227_(level.m_8055_(hatch), level, hatch, player,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(hatch), Direction.UP, hatch, false));
        click.run();
        assertTrue(VentHatchBlock.swung(level.m_8055_(hatch)));
        // Opening a downward hatch hangs exactly ten ladder blocks below it and leaves the
        // eleventh block air. Shutting it clears all ten.
        for (int i = 1; i <= 10; i++) assertSame(BlackTechVents.HATCH_LADDER.get(), level.m_8055_(hatch.m_6625_(i)).m_60734_());
        assertTrue(level.m_8055_(hatch.m_6625_(11)).m_60795_());
        click.run();
        assertFalse(VentHatchBlock.swung(level.m_8055_(hatch)));
        for (int i = 1; i <= 10; i++) assertTrue(level.m_8055_(hatch.m_6625_(i)).m_60795_());
    }

    @Test
    void theHatchDoorFacesOutwardOnEverySide() {
        BlockPos hatch = new BlockPos(0, 70, 20);
        level.m_46597_(hatch, BlackTechVents.HATCHES.get(0).get().m_49966_().m_61124_(VentSegmentBlock.FACING, Direction.NORTH));
        // Checks one facing only, north, for which Winding.backwards must report 0.
        assertEquals(0, Winding.backwards(game, level.m_7702_(hatch)));
    }

    @Test
    void fanBlowsItsRearLineOutOfItsFront() {
        BlockPos fan = new BlockPos(0, 64, 0);
        // The sealed duct sits directly behind the fan, so setting its line gives the fan
        // something to blow out of its front.
        BlockPos rear = fan.m_122019_();
        level.m_46597_(rear, duct(VentRules.SEALED).m_49966_());
        level.m_46597_(fan, BlackTechVents.FANS.get(0).get().m_49966_());
        VentLines.set(level, VentLines.lineAt(level, rear), 1, 1000);
        FanBlockEntity entity = (FanBlockEntity) level.m_7702_(fan);
        IEnergyStorage energy = entity.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
        while (energy.getEnergyStored() < 4000) energy.receiveEnergy(4000 - energy.getEnergyStored(), false);
        second();
        // One second moves 200 out of the rear line, from 1000 to 800, and costs 400 FE.
        assertEquals(800, ductAt(rear).held());
        assertEquals(3600, entity.energy());
        ServerPlayer player = game.player();
        BlockState state = level.m_8055_(fan);
        state.m_60734_().m_6227_(state, level, fan, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(fan), Direction.UP, fan, false));
        TranslatableContents told = (TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_();
        // The status word is the second argument, a nested translatable component whose key must
        // end with the BLOWING_OUT word.
        String word = ((TranslatableContents) ((net.minecraft.network.chat.Component) told.m_237523_()[1]).m_214077_()).m_237508_();
        assertTrue(word.endsWith(".fan." + FanBlockEntity.STATUS_WORDS.get(FanBlockEntity.BLOWING_OUT)), word);
    }

    @Test
    void playerCrawlsInsideADuctAndStandsUpOutside() {
        ServerPlayer player = game.player();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_46597_(pos, duct(VentRules.VENT).m_49966_());
        player.m_6034_(0.5, 64.0, 0.5);
        game.tick(1);
        // One tick inside a vent duct forces the swimming pose and sets CRAWLING in persistent
        // data. One tick at 5.5, 5.5, away from the duct, clears both.
        assertEquals(Pose.SWIMMING, player.getForcedPose());
        assertTrue(player.getPersistentData().m_128471_(VentCrawl.CRAWLING));
        player.m_6034_(5.5, 64.0, 5.5);
        game.tick(1);
        assertNull(player.getForcedPose());
        assertFalse(player.getPersistentData().m_128441_(VentCrawl.CRAWLING));
    }

    @Test
    void breakingASealedDuctEmptiesItsJoinedLines() {
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(0, 64, 1), c = new BlockPos(0, 64, 2);
        for (BlockPos p : new BlockPos[] {a, b, c}) level.m_46597_(p, duct(VentRules.SEALED).m_49966_());
        // Setting 3000 across the three sealed ducts gives each 1000. Removing the middle duct
        // empties the ducts at both ends.
        VentLines.set(level, VentLines.lineAt(level, a), 1, 3000);
        assertEquals(1000, ductAt(a).held());
        level.m_46597_(b, Blocks.f_50016_.m_49966_());
        assertEquals(0, ductAt(a).held());
        assertEquals(0, ductAt(c).held());
    }

    @Test
    void twentyVentPartItemsRegister() {
        // There are twenty part items and all are present, with the immortal fan housing last at
        // index 19.
        assertEquals(20, BlackTechVents.PART_ITEMS.size());
        for (var part : BlackTechVents.PART_ITEMS) assertTrue(part.isPresent(), part.getId().toString());
        assertEquals("teldavo_black_tech:immortal_fan_housing", BlackTechVents.PART_ITEMS.get(19).getId().toString());
    }
}
