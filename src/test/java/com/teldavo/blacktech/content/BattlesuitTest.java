/*
 * Exercises the battlesuit in one booted game shared by every test. The tests cover the bay block,
 * which buffers spirit energy, charges and repairs the frame and dresses its owner, and the
 * wristband recall. They also cover the worn suit's engines, shield, landing damper, hold without
 * a reactor, key-opened window, wearer bond and meditation dulling. suit() builds four low-grade
 * pieces with modules written into the matching socket's piece, bay() places a bay at a new spot
 * on each call, and wear() puts pieces on the player. The player carries over between tests, so
 * per-test hooks reset the realm and meditation before each test and clear the slots and hand
 * after it.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.config.SuitConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import standin.Boot;

class BattlesuitTest {
    /**
     * The order matches piece indexes 0 to 3 used by suit() and wear(), so pieces[i] always goes
     * to SLOTS[i].
     */
    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static Boot game;
    /**
     * Counts bays placed so far; each call to bay() moves 32 blocks further along x, so no bay
     * overlaps one left by an earlier test.
     */
    private static int next;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    @BeforeEach
    void mortal() {
        // Tests that need a higher realm or meditation set it themselves after this reset.
        CultivationData data = CultivationCapability.get(game.player()).orElseThrow();
        data.setRealm(Realm.MORTAL, SubStage.EARLY);
        data.setMeditating(false);
    }

    @AfterEach
    void undress() {
        // Only the server player's slots and main hand are cleared here; suitKeyOpensTheSuitWindow
        // clears the client player's chest piece on its own.
        for (EquipmentSlot slot : SLOTS) game.player().m_8061_(slot, ItemStack.f_41583_);
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /** A low-grade suit, each piece by its index, with the given modules fitted (kind, grade pairs). */
    static ItemStack[] suit(Object... modules) {
        // Every piece is grade 0; the index into the array is the piece number that socketPiece
        // returns.
        ItemStack[] pieces = new ItemStack[4];
        for (int piece = 0; piece < 4; piece++) {
            pieces[piece] = HeavenSuits.item(BattlesuitRules.pieceName(piece, 0));
            pieces[piece].m_41784_();
        }
        // Modules come in kind, grade pairs, so i steps by two; an odd number of arguments makes
        // modules[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < modules.length; i += 2) {
            String kind = (String) modules[i];
            int grade = (Integer) modules[i + 1];
            // Takes the first socket whose kind matches and stops there, so a kind that no socket
            // accepts is skipped without error and a second module of the same kind goes to the
            // same first socket.
            for (int socket = 0; socket < BattlesuitRules.socketCount(); socket++) {
                if (!BattlesuitRules.socketKind(socket).equals(kind)) continue;
                // The module item is made by its name and grade and saved to a tag, which becomes
                // the socket's content on the piece that owns the socket.
                CompoundTag saved = HeavenSuits.item(BattlesuitRules.moduleName(kind, grade)).m_41739_(new CompoundTag());
                BattlesuitRules.setModule(pieces[BattlesuitRules.socketPiece(socket)].m_41783_(), BattlesuitRules.socketName(socket), saved);
                break;
            }
        }
        return pieces;
    }

    /** Places a bay as the player would: lower half, then the placement hook that adds the top and takes the owner. */
    static BattlesuitBayBlockEntity bay() {
        // With next at 2, for example, the bay sits at 64, 64, 256, and the counter moves on to 3.
        BlockPos pos = new BlockPos(next++ * 32, 64, 256);
        BlockState state = BlackTechBlocks.BATTLESUIT_BAY.get().m_49966_();
        game.level().m_46597_(pos, state);
        // The placement hook is called directly because setting the state alone does not run it;
        // the player passed in here is the owner that bayOpensForItsOwnerWhoStepsIn relies on.
        state.m_60734_().m_6402_(game.level(), pos, state, game.player(), new ItemStack(BlackTechBlocks.BATTLESUIT_BAY_ITEM.get()));
        return (BattlesuitBayBlockEntity) game.level().m_7702_(pos);
    }

    @Test
    void bayBuffersSpiritAndChargesTheFrame() {
        BattlesuitBayBlockEntity bay = bay();
        // Slot 1 holds the chest piece with a crystal reactor, which is where the 10000 frame
        // capacity checked next comes from.
        bay.mannequin().setStackInSlot(1, suit("crystal_reactor", 0)[1]);
        assertEquals(10_000, bay.frameCapacity());
        SpiritualEnergy in = bay.getCapability(BlackTechSpirit.SPIRIT, Direction.NORTH).orElseThrow();
        // All 500 offered on the north side are accepted, while the top side exposes no stored
        // spirit, so the two sides behave differently.
        assertEquals(500, in.receive(500, false, false));
        assertEquals(0, bay.getCapability(BlackTechSpirit.SPIRIT, Direction.UP).map(SpiritualEnergy::stored).orElse(0L));
        // Over 20 ticks 100 moves from the 500 buffered into the frame, leaving 400 in the bay.
        game.tick(20);
        assertEquals(100, bay.frameEnergy());
        assertEquals(400, bay.spiritualEnergy());
        assertEquals(65, bay.status());
    }

    @Test
    void bayMenuRepairsOutOfTheFrame() {
        ServerPlayer player = game.player();
        BattlesuitBayBlockEntity bay = bay();
        ItemStack frame = suit("crystal_reactor", 0)[1];
        // The frame starts with 95 SE; after the menu's button 13, damage reads 0 and the frame's
        // SE has fallen to 5.
        BattlesuitRules.setSE(frame.m_41783_(), 95);
        frame.m_41721_(9);
        bay.mannequin().setStackInSlot(1, frame);
        PlayerHands.useBlock(player, bay.m_58899_().m_7494_(), false);
        BattlesuitBayMenu menu = assertInstanceOf(BattlesuitBayMenu.class, player.f_36096_);
        // The sum 4 + 23 + 1 + 36 gives 64 slots in the menu.
        assertEquals(4 + 23 + 1 + 36, menu.f_38839_.size());
        menu.m_6366_(player, 13);
        assertEquals(0, bay.damage());
        assertEquals(5, bay.frameEnergy());
        player.m_6915_();
    }

    @Test
    void bayOpensForItsOwnerWhoStepsIn() {
        ServerPlayer player = game.player();
        BattlesuitBayBlockEntity bay = bay();
        ItemStack[] pieces = suit("crystal_reactor", 0);
        for (int piece = 0; piece < 4; piece++) bay.mannequin().setStackInSlot(piece, pieces[piece]);
        BlockPos pos = bay.m_58899_();
        // The player stands 0.5 and -2.5 from the bay's position, and after ten ticks the bay must
        // be open for its owner.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 2.5);
        game.tick(10);
        assertTrue(bay.isOpen());
        PlayerHands.useBlock(player, pos, true);
        // After stepping in, each slot holds the item of the matching piece, taken in SLOTS order.
        for (int piece = 0; piece < 4; piece++) assertEquals(pieces[piece].m_41720_(), player.m_6844_(SLOTS[piece]).m_41720_());
        assertEquals("message.teldavo_black_tech.battlesuit_bay.stepped", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
    }

    static void wear(ItemStack[] pieces) {
        for (int piece = 0; piece < 4; piece++) game.player().m_8061_(SLOTS[piece], pieces[piece]);
    }

    /** Ticks until the player's tick count has just passed a whole second. */
    static void toTheSecond() {
        game.tick(1);
        while (game.player().f_19797_ % 20 != 0) game.tick(1);
    }

    @Test
    void wristbandCallsTheSuitHome() {
        ServerPlayer player = game.player();
        BattlesuitBayBlockEntity bay = bay();
        ItemStack[] pieces = suit("crystal_reactor", 0);
        BattlesuitRules.setHeld(pieces[1].m_41783_(), ArtifactSpiritRules.TAG_SPIRIT, 0,
                new ItemStack(BlackTechBattlesuit.ARTIFACT_SPIRIT.get()).m_41739_(new CompoundTag()));
        for (int piece = 0; piece < 4; piece++) bay.mannequin().setStackInSlot(piece, pieces[piece]);
        ItemStack band = new ItemStack(BlackTechBattlesuit.WRISTBAND.get());
        // Using the band on the bay links it first; the player then moves 30 blocks away before
        // calling the suit.
        PlayerHands.useItemOn(player, band, bay.m_58899_(), false);
        BlockPos pos = bay.m_58899_();
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 30.5);
        CultivationData data =
                CultivationCapability.get(player).orElseThrow();
        // Qi is filled to its maximum so the recall cost shows as exactly 100, the recallQiCost
        // asserted in suitItemsRegister.
        data.setCurrentQi(data.getMaxQi());
        long qi = data.getCurrentQi();
        PlayerHands.useItem(player, band);
        assertEquals("message.teldavo_black_tech.wristband.called", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
        assertEquals(qi - 100, data.getCurrentQi());
        // The frame leaves the bay as soon as the call is made, but the pieces reach the player's
        // slots only after 100 ticks.
        assertTrue(bay.frame().m_41619_());
        game.tick(100);
        for (int piece = 0; piece < 4; piece++) assertEquals(pieces[piece].m_41720_(), player.m_6844_(SLOTS[piece]).m_41720_());
    }

    @Test
    void enginesSpeedTheWearerAndDrawThePool() {
        ServerPlayer player = game.player();
        // An engine unit is fitted along with the reactor and processor, and the frame gets 1000
        // SE to draw from.
        ItemStack[] pieces = suit("crystal_reactor", 0, "crystal_processor", 0, "engine_unit", 0);
        BattlesuitRules.setSE(pieces[1].m_41783_(), 1_000);
        wear(pieces);
        toTheSecond();
        // After one whole second the speed modifier is 0.2, and the pool has dropped from 1000 to
        // 990, so the engines draw 10 per second.
        assertEquals(0.2, player.m_21051_(Attributes.f_22279_).m_22111_(BattlesuitWearer.ENGINES_ID).m_22218_(), 1e-9);
        assertEquals(990, BattlesuitRules.se(player.m_6844_(EquipmentSlot.CHEST).m_41783_()));
    }

    @Test
    void shieldTakesTheBlowAndTheDamperTheFall() {
        ServerPlayer player = game.player();
        // A grade 1 processor runs the shield emitter and landing damper together, with 1000 SE
        // and a shield of 100.
        ItemStack[] pieces = suit("crystal_reactor", 0, "crystal_processor", 1, "qi_shield_emitter", 0, "landing_damper", 0);
        BattlesuitRules.setSE(pieces[1].m_41783_(), 1_000);
        BattlesuitRules.setShield(pieces[1].m_41783_(), 100);
        wear(pieces);
        // The 4.2 hit is fully absorbed, bringing damage to 0 and the shield from 100 down to 95.
        LivingDamageEvent hit = new LivingDamageEvent(player, game.level().m_269111_().m_269341_(), 4.2F);
        MinecraftForge.EVENT_BUS.post(hit);
        assertEquals(0F, hit.getAmount());
        assertEquals(95, BattlesuitRules.shield(pieces[1].m_41783_()));
        // The fall event is cancelled, and the damper's cost shows as the chest SE falling from
        // 1000 to 950.
        LivingFallEvent fall = new LivingFallEvent(player, 5F, 1F);
        MinecraftForge.EVENT_BUS.post(fall);
        assertTrue(fall.isCanceled());
        assertEquals(950, BattlesuitRules.se(player.m_6844_(EquipmentSlot.CHEST).m_41783_()));
    }

    @Test
    void suitWithoutReactorHoldsItsWearer() {
        ServerPlayer player = game.player();
        // Only a reactorless helmet is worn; one tick later heldHere reads 0, the hold message is
        // sent and the flag set on the next line is cleared.
        player.m_8061_(EquipmentSlot.HEAD, suit()[0]);
        player.m_150110_().f_35935_ = true;
        game.tick(1);
        assertEquals(0, SuitHold.heldHere());
        assertEquals("message.teldavo_black_tech.suit.held", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
        assertEquals(false, player.m_150110_().f_35935_);
        // Adding a chest piece with a reactor releases the hold, and heldHere then reads -1.
        player.m_8061_(EquipmentSlot.CHEST, suit("crystal_reactor", 0)[1]);
        game.tick(1);
        assertEquals(-1, SuitHold.heldHere());
    }

    @Test
    void suitKeyOpensTheSuitWindow() {
        ServerPlayer player = game.player();
        // The key is pressed on the client; with nothing worn, the last message on the local
        // player is not_worn.
        com.teldavo.blacktech.client.SuitKeys.OPEN_SUIT.press();
        game.tick(1);
        java.util.List<net.minecraft.network.chat.Component> told = game.localPlayer().messages();
        assertEquals("message.teldavo_black_tech.suit.not_worn", PlayerHands.keyAndArgs(told.get(told.size() - 1)).get(0));
        ItemStack[] pieces = suit("crystal_reactor", 0);
        wear(pieces);
        // The client's own player copy is given the chest piece too, and it is cleared at the end
        // of the test because undress clears only the server player.
        game.localPlayer().m_8061_(EquipmentSlot.CHEST, pieces[1]);
        com.teldavo.blacktech.client.SuitKeys.OPEN_SUIT.press();
        game.tick(1);
        SuitMenu menu = assertInstanceOf(SuitMenu.class, player.f_36096_);
        // Button 0 of the suit window switches on drawing qi for the chest piece.
        menu.m_6366_(player, 0);
        assertTrue(BattlesuitRules.drawsQi(player.m_6844_(EquipmentSlot.CHEST).m_41783_()));
        player.m_6915_();
        game.localPlayer().m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
    }

    @Test
    void suitBondsToItsWearerAndDeepensWithRealms() {
        ServerPlayer player = game.player();
        CultivationData data =
                CultivationCapability.get(player).orElseThrow();
        wear(suit("crystal_reactor", 0));
        toTheSecond();
        // After one second the bond records the wearer's UUID as Owner, with Realms at 0 for a
        // mortal.
        CompoundTag bond = BattlesuitRules.bond(player.m_6844_(EquipmentSlot.CHEST).m_41783_());
        assertEquals(player.m_20148_(), bond.m_128342_("Owner"));
        assertEquals(0, bond.m_128451_("Realms"));
        // Moving to early Foundation Building makes Realms read 2 one second later and sends the
        // deepened message.
        data.setRealm(Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        toTheSecond();
        assertEquals(2, BattlesuitRules.bond(player.m_6844_(EquipmentSlot.CHEST).m_41783_()).m_128451_("Realms"));
        assertEquals("message.teldavo_black_tech.suit_bond.deepened", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
    }

    @Test
    void suitItemsRegister() {
        // The suit items come as 5 mystic bone entries and 20 pieces across PIECES, and the recall
        // settings are at their defaults of 80, 10000 and 100.
        assertEquals(5, BlackTechBattlesuit.MYSTIC_BONE.size());
        assertEquals(20, BlackTechBattlesuit.PIECES.stream().mapToInt(java.util.List::size).sum());
        assertEquals(80, SuitConfig.recallSpeed());
        assertEquals(10_000, SuitConfig.recallReach());
        assertEquals(100, SuitConfig.recallQiCost());
    }

    @Test
    void unlinedFrameDullsMeditation() {
        ServerPlayer player = game.player();
        CultivationData data =
                CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        // Progress starts at 0 while meditating in a suit that is only framed; after a second it
        // is set to 100 so the next second's dulling can be read exactly.
        data.setCultivationProgress(0);
        data.setMeditating(true);
        wear(suit("crystal_reactor", 0));
        toTheSecond();
        data.setCultivationProgress(100);
        toTheSecond();
        // One second later progress is 100 minus DULL_PERCENT, so the dulling takes a fixed amount
        // off progress.
        assertEquals(100 - SuitLiningRules.DULL_PERCENT, data.getCultivationProgress());
    }
}

