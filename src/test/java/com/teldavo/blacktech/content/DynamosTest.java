/*
 * Checks how three dynamo blocks fill their held energy. The hand crank gains from player use and
 * stops when the player has no food. The striking dummy gains from blows with a rest between. The
 * taiji gains only with open sky above it. All tests share one game, so each places its dynamo at
 * its own x.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Boot;

class DynamosTest {
    private static Boot game;

    @BeforeAll
    static void start() {
        game = Game.fresh();
    }

    /**
     * Sets the block's default state and casts its block entity; a block with another entity type
     * fails with a ClassCastException.
     */
    private static DynamoBlockEntity place(BlockPos pos, Block block) {
        game.level().m_46597_(pos, block.m_49966_());
        return (DynamoBlockEntity) game.level().m_7702_(pos);
    }

    @Test
    void handCrankMakesFortyAUse() {
        ServerPlayer player = game.player();
        BlockPos pos = new BlockPos(0, 64, 0);
        DynamoBlockEntity dynamo = place(pos, BlackTechDynamos.HAND_CRANK_DYNAMO.get());
        // Three uses at 40 each give 120.
        for (int i = 0; i < 3; i++) PlayerHands.useBlock(player, pos, false);
        assertEquals(120, dynamo.held());
        // With food at 0 the crank adds nothing and the player is told it is hungry.
        player.m_36324_().m_38705_(0);
        PlayerHands.useBlock(player, pos, false);
        assertEquals(120, dynamo.held());
        assertEquals("message.teldavo_black_tech.dynamo.hungry", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
        // Food goes back to 20 because the player is shared with the other tests.
        player.m_36324_().m_38705_(20);
    }

    @Test
    void strikingDummyTakesABlowThenRests() {
        ServerPlayer player = game.player();
        BlockPos pos = new BlockPos(4, 64, 0);
        DynamoBlockEntity dummy = place(pos, BlackTechDynamos.STRIKING_DUMMY.get());
        // Waits 20 ticks before the first blow so the dummy is rested.
        game.tick(20);
        Block block = game.level().m_8055_(pos).m_60734_();
        block.m_6256_(game.level().m_8055_(pos), game.level(), pos, player);
        // One blow is worth 10.
        assertEquals(10, dummy.held());
        game.tick(20);
        block.m_6256_(game.level().m_8055_(pos), game.level(), pos, player);
        // Two blows in a row after the rest add only 10 in total, so the second lands while the
        // dummy is still resting.
        block.m_6256_(game.level().m_8055_(pos), game.level(), pos, player);
        assertEquals(20, dummy.held());
    }

    @Test
    void taijiFollowsTheSunUnderOpenSky() {
        ServerLevel level = game.level();
        DynamoBlockEntity open = place(new BlockPos(8, 64, 0), BlackTechDynamos.TAIJI_DYNAMO.get());
        DynamoBlockEntity roofed = place(new BlockPos(10, 64, 0), BlackTechDynamos.TAIJI_DYNAMO.get());
        // A block 6 above the second taiji roofs it, while the first at x 8 keeps open sky.
        level.m_46597_(new BlockPos(10, 70, 0), BlackTechDynamos.HAND_CRANK_DYNAMO.get().m_49966_());
        level.m_8615_(2999);
        game.tick(1);
        // In one tick at the time set above, the open taiji gains 35 and the roofed one nothing.
        assertEquals(35, open.held());
        assertEquals(0, roofed.held());
    }
}
