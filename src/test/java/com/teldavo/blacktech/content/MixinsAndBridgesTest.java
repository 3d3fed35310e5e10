/*
 * Tests the mixin handlers and bridge classes that join Black Tech to the cultivation and sects
 * code. Each handler is called directly with a CallbackInfoReturnable set up the way the injector
 * would. handler() finds a mixin method by name through reflection and invokes it with no
 * instance, so each test builds the call's arguments and reads the outcome back from the callback.
 * Every test boots its own fresh game, and the test that changes the mod list and a system
 * property restores both in finally.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.mixin.furnaces.StorageNetworkLinkedMixin;
import com.teldavo.blacktech.mixin.furnaces.TechNetworksStorageMixin;
import com.teldavo.blacktech.mixin.heavens.RealmOppositionMixin;
import com.teldavo.blacktech.mixin.heavens.RealmPressureMixin;
import com.teldavo.blacktech.mixin.sects.SectsBeastStateMixin;
import com.teldavo.blacktech.mixin.sects.SectsHeartDemonMixin;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.registry.CultivationCores;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.RealmOpposition;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.technology.TechNetworks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import standin.Boot;

class MixinsAndBridgesTest {
    /**
     * Invokes the first declared method with that name and a null receiver, so the handler must be
     * static. getDeclaredMethods has no set order, so the name must be unique in the class. Errors
     * thrown inside come back wrapped in InvocationTargetException, and an unknown name throws
     * NoSuchMethodException.
     */
    private static Object handler(Class<?> mixin, String name, Object... args) throws Exception {
        for (Method m : mixin.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            // setAccessible lets non-public handlers be called.
            m.setAccessible(true);
            return m.invoke(null, args);
        }
        throw new NoSuchMethodException(name);
    }

    private static ServerPlayer stranger(Boot game, Realm realm) {
        // A second player with a random UUID, set to the given realm at the first sub-stage.
        ServerPlayer other = new ServerPlayer(game.server(), game.level(), new GameProfile(UUID.randomUUID(), "Other"));
        CultivationCapability.get(other).orElseThrow().setRealm(realm, SubStage.values()[0]);
        return other;
    }

    @Test
    void heavenDefyingCoreCarriesLostDamageItCanPayFor() throws Exception {
        Boot game = Game.fresh();
        ServerPlayer wearer = game.player();
        CultivationCapability.get(wearer).orElseThrow().setRealm(Realm.MORTAL, SubStage.values()[0]);
        ItemStack[] suit = HeavenSuits.wear(wearer, 25, "heaven_defying_core", 2);
        ServerPlayer hurt = stranger(game, Realm.FOUNDATION_BUILDING);
        var source = wearer.m_269291_().m_269333_(wearer);
        float blunted = RealmOpposition.damage(hurt, source, wearer, 10f);
        // RealmOpposition on its own cuts the 10 damage down to 2.5.
        assertEquals(2.5f, blunted);

        // The callback starts with the 2.5 that RealmOpposition returned. The handler raises it to
        // 4.5 and leaves 5 SE on the suit's frame.
        CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>("damage", true, blunted);
        handler(RealmOppositionMixin.class, "blacktech$carried", hurt, source, wearer, 10f, cir);
        assertEquals(4.5f, cir.getReturnValueF());
        assertEquals(5L, BattlesuitRules.se(suit[BattlesuitRules.FRAME].m_41783_()));

        CallbackInfoReturnable<Float> fromBeast = new CallbackInfoReturnable<>("damage", true, 4f);
        // With the two players swapped in the argument list, the handler must not cancel the
        // callback.
        handler(RealmOppositionMixin.class, "blacktech$carried", wearer, source, hurt, 10f, fromBeast);
        assertFalse(fromBeast.isCancelled());
    }

    @Test
    void aweSuppressorShedsRealmPressure() throws Exception {
        Boot game = Game.fresh();
        ServerPlayer wearer = game.player();
        HeavenSuits.wear(wearer, 100_000, "awe_suppressor", 0);
        long now = game.level().m_46467_();
        // Pressure is set to last until 20 ticks from now, and the unmixed check reports the
        // wearer as suppressed.
        wearer.getPersistentData().m_128356_(HeavenDefiance.PRESSURE_UNTIL, now + 20);
        assertTrue(RealmPressureHandler.isSuppressed(wearer));

        game.tick(1);
        // After one tick the stored end time equals the current game time, so the remaining
        // pressure was cut down to now.
        assertEquals(game.level().m_46467_(), wearer.getPersistentData().m_128454_(HeavenDefiance.PRESSURE_UNTIL));
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("isSuppressed", true, true);
        // Given a true result, the handler must flip it to false.
        handler(RealmPressureMixin.class, "blacktech$shedsAwe", wearer, cir);
        assertFalse(cir.getReturnValueZ());
    }

    @SuppressWarnings("unchecked")
    @Test
    void linkedStoresJoinTheTechNetworksStores() throws Exception {
        Boot game = Game.fresh();
        var level = game.level();
        BlockPos furnace = new BlockPos(0, 70, 0), f1 = new BlockPos(2, 70, 0), f2 = new BlockPos(0, 70, 2);
        // Two coal generators stand two blocks from the furnace position, one along x and one
        // along z.
        for (BlockPos at : List.of(f1, f2)) level.m_7731_(at, BlackTechGenerators.COAL_GENERATOR.get().m_49966_(), 3);
        // The links map is private, so the test writes into it by reflection. The key is the long
        // that m_121878_ gives for the furnace position, and the list is a mutable ArrayList.
        Field field = FurnaceLinks.class.getDeclaredField("links");
        field.setAccessible(true);
        UUID me = game.player().m_20148_();
        ((Map<Long, List<FurnaceLinks.Link>>) field.get(FurnaceLinks.of(level))).put(furnace.m_121878_(),
                new ArrayList<>(List.of(new FurnaceLinks.Link(f1, me), new FurnaceLinks.Link(f2, me))));

        List<IItemHandler> found = TechNetworks.storage(level, furnace, game.player());
        CallbackInfoReturnable<List<IItemHandler>> cir = new CallbackInfoReturnable<>("storage", true, found);
        handler(TechNetworksStorageMixin.class, "blacktech$offerStores", level, furnace, game.player(), cir);
        // The handler adds both linked generators' stores, bringing the list to 2.
        assertEquals(2, cir.getReturnValue().size());

        // A formation core plate replaces the block at the furnace position; until it is
        // activated, the handler must return the very same list object.
        level.m_7731_(furnace, CultivationCores.FORMATION_CORE_PLATE.get().m_49966_(), 3);
        var plate = (FormationCorePlateBlockEntity) level.m_7702_(furnace);
        List<IItemHandler> idle = StorageNetwork.linkedHandlers(level, furnace, plate);
        CallbackInfoReturnable<List<IItemHandler>> asleep = new CallbackInfoReturnable<>("linkedHandlers", true, idle);
        handler(StorageNetworkLinkedMixin.class, "blacktech$offerStores", level, furnace, plate, asleep);
        assertSame(idle, asleep.getReturnValue());
        plate.activate(FormationType.STORAGE, ItemTier.LOW, me);
        List<IItemHandler> linked = StorageNetwork.linkedHandlers(level, furnace, plate);
        CallbackInfoReturnable<List<IItemHandler>> awake = new CallbackInfoReturnable<>("linkedHandlers", true, linked);
        handler(StorageNetworkLinkedMixin.class, "blacktech$offerStores", level, furnace, plate, awake);
        // Once the plate is activated, the handler appends the two generators' stores to whatever
        // the plate already links.
        assertEquals(linked.size() + 2, awake.getReturnValue().size());

        // The position above f1 has no links, so it must come back unchanged as the same list
        // object.
        List<IItemHandler> none = TechNetworks.storage(level, f1.m_7494_(), game.player());
        CallbackInfoReturnable<List<IItemHandler>> nothing = new CallbackInfoReturnable<>("storage", true, none);
        handler(TechNetworksStorageMixin.class, "blacktech$offerStores", level, f1.m_7494_(), game.player(), nothing);
        assertSame(none, nothing.getReturnValue());
    }

    @Test
    void sectsBeastStateGainsComeFromTheBridgeTable() throws Exception {
        Game.fresh();
        // Realm index 2 gives a beast health gain of 0.6 and DAO_ANCESTOR gives 19.0. A null realm
        // must give 0 attack gain rather than throw.
        assertEquals(0.6, (double) handler(SectsBeastStateMixin.class, "blacktech$beastHealthGain", Realm.values()[2]), 1e-9);
        assertEquals(19.0, (double) handler(SectsBeastStateMixin.class, "blacktech$beastHealthGain", Realm.DAO_ANCESTOR), 1e-9);
        assertEquals(0.0, (double) handler(SectsBeastStateMixin.class, "blacktech$beastAttackGain", (Realm) null), 1e-9);
    }

    @Test
    void heartDemonSeesImmortalsOnlyFromTrueImmortal() throws Exception {
        Game.fresh();
        CultivationData data = new CultivationData();
        data.setRealm(Realm.TRIBULATION_TRANSCENDENCE, SubStage.values()[0]);
        // TRIBULATION_TRANSCENDENCE counts as near-immortal to LifespanHelper but not to the
        // handler, which only says true at TRUE_IMMORTAL.
        assertTrue(LifespanHelper.isNearImmortal(data));
        assertEquals(false, handler(SectsHeartDemonMixin.class, "blacktech$isNearImmortal", data));
        data.setRealm(Realm.TRUE_IMMORTAL, SubStage.values()[0]);
        assertEquals(true, handler(SectsHeartDemonMixin.class, "blacktech$isNearImmortal", data));
    }

    @Test
    void sectsPluginAppliesOnlyWhenSectsIsThereAndUnclaimed() {
        Game.fresh();
        // Clears any claim left in the JVM so the plugin starts unclaimed.
        System.clearProperty(SectsBridgePlugin.CLAIM);
        SectsBridgePlugin absent = new SectsBridgePlugin();
        absent.onLoad("com.teldavo.blacktech.mixin.sects");
        // Without the sects mod marked loaded, the plugin must decline the mixin.
        assertFalse(absent.shouldApplyMixin("com.teldavo.sectaddon.playersect.HeartDemon", "SectsHeartDemonMixin"));

        // Marks the sects mod loaded; finally unmarks it and clears the claim so later tests see
        // neither.
        ModList.get().markLoaded(SectsBridge.SECTS);
        try {
            SectsBridgePlugin first = new SectsBridgePlugin();
            first.onLoad("com.teldavo.blacktech.mixin.sects");
            // The first plugin applies the mixin and records teldavo_black_tech as the claim in a
            // system property. A second instance loading the same package then sees that claim and
            // must decline.
            assertTrue(first.shouldApplyMixin("com.teldavo.sectaddon.playersect.HeartDemon", "SectsHeartDemonMixin"));
            assertEquals("teldavo_black_tech", System.getProperty(SectsBridgePlugin.CLAIM));
            SectsBridgePlugin second = new SectsBridgePlugin();
            second.onLoad("com.teldavo.blacktech.mixin.sects");
            assertFalse(second.shouldApplyMixin("com.teldavo.sectaddon.playersect.HeartDemon", "SectsHeartDemonMixin"));
        } finally {
            ModList.get().unmark(SectsBridge.SECTS);
            System.clearProperty(SectsBridgePlugin.CLAIM);
        }
    }
}
