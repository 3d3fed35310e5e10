/*
 * Exercises suit modules and game-bus handlers on a freshly booted game. Each test calls
 * Game.fresh(), equips pieces through HeavenSuits.wear or HeavenSuits.item, and drives the world
 * with game.tick, direct damage calls or a posted Forge event. It then checks persistent-data
 * deadlines, suit NBT counters, stack counts and cultivation data. The join helper adds further
 * ServerPlayer instances to the same server, each with a chosen realm, so a test can involve
 * several players at once.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.registry.CultivationItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;
import standin.Boot;

class GameBusHandlersTest {
    /**
     * Builds a second player with a random UUID and registers it through the server's m_6846_()
     * list. It passes x, 64 and 0 to m_6034_ and sets the realm at the first SubStage value.
     * Callers pass distinct x values, which also keeps the "Mate" + x profile names apart.
     */
    private static ServerPlayer join(Boot game, double x, Realm realm) {
        ServerPlayer other = new ServerPlayer(game.server(), game.level(), new GameProfile(UUID.randomUUID(), "Mate" + x));
        game.server().m_6846_().join(other);
        other.m_6034_(x, 64, 0);
        CultivationCapability.get(other).orElseThrow().setRealm(realm, SubStage.values()[0]);
        return other;
    }

    @Test
    void suppressionEmitterHoldsPressureOnThoseInBandAndReach() {
        Boot game = Game.fresh();
        game.player().m_6034_(0, 64, 0);
        HeavenSuits.wear(game.player(), 100_000, "qi_suppression_emitter", 1);
        ServerPlayer target = join(game, 5, Realm.QI_REFINING);
        ServerPlayer above = join(game, 6, Realm.GOLDEN_CORE);
        while (target.getPersistentData().m_128454_(HeavenDefiance.PRESSURE_UNTIL) == 0 && game.level().m_46467_() < 40) game.tick(1);
        long until = target.getPersistentData().m_128454_(HeavenDefiance.PRESSURE_UNTIL);
        assertEquals(game.level().m_46467_() + 40, until);
        // above differs from target in realm (GOLDEN_CORE against QI_REFINING) and sits one unit
        // further out, yet its PRESSURE_UNTIL must stay 0.
        assertEquals(0L, above.getPersistentData().m_128454_(HeavenDefiance.PRESSURE_UNTIL));
    }

    @Test
    void tribulationGroundTakesItsShareAndBanksIt() {
        Boot game = Game.fresh();
        ServerPlayer player = game.player();
        ItemStack[] suit = HeavenSuits.wear(player, 1000, "tribulation_ground", 2);
        // A 20-point hit from a source typed with TribulationHandler.DAMAGE_ID. With the level-2
        // tribulation_ground module, the value read back through m_21223_ must be 6, and the FRAME
        // piece's se counter must read 1600.
        player.m_6469_(new DamageSource(new DamageType(TribulationHandler.DAMAGE_ID, 0f)), 20f);
        assertEquals(6f, player.m_21223_());
        assertEquals(1600L, BattlesuitRules.se(suit[BattlesuitRules.FRAME].m_41783_()));
    }

    @Test
    void blastGradesComeFromTheDataFiles() {
        Game.fresh();
        assertEquals(2, BlastGrades.gradeOf(BlackTechGenerators.MID_COAL_GENERATOR.get()));
        // -1 is the result expected for a block that the grade data does not list, while the mid
        // coal generator grades 2.
        assertEquals(-1, BlastGrades.gradeOf(Blocks.f_152555_));
    }

    @Test
    void pillDispenserLoadsTenAndDosesWhenHealthIsLow() {
        Boot game = Game.fresh();
        ServerPlayer player = game.player();
        ItemStack dispenser = HeavenSuits.item("pill_dispenser");
        ItemStack pills = new ItemStack(CultivationItems.REJUVENATION_PILL.get(), 15);
        player.m_21008_(InteractionHand.MAIN_HAND, dispenser);
        player.m_21008_(InteractionHand.OFF_HAND, pills);
        // Using the dispenser with 15 pills in the off hand must leave 5 there and put 10 under
        // "Healing", so a single load stops at ten.
        dispenser.m_41720_().m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
        assertEquals(5, pills.m_41613_());
        assertEquals(10, PillDispenser.held(dispenser, "Healing").m_41613_());

        ItemStack[] suit = HeavenSuits.wear(player, 1000);
        // The dispenser's tag, saved through m_41739_, is installed as the "dispenser" module on
        // suit[0], so the module starts with the ten loaded pills.
        BattlesuitRules.setModule(suit[0].m_41783_(), "dispenser", dispenser.m_41739_(new CompoundTag()));
        player.m_21153_(5f);
        game.tick(20);
        assertEquals(13f, player.m_21223_());
        // The same drop to 5 after a 40-tick run is expected to stay at 5, unlike the first pass,
        // which rose to 13 within 20 ticks.
        player.m_21153_(5f);
        game.tick(40);
        assertEquals(5f, player.m_21223_());
    }

    @Test
    void squadDomeSpreadsTheHitOverMatesShields() {
        Boot game = Game.fresh();
        ServerPlayer target = game.player();
        target.m_6034_(0, 64, 0);
        CultivationCapability.get(target).orElseThrow().setSectId("cloud");
        HeavenSuits.wear(target, 100_000, "qi_shield_emitter", 0);
        List<ItemStack> frames = new ArrayList<>();
        // The shields sum to 10. A 7-point hit must leave 1 on each, so the damage is taken as 4,
        // 2 and 1 from the three mates, and the target's value read back stays 20.
        long[] shields = {5, 3, 2};
        for (int i = 0; i < 3; i++) {
            ServerPlayer mate = join(game, 2 + i, Realm.MORTAL);
            CultivationCapability.get(mate).orElseThrow().setSectId("cloud");
            ItemStack frame = HeavenSuits.wear(mate, 100_000, "qi_shield_emitter", 0)[BattlesuitRules.FRAME];
            BattlesuitRules.setShield(frame.m_41783_(), shields[i]);
            frames.add(frame);
        }
        // Every mate shares the "cloud" sect id with the target and stands 2 to 4 units away.
        target.m_6469_(target.m_269291_().m_269341_(), 7f);
        assertEquals(20f, target.m_21223_());
        for (ItemStack frame : frames) assertEquals(1L, BattlesuitRules.shield(frame.m_41783_()));
    }

    @Test
    void craftingAGradedPieceEarnsRefiningExperienceAndSignsOnce() {
        Boot game = Game.fresh();
        ServerPlayer player = game.player();
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        int before = data.getRefiningXp();
        ItemStack machine = HeavenSuits.item("mid_radiator");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, machine, new SimpleContainer(9)));
        // The gain must equal RefinerRules.experience(1, RefinerMark.treasureExperience()). The
        // assertTrue below rules out that formula yielding zero and passing trivially.
        assertEquals(before + RefinerRules.experience(1, RefinerMark.treasureExperience()), data.getRefiningXp());
        assertTrue(data.getRefiningXp() > before);

        ItemStack core = HeavenSuits.item(BattlesuitRules.moduleName("heaven_defying_core", 1));
        RefinerMark.sign(core, player);
        // The mark compound is captured through m_6426_ before another player signs. Comparing it
        // afterwards shows that a second sign leaves the first mark unchanged.
        CompoundTag first = core.m_41783_().m_128469_(RefinerRules.MARK_KEY).m_6426_();
        ServerPlayer other = join(game, 3, Realm.MORTAL);
        RefinerMark.sign(core, other);
        assertEquals(first, core.m_41783_().m_128469_(RefinerRules.MARK_KEY));
        assertEquals("Dev", first.m_128461_(RefinerRules.NAME_KEY));
    }
}
