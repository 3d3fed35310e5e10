/*
 * Tests the spirit-energy chain in one shared booted game. A stabilizer turns raw energy into
 * stable energy in the cube it faces, a cube takes at most one second's rate per offer, and
 * conduits carry that rate between cubes. Raw energy left in a cube bursts it after a delay, and
 * scars on a mid conduit deepen until it breaks, with a low spirit stone mending one stage. Tests
 * sit at positions 20 or more blocks apart so machines from one test never touch another's.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Boot;

class SpiritualEnergyTest {
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    /**
     * Places the block with the given facing and casts its block entity to whatever type the
     * caller assigns; a wrong type fails with ClassCastException at the call site.
     */
    static <T> T place(BlockPos pos, RegistryObject<Block> block, Direction facing) {
        level.m_46597_(pos, block.get().m_49966_().m_61124_(FacingMachineBlock.FACING, facing));
        @SuppressWarnings("unchecked") T be = (T) level.m_7702_(pos);
        return be;
    }

    @Test
    void stabilizerSteadiesRawIntoTheCubeInFront() {
        BlockPos at = new BlockPos(0, 64, 0);
        SpiritStabilizerBlockEntity stab = place(at, BlackTechSpirit.SPIRIT_STABILIZER, Direction.EAST);
        // Sets both stores by editing the saved tag and loading it back into the entity.
        CompoundTag stores = stab.m_187482_();
        stores.m_128356_("RawEnergy", 500);
        stores.m_128356_("ForgeEnergy", 100_000);
        stab.m_142466_(stores);
        // The cube sits one block east, in front of the stabilizer, which faces east.
        SpiritualEnergyCubeBlockEntity cube = place(at.m_122029_(), BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, Direction.EAST);
        game.tick(20);
        // Over 20 ticks the stabilizer turns 10 raw into 10 stable and spends 10,000 FE, which is
        // 1,000 FE per unit.
        assertEquals(10, cube.stable());
        assertEquals(490, stab.raw());
        assertEquals(90_000, stab.forgeEnergy());
        assertEquals(55, stab.status());
    }

    @Test
    void cubeTakesOneSecondsWorthOfStable() {
        SpiritualEnergyCubeBlockEntity cube = place(new BlockPos(0, 64, 20), BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, Direction.EAST);
        // Offered 500 stable from the west, the cube takes 100, one second's rate.
        assertEquals(100, cube.getCapability(BlackTechSpirit.SPIRIT, Direction.WEST).orElseThrow().receive(500, false, false));
        assertEquals(100, cube.stable());
    }

    @Test
    void conduitsCarryOneSecondsRateBetweenCubes() {
        BlockPos at = new BlockPos(0, 64, 40);
        SpiritualEnergyCubeBlockEntity from = place(at, BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, Direction.EAST);
        CompoundTag tag = from.m_187482_();
        tag.m_128356_("SpiritualEnergy", 1000);
        from.m_142466_(tag);
        // Three plain conduits fill the gap between the cubes, at x+1 to x+3.
        for (int i = 1; i <= 3; i++) level.m_46597_(at.m_7918_(i, 0, 0), BlackTechSpirit.SPIRIT_CONDUIT.get().m_49966_());
        SpiritualEnergyCubeBlockEntity to = place(at.m_7918_(4, 0, 0), BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, Direction.EAST);
        game.tick(20);
        assertEquals(100, to.stable());
        // After 20 ticks exactly 100, one second's rate, has moved, taking the source from 1000 to
        // 900.
        assertEquals(900, from.stable());
    }

    @Test
    void rawEnergyBurstsTheCubeAndThrowsThePlayer() {
        BlockPos at = new BlockPos(200, 64, 0);
        SpiritualEnergyCubeBlockEntity cube = place(at, BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, Direction.EAST);
        // A single unit offered with the second flag true starts the burst countdown.
        cube.getCapability(BlackTechSpirit.SPIRIT, Direction.WEST).orElseThrow().receive(1, true, false);
        ServerPlayer player = game.player();
        // Ticks 899 times, then puts the player 15 blocks east with zero motion so the burst on
        // tick 900 finds them there. Afterwards the block is air, and the player has been thrown
        // 1.5 east and hurt.
        game.tick(899);
        player.m_6034_(at.m_123341_() + 15.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5);
        player.m_20256_(Vec3.f_82478_);
        float health = player.m_21223_();
        game.tick(1);
        assertTrue(level.m_8055_(at).m_60795_());
        assertEquals(1.5, player.m_20184_().f_82479_, 1e-6);
        assertTrue(player.m_21223_() < health);
    }

    @Test
    void scarsDeepenToABreakAndALowStoneMendsOne() {
        BlockPos at = new BlockPos(0, 64, 60);
        level.m_46597_(at, BlackTechSpirit.MID_SPIRIT_CONDUIT.get().m_49966_());
        SpiritScars scars = SpiritScars.of(level);
        // Three strikes each return false and leave stage 3. The fourth returns true and resets
        // the stage to 0.
        for (int i = 0; i < 3; i++) assertFalse(scars.strike(level, at, level.m_8055_(at)));
        assertEquals(3, scars.stage(at));
        assertTrue(scars.strike(level, at, level.m_8055_(at)));
        assertEquals(0, scars.stage(at));

        // Two more strikes, then a right click with a low spirit stone posted through the event
        // bus, must leave stage 1.
        scars.strike(level, at, level.m_8055_(at));
        scars.strike(level, at, level.m_8055_(at));
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", "low_spirit_stone"))));
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, at,
                new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false)));
        assertEquals(1, scars.stage(at));
    }
}
