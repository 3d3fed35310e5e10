/*
 * Checks the rates of the generators and storage cells in one shared game. place puts each block
 * 32 blocks further along x using a static counter, so the tests never share a spot whatever order
 * they run in. It returns the block entity cast to the type the caller expects. Energy is read
 * through Forge energy capabilities or the SPIRIT capability.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.RegistryObject;
import standin.Boot;

class PowerTest {
    private static Boot game;
    private static int next;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    /**
     * The cast is unchecked, so a wrong expected type fails only where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T place(RegistryObject<Block> block) {
        // next++ gives x = 0, 32, 64 and so on, one fresh position per call.
        BlockPos pos = new BlockPos(next++ * 32, 64, 128);
        game.level().m_46597_(pos, block.get().m_49966_());
        return (T) game.level().m_7702_(pos);
    }

    @Test
    void seGeneratorTakesPouredQi() {
        SeGeneratorBlockEntity generator = place(BlackTechPower.SE_GENERATORS.get(0));
        CultivationData data = CultivationCapability.get(game.player()).orElseThrow();
        // At Foundation Building with 1500 qi, an empty-hand use pours 1000 into the generator,
        // leaving the player 500 and the generator holding 1000.
        data.setRealm(Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        data.setCurrentQi(1_500);
        game.player().m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        PlayerHands.useBlock(game.player(), generator.m_58899_(), true);
        assertEquals(500, data.getCurrentQi());
        assertEquals(1_000, generator.getCapability(BlackTechSpirit.SPIRIT, Direction.NORTH).orElseThrow().stored());
        // The realm goes back to Mortal because the player is shared with the other tests here.
        data.setRealm(Realm.MORTAL, SubStage.EARLY);
    }

    @Test
    void feGeneratorBurnsCoalAtTwentyATick() {
        FeGeneratorBlockEntity generator = place(BlackTechPower.FE_GENERATORS.get(0));
        // One item of fuel goes into slot 0 through the top face.
        generator.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow().insertItem(0, new ItemStack(Items.f_42413_), false);
        game.tick(10);
        IEnergyStorage out = generator.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow();
        // 20 FE a tick gives 200 after 10 ticks. A steady 20 over all 210 ticks would give 4200,
        // so 3200 means output stops after 160 ticks' worth.
        assertEquals(200, out.getEnergyStored());
        game.tick(200);
        assertEquals(3_200, out.getEnergyStored());
    }

    @Test
    void iseUnwinderMakesTenThousandSeATick() {
        IseUnwinderBlockEntity unwinder = place(BlackTechPower.ISE_UNWINDERS.get(0));
        // takeImmortal accepts all 100 offered, and one tick later the SPIRIT store holds 10000, a
        // hundredfold.
        assertEquals(100, unwinder.takeImmortal(100, false));
        game.tick(1);
        assertEquals(10_000, unwinder.getCapability(BlackTechSpirit.SPIRIT, Direction.NORTH).orElseThrow().stored());
    }

    @Test
    void jouleCellTakesFromTheBackAndGivesFromTheFront() {
        JouleCellBlockEntity cell = place(BlackTechPower.JOULE_CELLS.get(0));
        Direction front = FacingMachineBlock.front(cell.m_58900_());
        // The back is the face opposite the front, which is read from the block state.
        IEnergyStorage back = cell.getCapability(ForgeCapabilities.ENERGY, front.m_122424_()).orElseThrow();
        // Offering 5000 at the back takes only 1600 in one call, far below the 1,600,000 capacity,
        // while the front accepts nothing.
        assertEquals(1_600, back.receiveEnergy(5_000, false));
        assertEquals(1_600, back.getEnergyStored());
        assertEquals(0, cell.getCapability(ForgeCapabilities.ENERGY, front).orElseThrow().receiveEnergy(100, false));
        assertEquals(1_600_000, back.getMaxEnergyStored());
    }

    @Test
    void aMidJouleCellTakesAtTheSpeedLadder() {
        JouleCellBlockEntity cell = place(BlackTechPower.JOULE_CELLS.get(1));
        Direction front = FacingMachineBlock.front(cell.m_58900_());
        IEnergyStorage back = cell.getCapability(ForgeCapabilities.ENERGY, front.m_122424_()).orElseThrow();
        // The second grade takes 3200 per call, double the first grade's 1600.
        assertEquals(3_200, back.receiveEnergy(10_000, false));
    }
}
