/*
 * Drives the drone content through the same calls a player's hand would make, on one world and
 * player shared by every test. The covered paths are placing a drone item, charge drain and
 * packing back into an item, the controller's orders, following, laser fire, the cockpit walker,
 * and rendering each kind. Because the world is shared, clearDrones removes the drones after each
 * test. setOut also moves each new drone's floor 300 blocks further along x. useOn and click feed
 * items and bare-hand clicks in, and last reads the newest chat line as a translation key.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Boot;

class DronesTest {
    /**
     * Set once in boot and reused by every test, so anything a test leaves in the level or on the
     * player is seen by the next one.
     */
    static Boot game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
    }

    /** Drones follow their owner everywhere: each test starts without the last one's. */
    @AfterEach
    void clearDrones() {
        // The box spans 30 million blocks each way horizontally and y -64 to 320, so drones that
        // followed the player far away are still caught.
        level.m_6443_(DroneEntity.class, new AABB(-30_000_000, -64, -30_000_000, 30_000_000, 320, 30_000_000), d -> true)
                .forEach(DroneEntity::m_146870_);
        // One tick after the removals lets the level act on them before the next test looks for
        // drones.
        game.tick(1);
    }

    /**
     * Equips the stack first because the use context reads the player and hand, then aims the hit
     * at pos with the given face and returns the item's own result. The stack passed in is the one
     * that gets used up.
     */
    static InteractionResult useOn(ItemStack stack, BlockPos pos, Direction face) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), face, pos, false);
        return stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Starts at 0 and only setOut advances it, before placing, so the first drone stands at x 300
     * and the next at 600; setOutDrone works at x 0 and never touches it.
     */
    static int x = 0;

    /** A drone of the kind set out by the player on a fresh floor, 300 blocks from the last one. */
    static DroneEntity setOut(int kind) {
        x += 300;
        BlockPos ground = new BlockPos(x, 64, 0);
        level.m_46597_(ground, Blocks.f_152555_.m_49966_());
        player.m_6034_(x + 0.5, 65, 3.5);
        useOn(new ItemStack(BlackTechDrones.droneItem(kind)), ground, Direction.UP);
        return level.m_6443_(DroneEntity.class, new AABB(ground).m_82400_(3), d -> true).get(0);
    }

    /**
     * Throws if the player has no messages yet, or if the newest one is not a translatable
     * message.
     */
    static TranslatableContents last() {
        return (TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_();
    }

    static void click(Entity entity) {
        // Empties the hand so the entity sees a bare-hand click, not a stack left there by useOn.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        entity.m_6096_(player, InteractionHand.MAIN_HAND);
    }

    @Test
    void setOutDrone() {
        BlockPos ground = new BlockPos(0, 64, 0);
        level.m_46597_(ground, Blocks.f_152555_.m_49966_());
        // The drone is expected to face the player: 30 plus 180 gives the 210 asserted below.
        player.m_146922_(30f);
        ItemStack stack = new ItemStack(BlackTechDrones.droneItem(DroneRules.SPARROW), 2);
        // Placing from a stack of two must use up exactly one, leaving the 1 checked at the end.
        assertEquals(InteractionResult.CONSUME, useOn(stack, ground, Direction.UP));
        DroneEntity drone = level.m_6443_(DroneEntity.class, new AABB(ground).m_82400_(3), d -> true).get(0);
        assertEquals(new Vec3(0.5, 65, 0.5), drone.m_20182_());
        assertEquals(210f, drone.m_146908_());
        assertEquals(player.m_20148_(), drone.owner());
        // A fresh drone starts full at 100,000 charge with no build progress and mode 0.
        assertEquals(100_000, drone.charge());
        assertEquals(0, drone.builtTicks());
        assertEquals(0, drone.mode());
        assertEquals(1, stack.m_41613_());

        ItemStack marked = new ItemStack(BlackTechDrones.droneItem(DroneRules.SPARROW));
        // Marking the stack for a random other owner makes placement FAIL and leaves the stack
        // whole.
        DroneItem.mark(marked, UUID.randomUUID(), "Other");
        assertEquals(InteractionResult.FAIL, useOn(marked, ground, Direction.UP));
        assertEquals(1, marked.m_41613_());
    }

    @Test
    void droneDrainsAndPacks() {
        DroneEntity drone = setOut(DroneRules.SPARROW);
        // The first 60 ticks are build time, during which charge is untouched.
        game.tick(60);
        assertEquals(60, drone.builtTicks());
        assertEquals(100_000, drone.charge());
        game.tick(100);
        // The next 100 ticks cost 1,000, so 10 per tick; 99,000 of 100,000 is the 99 percent
        // share.
        assertEquals(99_000, drone.charge());
        assertEquals(99, drone.powerShare());
        click(drone);
        // The status key is the second-to-last message because the click adds one more line after
        // it.
        assertEquals("message.teldavo_black_tech.drone.status", ((TranslatableContents) player.messages()
                .get(player.messages().size() - 2).m_214077_()).m_237508_());

        // A sneaking click packs the drone; sneaking is reset at once so later clicks on the
        // shared player are plain.
        player.m_20260_(true);
        click(drone);
        player.m_20260_(false);
        assertTrue(drone.m_213877_());
        // The packed drone is the first stack of the sparrow item in the player's inventory;
        // orElseThrow fails the test if packing gave none.
        ItemStack packed = player.m_150109_().f_35974_.stream()
                .filter(s -> s.m_41720_() == BlackTechDrones.droneItem(DroneRules.SPARROW)).findFirst().orElseThrow();
        CompoundTag tag = packed.m_41783_();
        assertEquals(99_000, tag.m_128454_("Charge"));
        assertTrue(tag.m_128441_("Health"));
        assertTrue(tag.m_128441_("Kills"));
    }

    @Test
    void controllerGivesStandingOrders() {
        DroneEntity drone = setOut(DroneRules.SPARROW);
        game.tick(60);
        ItemStack controller = new ItemStack(BlackTechDrones.CONTROLLER.get());
        player.m_21008_(InteractionHand.MAIN_HAND, controller);
        // Using the controller without a block target steps the drone's mode: 0 to 1 here, 1 to 2
        // further down.
        controller.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(1, drone.mode());
        // This is the floor setOut just laid, found again through the shared x.
        BlockPos floor = new BlockPos(x, 64, 0);
        useOn(controller, floor, Direction.UP);
        // In mode 1, using the controller on the floor sets the guard place to the block above it.
        assertEquals(floor.m_7494_(), drone.guardPlace());
        assertEquals("message.teldavo_black_tech.controller.guard_here", last().m_237508_());

        controller.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(2, drone.mode());
        // Eleven route uses against a cap of 10: the eleventh is refused with route_full.
        for (int i = 0; i < 11; i++) useOn(controller, floor, Direction.UP);
        assertEquals("message.teldavo_black_tech.controller.route_full", last().m_237508_());
        assertEquals(10, drone.route().size());

        // The sneaking use answers no_power and leaves the drone with no home.
        player.m_20260_(true);
        useOn(controller, floor, Direction.UP);
        player.m_20260_(false);
        assertEquals("message.teldavo_black_tech.controller.no_power", last().m_237508_());
        assertNull(drone.home());
    }

    @Test
    void followingDroneCatchesUpFromAfar() {
        DroneEntity drone = setOut(DroneRules.SPARROW);
        game.tick(60);
        // Moves the owner 60 blocks east in one step; two ticks must bring the drone within 6
        // blocks.
        player.m_6034_(x + 60.5, 65, 0.5);
        game.tick(2);
        assertTrue(drone.m_20270_(player) < 6, "distance " + drone.m_20270_(player));
    }

    @Test
    void laserShotsCostChargeAndCoolDown() {
        DroneEntity drone = setOut(DroneRules.SPARROW);
        // A second drone kind is the target, spawned 8 blocks east of the sparrow.
        DroneEntity target = BlackTechDrones.create(DroneRules.FALCON, level);
        target.m_6034_(x + 8.5, 65, 0.5);
        level.m_7967_(target);
        game.tick(60);
        // The player hurts the target first, with player-caused damage of 1. The loop then ticks
        // until the target's health drops again, for at most 20 ticks. ticks ends equal to the
        // number of ticks run before the hit.
        target.m_6469_(level.m_269111_().m_269333_(player), 1f);
        float health = target.m_21223_();
        long charge = drone.charge();
        int ticks = 0;
        while (target.m_21223_() == health && ticks++ < 20) game.tick(1);
        assertSame(target, drone.m_5448_());
        assertEquals(health - 3.0f, target.m_21223_(), 1e-4);
        // Each shot costs 100 and each tick costs the usual 10. A hit on the 4th tick lowers
        // charge by 100 + 40 = 140, leaving a cooldown of 19.
        assertEquals(charge - 100 - 10L * ticks, drone.charge());
        assertEquals(19, drone.cooldown());
    }

    @Test
    void xuanwuTakesAPilotWalksAndParks() {
        DroneEntity walker = setOut(DroneRules.XUANWU);
        game.tick(60);
        // A bare-hand click on a built walker seats the player. The boarded key is second-to-last
        // because another line follows it.
        click(walker);
        assertEquals("message.teldavo_black_tech.cockpit.boarded", ((TranslatableContents) player.messages()
                .get(player.messages().size() - 2).m_214077_()).m_237508_());
        assertSame(walker, player.m_20202_());
        assertEquals(2.0, walker.m_6048_(), 1e-9);
        // Forward input with the pilot looking a quarter turn away: the walker turns 10 degrees a tick and walks.
        Vec3 from = walker.m_20182_();
        float yaw = walker.m_146908_();
        player.m_146922_(yaw + 90.0f);
        player.f_20902_ = 1.0f;
        game.tick(3);
        // Clears the forward input so it does not carry into later ticks.
        player.f_20902_ = 0.0f;
        assertEquals(yaw + 30.0f, walker.m_146908_(), 1e-3);
        assertTrue(walker.m_20182_().m_82554_(from) > 0.5, walker.m_20182_().toString());
        ItemStack controller = new ItemStack(BlackTechDrones.CONTROLLER.get());
        player.m_21008_(InteractionHand.MAIN_HAND, controller);
        // Using the controller while seated gives no_target after a tick.
        controller.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        game.tick(1);
        assertEquals("message.teldavo_black_tech.cockpit.no_target", last().m_237508_());
        // When the pilot gets off, the walker parks: mode 1 and a parked message.
        player.m_8127_();
        assertEquals(1, walker.mode());
        assertEquals("message.teldavo_black_tech.cockpit.parked", last().m_237508_());
    }

    @Test
    void everyKindRendersWhileBuiltAndAfter() {
        var context = net.minecraft.client.renderer.entity.EntityRendererProvider.Context.of(game.minecraft());
        var buffers = game.minecraft().m_91269_().m_110104_();
        // Each kind is rendered twice, once while still being built and once after the 60 build
        // ticks. The test only checks that neither call throws and that a renderer exists for the
        // kind's type.
        for (int kind = 0; kind < DroneRules.count(); kind++) {
            DroneEntity drone = setOut(kind);
            var renderer = net.minecraft.client.renderer.entity.EntityRenderers.<DroneEntity>renderer(
                    BlackTechDrones.TYPES.get(kind).get(), context);
            assertNotNull(renderer);
            var pose = new com.mojang.blaze3d.vertex.PoseStack();
            renderer.m_7392_(drone, 0f, 0.5f, pose, buffers, 15728880);
            game.tick(60);
            renderer.m_7392_(drone, 0f, 0.5f, pose, buffers, 15728880);
        }
    }
}
