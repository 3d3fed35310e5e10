/*
 * Checks that two stacked dynamic tank blocks act as one fluid store. A water bucket used on the
 * lower block is reported through the upper one, and a fill through one block's handler spreads
 * over both at no more than 100,000 per block. After the lower block is broken, the upper one
 * still holds 100,000.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;
import standin.Boot;

class TanksTest {
    @Test
    void tankBlocksActAsOneStore() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        BlockPos first = new BlockPos(0, 64, 0);
        BlockPos second = first.m_7494_();
        // Looks the tank up by registry path among the tank blocks; orElseThrow fails the test if
        // none is named dynamic_tank.
        Block tank = BlackTechTanks.BLOCKS.getEntries().stream()
                .filter(o -> o.getId().m_135815_().equals("dynamic_tank")).findFirst().orElseThrow().get();
        level.m_46597_(first, tank.m_49966_());
        level.m_46597_(second, tank.m_49966_());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42447_));
        PlayerHands.useBlock(player, first, false);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // An empty-handed use on the upper block reports 1,000 of water out of 200,000 across 2
        // blocks.
        PlayerHands.useBlock(player, second, false);
        assertEquals(java.util.List.of("message.teldavo_black_tech.tank.holds", "block.minecraft.water", "1,000", "200,000", "2"),
                PlayerHands.keyAndArgs(PlayerHands.last(player)));

        IFluidHandler whole = level.m_7702_(first).getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.UP).orElseThrow();
        // Adding 149,000 brings the total to 150,000, and no block holds more than 100,000, half
        // the joined capacity.
        whole.fill(new FluidStack(Fluids.f_76193_, 149_000), IFluidHandler.FluidAction.EXECUTE);
        DynamicTankBlockEntity a = (DynamicTankBlockEntity) level.m_7702_(first);
        DynamicTankBlockEntity b = (DynamicTankBlockEntity) level.m_7702_(second);
        assertEquals(150_000, a.amount() + b.amount());
        assertEquals(100_000, Math.max(a.amount(), b.amount()));

        // Runs the block's pre-break hook before the lower block is destroyed without drops. The
        // upper block then holds 100,000.
        tank.m_5707_(level, first, level.m_8055_(first), player);
        level.m_46961_(first, false);
        assertEquals(100_000, b.amount());
    }
}
