package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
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

    static <T> T place(BlockPos pos, RegistryObject<Block> block, Direction facing) {
        level.m_46597_(pos, block.get().m_49966_().m_61124_(FacingMachineBlock.FACING, facing));
        @SuppressWarnings("unchecked") T be = (T) level.m_7702_(pos);
        return be;
    }

    @Test
    void stabilizerSteadiesRawIntoTheCubeInFront() {
        BlockPos at = new BlockPos(0, 64, 0);
        SpiritStabilizerBlockEntity stab = place(at, BlackTechSpirit.SPIRIT_STABILIZER, Direction.EAST);
        CompoundTag stores = stab.m_187482_();
        stores.m_128356_("RawEnergy", 500);
        stores.m_128356_("ForgeEnergy", 100_000);
        stab.m_142466_(stores);
        SpiritualEnergyCubeBlockEntity cube = place(at.m_122029_(), BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, Direction.EAST);
        game.tick(20);
        assertEquals(10, cube.stable());
        assertEquals(490, stab.raw());
        assertEquals(90_000, stab.forgeEnergy());
        assertEquals(55, stab.status());
    }
}
