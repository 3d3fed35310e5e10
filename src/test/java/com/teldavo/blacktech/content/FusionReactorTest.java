/*
 * Builds a fusion reactor as a hollow ball and checks it through block uses, the port's energy and
 * signal, and the control menu. ball lays the skin given by BallRules.skin with emitters at the
 * six poles, a heart at CORE, and an optional block at PORT. fusionBall uses radius 4 and ticks
 * twice so the reactor can form. The tests cover the formation report, the missing-port fault,
 * ignition and burning, the port's signal, the control panel buttons and the remapping of old
 * registry names.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.registry.CultivationItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.Test;
import standin.Boot;

class FusionReactorTest {
    static final BlockPos CORE = new BlockPos(0, 100, 0);
    /**
     * Three up and three along x from the core, where ball puts the port block.
     */
    static final BlockPos PORT = CORE.m_7918_(3, 3, 0);

    /** A radius-r ball of casing around the heart at CORE, lasers at the six poles and the given port block. */
    static void ball(ServerLevel level, int r, Block heart, Block port) {
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            if (!BallRules.skin(r, x, y, z)) continue;
            // A pole lies at distance r from the centre along exactly one axis, with the other two
            // coordinates zero. For r = 4 that is (4,0,0), (0,-4,0) and the four others like them,
            // six in all.
            boolean pole = Math.abs(x) + Math.abs(y) + Math.abs(z) == r && (x == 0 ? 1 : 0) + (y == 0 ? 1 : 0) + (z == 0 ? 1 : 0) == 2;
            level.m_46597_(CORE.m_7918_(x, y, z), (pole ? BlackTechFusion.EMITTER : BlackTechFusion.CASING).get().m_49966_());
        }
        level.m_46597_(CORE, heart.m_49966_());
        // The port overwrites the skin block at that spot; null leaves the skin as it is.
        if (port != null) level.m_46597_(CORE.m_7918_(3, 3, 0), port.m_49966_());
    }

    static void fusionBall(Boot game, Block port) {
        ball(game.level(), 4, BlackTechFusion.CORE.get(), port);
        // The ball needs two ticks before it reports as formed.
        game.tick(2);
    }

    private static FusionCoreBlockEntity core(Boot game) {
        return (FusionCoreBlockEntity) game.level().m_7702_(CORE);
    }

    @Test
    void radiusFourBallForms() {
        Boot game = Game.fresh();
        // A radius-4 ball has 186 skin blocks and 203 chamber blocks.
        assertEquals(186, BallRules.skinBlocks(4));
        assertEquals(203, BallRules.chamberBlocks(4));
        fusionBall(game, BlackTechFusion.PORT.get());
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The first message added after this count is the reply to the use.
        int before = player.messages().size();
        PlayerHands.useBlock(player, CORE, false);
        assertEquals(List.of("message.teldavo_black_tech.fusion.ball", "9", "6", "1"), PlayerHands.keyAndArgs(player.messages().get(before)));
    }

    @Test
    void ballWithoutAPortDoesNotForm() {
        Boot game = Game.fresh();
        // Putting casing where the port goes leaves the ball without one, which the use reports as
        // no_port.
        fusionBall(game, BlackTechFusion.CASING.get());
        int before = game.player().messages().size();
        PlayerHands.useBlock(game.player(), CORE, false);
        assertEquals("message.teldavo_black_tech.fusion.fault.no_port", PlayerHands.keyAndArgs(game.player().messages().get(before)).get(0));
    }

    @Test
    void stoneChargedThroughThePortIgnitesAndBurns() {
        Boot game = Game.fresh();
        fusionBall(game, BlackTechFusion.PORT.get());
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CultivationItems.HIGH_SPIRIT_STONE.get()));
        PlayerHands.useBlock(player, CORE, false);
        // Using a high spirit stone on the core takes the whole stone from the hand.
        assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
        IEnergyStorage door = game.level().m_7702_(PORT).getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow();
        // The port takes 10,000 of each 50,000 offered; ten calls put in 100,000.
        for (int i = 0; i < 10; i++) assertEquals(10_000, door.receiveEnergy(50_000, false));
        game.tick(1);
        // After a tick the core is in state 5; after 100 more it is in state 2 and lit.
        assertEquals(5, core(game).state());
        game.tick(100);
        assertEquals(2, core(game).state());
        assertTrue(game.level().m_8055_(CORE).m_61143_(FusionCoreBlock.LIT));
        // The saved tags of two ticks are compared: one tick of burning adds 1,000 to Energy and
        // 60 to Offgas.
        CompoundTag before = core(game).m_187482_();
        game.tick(1);
        CompoundTag after = core(game).m_187482_();
        assertEquals(1000, after.m_128454_("Energy") - before.m_128454_("Energy"));
        assertEquals(60, after.m_128454_("Offgas") - before.m_128454_("Offgas"));
        // After 170 more ticks the core has moved on to state 3.
        game.tick(170);
        assertEquals(3, core(game).state());
    }

    @Test
    void portGivesTheCoreChargeAsSignal() {
        Boot game = Game.fresh();
        fusionBall(game, BlackTechFusion.PORT.get());
        CompoundTag saved = core(game).m_187482_();
        // Loads the core with 500,000,000 energy through its saved tag, which the port shows as a
        // signal of 8 on its top face.
        saved.m_128356_("Energy", 500_000_000L);
        core(game).m_142466_(saved);
        Block port = game.level().m_8055_(PORT).m_60734_();
        assertEquals(8, port.m_6378_(game.level().m_8055_(PORT), game.level(), PORT, Direction.UP));

        // A port with no ball around it answers a use with unbound.
        BlockPos lone = new BlockPos(20, 64, 0);
        game.level().m_46597_(lone, BlackTechFusion.PORT.get().m_49966_());
        PlayerHands.useBlock(game.player(), lone, false);
        assertEquals("message.teldavo_black_tech.port.unbound", PlayerHands.keyAndArgs(PlayerHands.last(game.player())).get(0));
    }

    @Test
    void controlPanelButtonsTurnTheThrottle() {
        Boot game = Game.fresh();
        fusionBall(game, BlackTechFusion.CONTROL.get());
        ServerPlayer player = game.player();
        // Stands the player next to the control block so the use opens the menu.
        player.m_7678_(PORT.m_123341_() + 1.5, PORT.m_123342_(), PORT.m_123343_() + 0.5, 0, 0);
        PlayerHands.useBlock(player, PORT, false);
        ReactorControlMenu menu = assertInstanceOf(ReactorControlMenu.class, game.localPlayer().f_36096_);
        // Presses button 2 of the control menu. After a tick the core's status entry 3 reads 90,
        // and the menu shows 1 at index 0 and 90 at index 3.
        game.minecraft().f_91072_.m_105208_(menu.f_38840_, 2);
        game.tick(1);
        assertEquals(90, core(game).status()[3]);
        assertEquals(1, menu.value(0));
        assertEquals(90, menu.value(3));
    }

    @Test
    void oldSphereNamesRemapToTheFusionParts() {
        Boot game = Game.fresh();
        MissingMappingsEvent.Mapping<Block> heart = new MissingMappingsEvent.Mapping<>(ForgeRegistries.Keys.BLOCKS,
                new ResourceLocation("teldavo_black_tech", "sphere_reactor_heart"));
        MissingMappingsEvent.Mapping<net.minecraft.world.item.Item> laser = new MissingMappingsEvent.Mapping<>(ForgeRegistries.Keys.ITEMS,
                new ResourceLocation("teldavo_black_tech", "sphere_laser"));
        // Posting the event makes the mod's handlers remap the old block and item names onto the
        // fusion core and emitter item.
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(List.of(heart, laser)));
        assertEquals(BlackTechFusion.CORE.get(), heart.getTarget());
        assertEquals(BlackTechFusion.EMITTER_ITEM.get(), laser.getTarget());
    }
}
