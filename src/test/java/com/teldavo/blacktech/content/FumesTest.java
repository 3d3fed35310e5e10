/*
 * Checks the fume machines on one shared game, each at its own position. The refinery takes energy
 * and fume through its back and hands out six products through its front. The generator burns fume
 * into energy. The fume fuel bucket has a furnace burn time.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.capability.IFluidHandler;
import standin.Boot;

class FumesTest {
    private static Boot game;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    @Test
    void refinerySplitsFumeIntoSixProducts() {
        BlockPos pos = new BlockPos(0, 64, 0);
        game.level().m_46597_(pos, BlackTechFumes.FUME_REFINERIES.get(0).get().m_49966_());
        FumeRefineryBlockEntity refinery = (FumeRefineryBlockEntity) game.level().m_7702_(pos);
        // The front comes from the block state; the back, its opposite, is the side used for
        // energy and fume input.
        Direction front = FacingMachineBlock.front(refinery.m_58900_());
        // Energy is given, the machine ticks, then more is given, so some charge is present when
        // processing starts.
        refinery.getCapability(ForgeCapabilities.ENERGY, front.m_122424_()).orElseThrow().receiveEnergy(1_000, false);
        game.tick(1);
        refinery.getCapability(ForgeCapabilities.ENERGY, front.m_122424_()).orElseThrow().receiveEnergy(1_000, false);
        // All 1,000 fume goes in through the back, and none through the front.
        assertEquals(1_000, refinery.takeFume(front.m_122424_(), 1_000));
        assertEquals(0, refinery.takeFume(front, 1_000));
        game.tick(10);
        // The six products are read as tanks 0 to 5 of the fluid handler on the front.
        IFluidHandler out = refinery.getCapability(ForgeCapabilities.FLUID_HANDLER, front).orElseThrow();
        long[] made = new long[6];
        for (int i = 0; i < 6; i++) made[i] = out.getFluidInTank(i).getAmount();
        // After 10 ticks the tanks hold 40, 20, 40, 100, 10 and 10, for 220 in all.
        assertEquals("[40, 20, 40, 100, 10, 10]", java.util.Arrays.toString(made));
    }

    @Test
    void fumeGeneratorBurnsAHundredATick() {
        BlockPos pos = new BlockPos(8, 64, 0);
        game.level().m_46597_(pos, BlackTechFumes.FUME_GENERATORS.get(0).get().m_49966_());
        FumeGeneratorBlockEntity generator = (FumeGeneratorBlockEntity) game.level().m_7702_(pos);
        // Fume goes in through the top; one tick turns it into 100 energy.
        assertEquals(1_000, generator.takeFume(Direction.UP, 1_000));
        game.tick(1);
        assertEquals(100, generator.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow().getEnergyStored());
    }

    @Test
    void fumeFuelBucketBurnsInAFurnace() {
        // A fume fuel bucket burns for 6,400 ticks.
        assertEquals(6_400, ForgeHooks.getBurnTime(new ItemStack(BlackTechFumes.FUME_FUEL_BUCKET.get()), RecipeType.f_44108_));
    }
}
