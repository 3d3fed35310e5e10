/*
 * Exercises the shield emitter in one booted game shared by every test. A powered emitter charges
 * points until it rises, a player's use widens its radius or switches it off, and a raised shield
 * absorbs darts, explosions and drone blows at a cost in points. The helpers place a first-grade
 * emitter and fill it with energy, read its saved Points value, and tick until it is up. Each test
 * works at its own far-apart position because the level, the player and the list from
 * Shields.standing all carry over from one test to the next.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.level.ExplosionEvent;
import standin.Boot;

class ShieldsTest {
    /**
     * Set once in boot and shared by all tests, so blocks, messages and game time left by one test
     * are still there in the next.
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

    /**
     * Places a first-grade emitter and pushes fe into it through the Forge energy capability with
     * a null side. The assertion fails the test if the emitter accepts less than fe.
     */
    static ShieldEmitterBlockEntity emitter(BlockPos pos, int fe) {
        level.m_46597_(pos, BlackTechShields.EMITTERS.get(0).get().m_49966_());
        ShieldEmitterBlockEntity emitter = (ShieldEmitterBlockEntity) level.m_7702_(pos);
        assertEquals(fe, emitter.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow().receiveEnergy(fe, false));
        return emitter;
    }

    /**
     * Reads Points from the block entity's saved data, so it reflects what the entity writes out
     * rather than any in-memory getter.
     */
    static long points(ShieldEmitterBlockEntity emitter) {
        return emitter.m_187482_().m_128454_("Points");
    }

    static ShieldEmitterBlockEntity raised(BlockPos pos) {
        ShieldEmitterBlockEntity emitter = emitter(pos, 100_000);
        // Ticks one at a time for at most 200 ticks and stops as soon as the shield is up. An
        // emitter that never rises is returned still down, and the caller's assertions catch it.
        for (int i = 0; i < 200 && !emitter.up(); i++) game.tick(1);
        return emitter;
    }

    @Test
    void chargesAndRises() {
        BlockPos at = new BlockPos(0, 64, 0);
        ShieldEmitterBlockEntity emitter = raised(at);
        assertTrue(emitter.up());
        // Rising lands exactly on 200 points. Twenty more ticks add 30, which is 1.5 points per
        // tick once the shield is up.
        assertEquals(200, points(emitter));
        assertTrue(level.m_8055_(at).m_61143_(ShieldEmitterBlock.LIT));
        assertTrue(Shields.standing(level).contains(emitter));
        game.tick(20);
        assertEquals(230, points(emitter));

        // With only 10,000 FE the second emitter stops at 100 points after 200 ticks and does not
        // rise.
        ShieldEmitterBlockEntity poor = emitter(new BlockPos(200, 64, 0), 10_000);
        game.tick(200);
        assertEquals(100, points(poor));
        assertFalse(poor.up());
    }

    @Test
    void useWidensAndSneakSwitchesOff() {
        BlockPos at = new BlockPos(0, 64, 200);
        ShieldEmitterBlockEntity emitter = raised(at);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false);
        // Calls the block's interaction method directly, with a hit on the top face, rather than
        // posting an interaction event.
        level.m_8055_(at).m_60734_().m_6227_(level.m_8055_(at), level, at, player, InteractionHand.MAIN_HAND, hit);
        assertEquals(30, emitter.radius());
        TranslatableContents said = (TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_();
        assertEquals("message.teldavo_black_tech.shield_emitter.status", said.m_237508_());
        // Argument 3 of the status message carries the radius, which is 30 after one widening use.
        assertEquals(30, said.m_237523_()[3]);
        // Sneaking is set only around the second use and cleared straight after, so later tests
        // get a standing player.
        player.m_20260_(true);
        level.m_8055_(at).m_60734_().m_6227_(level.m_8055_(at), level, at, player, InteractionHand.MAIN_HAND, hit);
        player.m_20260_(false);
        assertFalse(emitter.up());
        said = (TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_();
        // The off message is nested: the status message's first argument is itself a translatable
        // component.
        assertEquals("message.teldavo_black_tech.shield_emitter.off",
                ((TranslatableContents) ((net.minecraft.network.chat.Component) said.m_237523_()[0]).m_214077_()).m_237508_());
    }

    @Test
    void stopsShotsFromOutside() {
        BlockPos at = new BlockPos(200, 64, 200);
        ShieldEmitterBlockEntity emitter = raised(at);
        long before = points(emitter);
        TrackerDart dart = new TrackerDart(BlackTechSensors.DART_TYPE.get(), level);
        // The dart starts 21 blocks east of the emitter's centre and moves 3 blocks per tick west.
        // After one tick it has been removed and the shield has paid 40 points.
        dart.m_6034_(at.m_123341_() + 0.5 + 21, at.m_123342_() + 0.5, at.m_123343_() + 0.5);
        dart.m_20334_(-3, 0, 0);
        level.m_7967_(dart);
        game.tick(1);
        assertTrue(dart.m_213877_());
        assertEquals(before - 40, points(emitter));
    }

    @Test
    void keepsBlastsOut() {
        BlockPos at = new BlockPos(-200, 64, 0);
        ShieldEmitterBlockEntity emitter = raised(at);
        long before = points(emitter);
        // One block lies 3 east, inside the shield, and one lies 30 east, outside it. The
        // detonation from an explosion at +30 must strip only the inside block from the list and
        // cost 200 points.
        List<BlockPos> blocks = new ArrayList<>(List.of(at.m_7918_(3, 0, 0), at.m_7918_(30, 0, 0)));
        List<Entity> entities = new ArrayList<>();
        Explosion outside = new Explosion(level, null, at.m_123341_() + 30, at.m_123342_(), at.m_123343_(), 4f);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, outside, entities, blocks));
        assertEquals(List.of(at.m_7918_(30, 0, 0)), blocks);
        assertEquals(before - 200, points(emitter));

        blocks = new ArrayList<>(List.of(at.m_7918_(3, 0, 0)));
        // An explosion at +2 starts inside the shield, so its block list is left untouched.
        Explosion inside = new Explosion(level, null, at.m_123341_() + 2, at.m_123342_(), at.m_123343_(), 4f);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, inside, entities, blocks));
        assertEquals(1, blocks.size());
    }

    @Test
    void gradedShieldReturnsLowRealmBlows() {
        BlockPos at = new BlockPos(-200, 64, 200);
        // Uses the grade-2 emitter, fed through takeImmortal every tick for at most 400 ticks
        // instead of Forge energy.
        level.m_46597_(at, BlackTechShields.EMITTERS.get(2).get().m_49966_());
        ShieldEmitterBlockEntity emitter = (ShieldEmitterBlockEntity) level.m_7702_(at);
        for (int i = 0; i < 400 && !emitter.up(); i++) {
            emitter.takeImmortal(10_000, false);
            game.tick(1);
        }
        assertTrue(emitter.up());
        player.m_6034_(at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5);
        while (level.m_46467_() % 20 != 1) game.tick(1);
        DroneEntity raider = BlackTechDrones.create(DroneRules.FALCON, level);
        // Puts the drone 1.5 blocks beyond the radius from the centre, just outside the shield,
        // aimed at the player standing inside it.
        raider.m_6034_(at.m_123341_() + 0.5 + emitter.radius() + 1.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5);
        level.m_7967_(raider);
        raider.m_6710_(player);
        long before = points(emitter);
        float health = raider.m_21223_();
        game.tick(1);
        // The drone loses exactly 20 health while the shield's points stay unchanged.
        assertEquals(health - 20f, raider.m_21223_(), 1e-4);
        assertEquals(before, points(emitter));
        // Removes the drone so it cannot act in later tests that share this level.
        raider.m_146870_();
    }
}
