/*
 * Tests lift platforms and stops in one game shared by every test, so each test works in its own
 * column at z 0, 100, 200, 300 or 400 to stay clear of the others. Helpers place an east-facing
 * stop, use an item on a block through its east face, click a stop empty-handed, read the newest
 * chat key, read a stop's POWERED flag, and place a platform on a stop and return it docked. The
 * tests cover placement, calling a lift, handing a lift a remote's route, taking a platform up by
 * a sneaking hit, and riding upward by looking up.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Boot;

class LiftsTest {
    static Boot game;
    static ServerLevel level;
    static ServerPlayer player;

    /**
     * Runs once for the class; later tests see the blocks and lifts earlier tests left behind.
     */
    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
    }

    static void stop(BlockPos pos) {
        level.m_46597_(pos, BlackTechLifts.STOP.get().m_49966_().m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST));
    }

    static InteractionResult useOn(ItemStack stack, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.EAST, pos, false);
        return stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    static InteractionResult click(BlockPos stop) {
        // The hand is emptied first so the click counts as a bare-hand use.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        return level.m_8055_(stop).m_60734_().m_6227_(level.m_8055_(stop), level, stop, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(stop), Direction.EAST, stop, false));
    }

    static String lastKey() {
        return ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237508_();
    }

    static boolean lit(BlockPos stop) {
        return level.m_8055_(stop).m_61143_(LiftStopBlock.POWERED);
    }

    static LiftPlatform placed(BlockPos stop) {
        stop(stop);
        useOn(new ItemStack(BlackTechLifts.PLATFORM_ITEM.get()), stop);
        // Assumes placement succeeded; otherwise dockedAt's result for an empty stop is returned.
        return LiftPlatform.dockedAt(level, stop);
    }

    @Test
    void platformGoesOnAStop() {
        BlockPos at = new BlockPos(10, 64, 0);
        stop(at);
        ItemStack kit = new ItemStack(BlackTechLifts.PLATFORM_ITEM.get(), 2);
        // CONSUME, and the stack of 2 drops to 1.
        assertEquals(InteractionResult.CONSUME, useOn(kit, at));
        assertEquals("message.teldavo_black_tech.lift.placed", lastKey());
        LiftPlatform lift = LiftPlatform.dockedAt(level, at);
        // Two blocks east of the stop at x 10, centred: (12.5, 64.5, 0.5).
        assertEquals(new Vec3(12.5, 64.5, 0.5), lift.m_20182_());
        assertTrue(lit(at));
        // A docked stop gives full strength 15 when asked from the WEST direction.
        assertEquals(15, level.m_8055_(at).m_60746_(level, at, Direction.WEST));
        assertEquals(1, kit.m_41613_());
        // The second kit is refused because the platform already fills the spot.
        assertEquals(InteractionResult.FAIL, useOn(kit, at));
        assertEquals("message.teldavo_black_tech.lift.no_room", lastKey());
        assertEquals(InteractionResult.FAIL, useOn(kit, at.m_7494_()));
        assertEquals("message.teldavo_black_tech.lift.not_stop", lastKey());
    }

    @Test
    void calledLiftGlidesToTheStop() {
        BlockPos low = new BlockPos(10, 64, 100);
        BlockPos high = low.m_6630_(10);
        LiftPlatform lift = placed(low);
        stop(high);
        click(high);
        assertEquals("message.teldavo_black_tech.lift.called", lastKey());
        assertTrue(lift.stopsAt(high));
        // After 30 ticks the lift is still moving; by 60 it has docked at the upper stop.
        game.tick(30);
        assertEquals(LiftPlatform.MOVING, lift.state());
        game.tick(30);
        assertEquals(LiftPlatform.DOCKED, lift.state());
        assertEquals(LiftPlatform.dock(high, Direction.EAST), lift.m_20182_());
        // Docking moves the lit flag from the stop it left to the one it reached.
        assertFalse(lit(low));
        assertTrue(lit(high));
        click(high);
        assertEquals("message.teldavo_black_tech.lift.here", lastKey());
    }

    @Test
    void remoteGivesItsRoute() {
        BlockPos base = new BlockPos(10, 64, 200);
        LiftPlatform lift = placed(base);
        ItemStack remote = new ItemStack(BlackTechLifts.REMOTE.get());
        // Sneaking while using the remote marks stops; three stops 10 blocks apart give a route of
        // 3.
        player.m_20260_(true);
        for (int i = 0; i < 3; i++) {
            stop(base.m_6630_(10 * i));
            useOn(remote, base.m_6630_(10 * i));
        }
        player.m_20260_(false);
        assertEquals("message.teldavo_black_tech.lift.remote.marked", lastKey());
        assertEquals(3, LiftRemoteItem.route(remote).size());
        player.m_21008_(InteractionHand.MAIN_HAND, remote);
        // Interacting while holding the remote hands the route to the lift; the message's first
        // argument is the stop count.
        lift.m_6096_(player, InteractionHand.MAIN_HAND);
        TranslatableContents said = (TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_();
        assertEquals("message.teldavo_black_tech.lift.remote.given", said.m_237508_());
        assertEquals(3, said.m_237523_()[0]);
        assertTrue(lift.stopsAt(base.m_6630_(20)));
    }

    @Test
    void sneakHitTakesThePlatformUp() {
        BlockPos at = new BlockPos(10, 64, 300);
        LiftPlatform lift = placed(at);
        // A hit without sneaking does no damage and only tells the player how to take the platform
        // up.
        assertFalse(lift.m_6469_(level.m_269111_().m_269333_(player), 1f));
        assertEquals("message.teldavo_black_tech.lift.take_up", lastKey());
        player.m_20260_(true);
        assertTrue(lift.m_6469_(level.m_269111_().m_269333_(player), 1f));
        player.m_20260_(false);
        // The sneaking hit removes the platform, unlights the stop and drops the platform item
        // within 4 blocks.
        assertTrue(lift.m_213877_());
        assertFalse(lit(at));
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(at).m_82400_(4), e -> true);
        assertEquals(BlackTechLifts.PLATFORM_ITEM.get(), drops.get(0).m_32055_().m_41720_());
    }

    @Test
    void riderLooksUpAndRides() {
        BlockPos low = new BlockPos(10, 64, 400);
        LiftPlatform lift = placed(low);
        stop(low.m_6630_(10));
        // serving finds this same lift for the upper stop.
        assertSame(lift, LiftPlatform.serving(level, low.m_6630_(10)));
        player.m_6034_(lift.m_20185_(), lift.m_20191_().f_82292_, lift.m_20189_());
        // Negative pitch looks up, which the lift takes as a request to go up.
        player.m_146926_(-45f);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        lift.m_6096_(player, InteractionHand.MAIN_HAND);
        assertEquals("message.teldavo_black_tech.lift.going", lastKey());
        game.tick(60);
        assertEquals(low.m_6630_(10), lift.stop());
        // After 60 ticks the rider has been carried above y 74, past the 10-block rise from 64.
        assertTrue(player.m_20186_() > 74);
        player.m_146926_(0f);
        player.m_6034_(lift.m_20185_(), lift.m_20191_().f_82292_, lift.m_20189_());
        player.m_146926_(-45f);
        // At the top stop, looking up again finds no stop above.
        lift.m_6096_(player, InteractionHand.MAIN_HAND);
        player.m_146926_(0f);
        assertEquals("message.teldavo_black_tech.lift.none_above", lastKey());
    }
}
