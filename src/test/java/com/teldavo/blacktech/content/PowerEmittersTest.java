/*
 * Tests the power emitter in one game booted once and shared by every test, with each test at its
 * own x position so their blocks stay apart. An emitter is charged through its energy capability,
 * the game is ticked, and the test checks what reached nearby crushers. The helpers build a
 * charged emitter or a crusher, or place an item on a machine casing as the player would. The
 * tests cover the transfer budget and reach, the settings buttons, the placer record and how it is
 * saved and cleared, and charge and settings kept through a sneak break.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.level.BlockEvent;
import standin.Boot;

class PowerEmittersTest {
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    static PowerEmitterBlockEntity emitter(BlockPos pos, long fe) {
        level.m_46597_(pos, BlackTechEmitters.block(EmitterRules.FE, 0).m_49966_());
        PowerEmitterBlockEntity emitter = (PowerEmitterBlockEntity) level.m_7702_(pos);
        // The loop below offers the remaining gap until held() reaches fe, because a single
        // receiveEnergy call may take less than it is offered; the int cast needs that gap to fit
        // in an int.
        IEnergyStorage in = emitter.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow();
        while (emitter.held() < fe) in.receiveEnergy((int) (fe - emitter.held()), false);
        return emitter;
    }

    static IEnergyStorage crusher(BlockPos pos) {
        // The crusher is the first entry of the "crusher" line, and its energy is read from the
        // north face.
        level.m_46597_(pos, BlackTechLines.SINGLE_BLOCKS.get("crusher").get(0).get().m_49966_());
        return level.m_7702_(pos).getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow();
    }

    static BlockPos placeOnTop(ItemStack stack, BlockPos below) {
        level.m_46597_(below, BlackTechDecor.MACHINE_CASING.get().m_49966_());
        // Sets a machine casing at below, puts the stack in the player's main hand and uses it on
        // the casing's top face, half a block above the centre. Placement therefore goes through
        // the item's own use path, and the method returns the position just above below, where the
        // item should land.
        game.player().m_21008_(InteractionHand.MAIN_HAND, stack);
        ((BlockItem) stack.m_41720_()).m_6225_(new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(below).m_82520_(0, 0.5, 0), Direction.UP, below, false)));
        return below.m_7494_();
    }

    @Test
    void emitterFeedsMachinesInReach() {
        // The expected 1000 fits a 10 percent surcharge on 1100 (1000 * 110 / 100 = 1100), the
        // same ratio checked after ticking.
        assertEquals(1000, EmitterRules.budget(1100, 2000, 10));
        BlockPos at = new BlockPos(300, 64, 0);
        PowerEmitterBlockEntity emitter = emitter(at, 40000);
        // The near crusher is 5 blocks along x and the far one 11, so reach must cover 5 but not
        // 11.
        IEnergyStorage near = crusher(at.m_7918_(5, 0, 0));
        IEnergyStorage far = crusher(at.m_7918_(11, 0, 0));
        // Only the second 20-tick window is measured, so the ticks just after placement don't
        // count.
        game.tick(20);
        long before = emitter.held();
        int gotBefore = near.getEnergyStored();
        game.tick(20);
        int got = near.getEnergyStored() - gotBefore;
        // At most 4000 over 20 ticks, which is 200 per tick on average.
        assertTrue(got > 0 && got <= 4000, "got " + got);
        // The emitter pays 110 for every 100 delivered, within 1 for integer division; for
        // example, 2000 received should drain 2200.
        assertEquals(got * 110L / 100L, before - emitter.held(), 1);
        assertEquals(0, far.getEnergyStored());
    }

    @Test
    void settingsButtons() {
        BlockPos at = new BlockPos(330, 64, 0);
        PowerEmitterBlockEntity emitter = emitter(at, 40000);
        IEnergyStorage machine = crusher(at.m_7918_(3, 0, 0));
        // Button 23 sets the feeds mask to binary 10 and button 20 turns the emitter off, and
        // press returns true for both.
        assertTrue(emitter.press(23));
        assertEquals(0b10, emitter.settings().feeds);
        assertTrue(emitter.press(20));
        assertFalse(emitter.settings().on);
        // With the emitter off, 40 ticks move nothing: the crusher stays at 0 and the emitter
        // stays at 40000.
        game.tick(40);
        assertEquals(0, machine.getEnergyStored());
        assertEquals(40000, emitter.held());
    }

    @Test
    void placerIsRecordedAndForgotten() {
        // The crusher is placed by the player using its item, so there is a placer to record.
        BlockPos at = placeOnTop(new ItemStack(BlackTechLines.SINGLE_BLOCKS.get("crusher").get(0).get()), new BlockPos(360, 63, 0));
        EmitterOwners owners = EmitterOwners.of(level);
        assertEquals(game.player().m_20148_(), owners.placer(at));
        // Writing the owners into a fresh tag and loading a new instance from it must keep the
        // placer's id.
        EmitterOwners loaded = EmitterOwners.load(owners.m_7176_(new CompoundTag()));
        assertEquals(game.player().m_20148_(), loaded.placer(at));
        // Posting a break event on the Forge bus, without removing the block, is enough to clear
        // the record on the original instance.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, at, level.m_8055_(at), game.player()));
        assertNull(owners.placer(at));
    }

    @Test
    void sneakBreakCarriesTheCharge() {
        BlockPos at = new BlockPos(390, 64, 0);
        // 12345 is an uneven charge, so a default or rounded value cannot pass.
        PowerEmitterBlockEntity emitter = emitter(at, 12345);
        // Feeds is set to 0b10 so the drop has to carry settings as well as charge.
        emitter.press(23);
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The break is done sneaking with an empty hand, and sneaking is turned off afterwards
        // because the player is shared with the other tests.
        game.player().m_20260_(true);
        BlockState state = level.m_8055_(at);
        Block block = state.m_60734_();
        // The break is replayed in three steps: the block's pre-break hook with the player,
        // setting the position to air with flag 3, and then the harvest hook. The harvest hook
        // receives the old state and the emitter captured before removal, since the position no
        // longer holds it.
        block.m_5707_(level, at, state, game.player());
        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        block.m_6240_(level, game.player(), at, state, emitter, ItemStack.f_41583_);
        game.player().m_20260_(false);
        // Exactly one item entity must lie within 2 blocks, and its stack must carry block entity
        // data.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(at).m_82400_(2));
        assertEquals(1, drops.size());
        ItemStack carried = drops.get(0).m_32055_();
        assertTrue(BlockItem.m_186336_(carried) != null);

        // Placing the carried stack elsewhere must bring back both the 12345 charge and the feeds
        // setting.
        BlockPos again = placeOnTop(carried, new BlockPos(395, 63, 0));
        PowerEmitterBlockEntity back = (PowerEmitterBlockEntity) level.m_7702_(again);
        assertEquals(12345, back.held());
        assertEquals(0b10, back.settings().feeds);
    }
}
