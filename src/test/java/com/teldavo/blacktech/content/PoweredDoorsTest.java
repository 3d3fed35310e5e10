/*
 * Tests the powered door's access rules, booting a fresh game before each test because the tests
 * change the owner, sneaking and realms. place puts a ground block under the target and has the
 * owner use the door item on it, then empties the hand. click has a player use a block and returns
 * the translation key of the newest new message, or an empty string when nothing new was said. The
 * tests cover power-gated opening by the owner, refusal of others, redstone opening and its
 * opt-out, and forcing by a stronger cultivator with qi.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import standin.Boot;

class PoweredDoorsTest {
    private Boot game;
    private ServerLevel level;
    private ServerPlayer owner;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
        owner = game.player();
        owner.m_6034_(20.5, 64, 20.5);
    }

    /**
     * A new player with a random id is joined to the server's player list, so it is never the
     * owner.
     */
    private ServerPlayer stranger(String name) {
        ServerPlayer player = new ServerPlayer(game.server(), level, new GameProfile(UUID.randomUUID(), name));
        game.server().m_6846_().join(player);
        return player;
    }

    /** Places a door as the owner would, by using its item on the ground. */
    private PoweredDoorBlockEntity place(String kind, int grade, BlockPos at) {
        level.m_46597_(at.m_7495_(), Blocks.f_152555_.m_49966_());
        // The item is used on the top face of the block below at, so the door's lower half lands
        // at at.
        owner.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackTechDoors.DOORS.get(PoweredDoorRules.name(kind, grade)).get()));
        owner.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_6225_(new UseOnContext(owner, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at.m_7495_()), Direction.UP, at.m_7495_(), false)));
        // The hand is emptied so that later clicks are not item uses.
        owner.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        return (PoweredDoorBlockEntity) level.m_7702_(at);
    }

    private static IEnergyStorage energy(PoweredDoorBlockEntity door) {
        return door.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
    }

    private static String click(ServerPlayer player, BlockPos pos) {
        int before = player.messages().size();
        // The state is read from the player's own level and used as a plain right-click on the
        // north face.
        BlockState state = player.m_9236_().m_8055_(pos);
        state.m_60734_().m_6227_(state, player.m_9236_(), pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.NORTH, pos, false));
        List<Component> said = player.messages();
        // Only the newest message is read, and its contents must be translatable or the cast
        // fails.
        return said.size() == before ? "" : ((TranslatableContents) said.get(said.size() - 1).m_214077_()).m_237508_();
    }

    private boolean open(BlockPos pos) {
        return level.m_8055_(pos).m_61143_(PoweredDoorBlock.OPEN);
    }

    @Test
    void ownerOpensWithPowerAndOthersAreRefused() {
        BlockPos pos = new BlockPos(0, 64, 0);
        PoweredDoorBlockEntity door = place(PoweredDoorRules.SLIDING, 0, pos);
        // A single call takes at most 100, so five calls of 500 reach 500.
        assertEquals(100, energy(door).receiveEnergy(500, false));
        for (int i = 0; i < 4; i++) energy(door).receiveEnergy(500, false);
        assertEquals(500, door.energy());

        // The owner clicks the upper half: no message, the door opens, and 100 energy is spent.
        assertEquals("", click(owner, pos.m_7494_()));
        assertTrue(open(pos));
        assertEquals(400, door.energy());
        // The door is still open after 99 ticks and shut after 101, so it closes about 100 ticks
        // after opening.
        game.tick(99);
        assertTrue(open(pos));
        game.tick(2);
        assertFalse(open(pos));

        // A stranger gets the locked key and the door stays shut.
        assertEquals("message.teldavo_black_tech.door.locked", click(stranger("Stranger"), pos));
        assertFalse(open(pos));

        BlockPos poor = new BlockPos(4, 64, 0);
        // A second door charged with only 50, less than the 100 one opening costs, refuses the
        // owner with the no_power key.
        energy(place(PoweredDoorRules.SLIDING, 0, poor)).receiveEnergy(50, false);
        assertEquals("message.teldavo_black_tech.door.no_power", click(owner, poor));
        assertFalse(open(poor));
    }

    @Test
    void theLeafFacesOutwardOnEverySide() {
        assertEquals(0, Winding.backwards(game, place(PoweredDoorRules.SLIDING, 0, new BlockPos(0, 64, 0))));
    }

    @Test
    void redstoneOpensAHearingDoorFreeAndADeafDoorNot() {
        BlockPos pos = new BlockPos(0, 64, 0);
        PoweredDoorBlockEntity door = place(PoweredDoorRules.SLIDING, 0, pos);
        BlockPos lever = pos.m_122029_();
        // A powered switch is set beside the door.
        BlockState on = BlackTechHalls.QI_SWITCH.get().m_49966_().m_61124_(QiSwitchBlock.POWERED, true);
        level.m_46597_(lever, on);
        assertTrue(open(pos));
        // Opening by redstone draws no stored energy.
        assertEquals(0, door.energy());
        level.m_46597_(lever, Blocks.f_50016_.m_49966_());
        assertFalse(open(pos));

        // A sneaking click by the owner answers with the stores key, and after it the same powered
        // switch no longer opens the door.
        owner.m_20260_(true);
        assertEquals("message.teldavo_black_tech.door.stores", click(owner, pos));
        owner.m_20260_(false);
        level.m_46597_(lever, on);
        assertFalse(open(pos));
    }

    @Test
    void aStrongerCultivatorForcesTheDoorWithQi() {
        // The owner is replaced by a fresh player at Qi Refining so that the Foundation Building
        // forcer outranks them, and the doors placed next record this player.
        owner = stranger("Owner");
        owner.m_6034_(20.5, 64, 20.5);
        CultivationCapability.get(owner).get().setRealm(Realm.QI_REFINING, SubStage.EARLY);
        BlockPos pos = new BlockPos(0, 64, 0);
        place(PoweredDoorRules.SLIDING, 0, pos);
        BlockPos immortal = new BlockPos(4, 64, 0);
        // A grade 4 door, which the forcer is refused with the force_immortal key.
        place(PoweredDoorRules.SLIDING, 4, immortal);

        ServerPlayer forcer = stranger("Forcer");
        var data = CultivationCapability.get(forcer).get();
        data.setRealm(Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        data.setCurrentQi(data.getMaxQi());
        long qi = data.getCurrentQi();
        forcer.m_6034_(1.5, 64, 1.5);
        // Forcing needs a sneaking click.
        forcer.m_20260_(true);
        assertEquals("message.teldavo_black_tech.door.force_immortal", click(forcer, immortal));
        assertEquals("message.teldavo_black_tech.door.force_starts", click(forcer, pos));
        // The test waits 200 ticks plus 20 spare and expects 100 qi spent, written as 10 * 10.
        game.tick(20 * 10 + 20);
        assertTrue(open(pos));
        assertEquals(qi - 10 * 10, data.getCurrentQi());
        assertEquals("message.teldavo_black_tech.door.forced",
                ((TranslatableContents) forcer.messages().get(forcer.messages().size() - 1).m_214077_()).m_237508_());
        // The owner is also told, by a forced_owner message somewhere among theirs.
        assertTrue(owner.messages().stream().anyMatch(m -> m.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("message.teldavo_black_tech.door.forced_owner")));
    }
}
