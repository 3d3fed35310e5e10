/*
 * Exercises the gas machines one at a time on one shared boot. Each test places a machine, feeds
 * it fluid, items or energy through its capabilities, ticks the server and then checks amounts in
 * tanks, slots or room data. Room state is written straight into a block entity's persistent data.
 * Where a machine runs for many ticks, the loop tops up energy before every tick.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import standin.Boot;

class OxygenTest {
    private static Boot game;
    /**
     * The counter for spot(). It is static, so it keeps rising across all the tests that share the
     * one boot.
     */
    private static int next;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    private static BlockPos spot() {
        // Each call moves 32 blocks further along x at y 64, z 192: the first spot is x 0, the
        // next x 32, and so on. This keeps one test's machine and its neighbours apart from the
        // next test's.
        return new BlockPos(next++ * 32, 64, 192);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T place(BlockPos pos, BlackTechOxygen.Machine machine) {
        game.level().m_46597_(pos, machine.block(0).m_49966_());
        return (T) game.level().m_7702_(pos);
    }

    private static FluidStack gas(net.minecraftforge.registries.RegistryObject<? extends net.minecraft.world.level.material.Fluid> fluid, int amount) {
        return new FluidStack(fluid.get(), amount);
    }

    @Test
    void sixteenGasFluidsRegister() {
        assertEquals(16, BlackTechOxygen.FLUIDS.getEntries().size());
        assertEquals(-100, BlackTechOxygen.HYDROGEN_TYPE.get().getDensity());
    }

    @Test
    void tankPushesAThousandOutOfItsFront() {
        BlockPos pos = spot();
        OxygenTankBlockEntity tank = place(pos, BlackTechOxygen.Machine.TANK);
        // The second tank goes on the front side and the fill enters through the opposite face.
        // Fluid in next can then only come from the tank's push during the tick.
        Direction front = FacingMachineBlock.front(tank.m_58900_());
        OxygenTankBlockEntity next = place(pos.m_121945_(front), BlackTechOxygen.Machine.TANK);
        IFluidHandler side = tank.getCapability(ForgeCapabilities.FLUID_HANDLER, front.m_122424_()).orElseThrow();
        assertEquals(5_000, side.fill(gas(BlackTechOxygen.OXYGEN, 5_000), IFluidHandler.FluidAction.EXECUTE));
        game.tick(1);
        // One tick moves exactly 1,000: 5,000 went in, next holds 1,000 and 4,000 is left.
        assertEquals(1_000, next.store().amount());
        assertEquals(4_000, tank.store().amount());
    }

    @Test
    void waterSplitterMakesOxygenAndHydrogen() {
        WaterSplitterBlockEntity splitter = place(spot(), BlackTechOxygen.Machine.SPLITTER);
        IFluidHandler all = splitter.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow();
        all.fill(new FluidStack(Fluids.f_76193_, 1_000), IFluidHandler.FluidAction.EXECUTE);
        // The first tick runs with water but no energy. Energy is given only before the second
        // tick.
        game.tick(1);
        splitter.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow().receiveEnergy(1_000, false);
        game.tick(1);
        // After the one powered tick: 1,000 − 10 = 990 water in tank 0, 10 in tank 1 and 20 in
        // tank 2, which is twice tank 1.
        assertEquals(990, all.getFluidInTank(0).getAmount());
        assertEquals(10, all.getFluidInTank(1).getAmount());
        assertEquals(20, all.getFluidInTank(2).getAmount());
    }

    @Test
    void hydrogenEngineBurnsTenIntoThirty() {
        HydrogenEngineBlockEntity engine = place(spot(), BlackTechOxygen.Machine.ENGINE);
        engine.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow()
                .fill(gas(BlackTechOxygen.HYDROGEN, 1_000), IFluidHandler.FluidAction.EXECUTE);
        // One tick with 1,000 hydrogen and no energy fed in leaves 30 energy stored.
        game.tick(1);
        assertEquals(30, engine.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow().getEnergyStored());
    }

    @Test
    void ventBreathesIntoAStaleRoom() {
        OxygenVentBlockEntity vent = place(spot(), BlackTechOxygen.Machine.VENT);
        IFluidHandler inlet = vent.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow();
        inlet.fill(gas(BlackTechOxygen.OXYGEN, 1_000), IFluidHandler.FluidAction.EXECUTE);
        CompoundTag room = vent.getPersistentData();
        // Room data goes into the vent's persistent data: the current game time under KEY_AT and
        // 50 under KEY_OXYGEN.
        room.m_128356_(OxygenRules.KEY_AT, game.level().m_46467_());
        room.m_128405_(OxygenRules.KEY_OXYGEN, 50);
        game.tick(20);
        // Twenty ticks take 10 out of the 1,000 in the inlet tank.
        assertEquals(990, inlet.getFluidInTank(0).getAmount());
    }

    @Test
    void gathererBreathesRawAirFromPlants() {
        // This spot is raised 100 blocks. Three blocks of one kind go in a row at z+2, from x+1 to
        // x+3.
        BlockPos pos = spot().m_6630_(100);
        for (int i = 1; i <= 3; i++) game.level().m_46597_(pos.m_7918_(i, 0, 2), Blocks.f_50112_.m_49966_());
        OxygenGathererBlockEntity gatherer = place(pos, BlackTechOxygen.Machine.GATHERER);
        game.tick(20);
        // After 20 ticks, with those three blocks placed, tank 0 holds 30.
        assertEquals(30, gatherer.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow().getFluidInTank(0).getAmount());
    }

    @Test
    void canisterFillsASuitHelmWithAir() {
        ItemStack helm = HeavenSuits.item(BattlesuitRules.pieceName(BattlesuitRules.HELM, 0));
        ItemStack frame = HeavenSuits.item(BattlesuitRules.pieceName(BattlesuitRules.FRAME, 0));
        // The frame's TANK_SOCKET gets an air_tank module with an empty tag. Helm, frame and
        // module are all grade 0.
        BattlesuitRules.setModule(frame.m_41784_(), BattlesuitRules.TANK_SOCKET,
                HeavenSuits.item(BattlesuitRules.moduleName("air_tank", 0)).m_41739_(new CompoundTag()));
        game.player().m_8061_(EquipmentSlot.HEAD, helm);
        game.player().m_8061_(EquipmentSlot.CHEST, frame);
        ItemStack canister = new ItemStack(BlackTechOxygen.OXYGEN_CANISTER.get());
        FluidUtil.getFluidHandler(canister).orElseThrow().fill(gas(BlackTechOxygen.OXYGEN, 1_000), IFluidHandler.FluidAction.EXECUTE);
        // The finally block empties both slots even if an assertion fails, so later tests on this
        // shared player start unarmoured.
        try {
            PlayerHands.useItem(game.player(), canister);
            // The 1,000 in the canister becomes 100 air seconds in the helm's tag, and the
            // canister in the main hand ends at 0.
            assertEquals(100, BattlesuitRules.airSeconds(game.player().m_6844_(EquipmentSlot.HEAD).m_41783_()));
            assertEquals(0, OxygenCanisterItem.oxygen(game.player().m_21205_()));
            assertEquals("message.teldavo_black_tech.oxygen_canister.breathed", PlayerHands.keyAndArgs(PlayerHands.last(game.player())).get(0));
        } finally {
            game.player().m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            game.player().m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        }
    }

    @Test
    void tankWindowButtonCyclesTheWantedGas() {
        OxygenTankBlockEntity tank = place(spot(), BlackTechOxygen.Machine.TANK);
        PlayerHands.useBlock(game.player(), tank.m_58899_(), false);
        // Using the tank opens OxygenMenu. Button 14 must be accepted, and afterwards the tank's
        // takes value must equal what nextTankTakes gives for the old value.
        OxygenMenu menu = assertInstanceOf(OxygenMenu.class, game.player().f_36096_);
        int before = tank.takes();
        assertTrue(menu.m_6366_(game.player(), 14));
        assertEquals(OxygenRules.nextTankTakes(before), tank.takes());
        // Closes the menu so later tests on this shared player start without it.
        game.player().m_6915_();
    }

    @Test
    void refinerSplitsABatchOfRawAir() {
        OxygenRefinerBlockEntity refiner = place(spot(), BlackTechOxygen.Machine.REFINER);
        IFluidHandler all = refiner.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow();
        all.fill(gas(BlackTechOxygen.RAW_AIR, 1_000), IFluidHandler.FluidAction.EXECUTE);
        // Twenty ticks, each preceded by 1,000 energy on the NORTH face.
        for (int i = 0; i < 20; i++) {
            refiner.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow().receiveEnergy(1_000, false);
            game.tick(1);
        }
        long[] kept = new long[5];
        for (int i = 0; i < 5; i++) kept[i] = all.getFluidInTank(i).getAmount();
        // The five tanks end at 0, 200, 780, 10 and 10, so all 1,000 raw air is used and the four
        // outputs add up to 1,000.
        assertEquals("[0, 200, 780, 10, 10]", java.util.Arrays.toString(kept));
    }

    @Test
    void cobblestoneTakenApartIntoAtomsAndOneAtomBackIntoOxygen() {
        DeatomizerBlockEntity deatomizer = place(spot(), BlackTechOxygen.Machine.DEATOMIZER);
        ReatomizerBlockEntity reatomizer = place(spot(), BlackTechOxygen.Machine.REATOMIZER);
        // Items enter the reatomizer through its back face, the side opposite its front.
        Direction back = FacingMachineBlock.front(reatomizer.m_58900_()).m_122424_();
        deatomizer.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow()
                .insertItem(0, new ItemStack(net.minecraft.world.item.Items.f_42594_), false);
        reatomizer.getCapability(ForgeCapabilities.ITEM_HANDLER, back).orElseThrow()
                .insertItem(0, new ItemStack(BlackTechOxygen.OXYGEN_ATOMS.get()), false);
        // 202 powered ticks for both machines. The deatomizer's output is then read from DOWN and
        // the reatomizer's fluid from the null side.
        for (int i = 0; i < 202; i++) {
            deatomizer.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow().receiveEnergy(1_000, false);
            reatomizer.getCapability(ForgeCapabilities.ENERGY, back).orElseThrow().receiveEnergy(1_000, false);
            game.tick(1);
        }
        ItemStack atoms = deatomizer.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.DOWN).orElseThrow().getStackInSlot(0);
        assertEquals(BlackTechOxygen.OXYGEN_ATOMS.get(), atoms.m_41720_());
        // The one block inserted gives 10 atoms. The one atom fed to the reatomizer gives 100 in
        // its tank 0.
        assertEquals(10, atoms.m_41613_());
        assertEquals(100, reatomizer.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow().getFluidInTank(0).getAmount());
    }

    @Test
    void gasPumpMovesGasFromBehindToAhead() {
        BlockPos pos = spot();
        GasPumpBlockEntity pump = place(pos, BlackTechOxygen.Machine.PUMP);
        Direction front = FacingMachineBlock.front(pump.m_58900_());
        OxygenTankBlockEntity behind = place(pos.m_121945_(front.m_122424_()), BlackTechOxygen.Machine.TANK);
        OxygenTankBlockEntity ahead = place(pos.m_121945_(front), BlackTechOxygen.Machine.TANK);
        // The tank behind is filled directly and the first tick runs unpowered. The pump gets
        // energy only before the second tick.
        behind.handler().fill(gas(BlackTechOxygen.OXYGEN, 5_000), IFluidHandler.FluidAction.EXECUTE);
        game.tick(1);
        pump.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow().receiveEnergy(1_000, false);
        game.tick(1);
        assertTrue(ahead.store().amount() > 0);
        // Some gas must have moved ahead, and the two tanks must still hold 5,000 together, so the
        // pump neither loses nor adds gas.
        assertEquals(5_000, behind.store().amount() + ahead.store().amount());
    }

    @Test
    void heaterWarmsAColdSealedRoom() {
        RoomHeaterBlockEntity heater = place(spot(), BlackTechOxygen.Machine.HEATER);
        Direction back = FacingMachineBlock.front(heater.m_58900_()).m_122424_();
        CompoundTag room = heater.getPersistentData();
        // Each of the 21 passes first puts 1,000 energy on the back face. It then rewrites the
        // room data before ticking: time set to now, sealed, volume 100, pressure 101,325 and
        // temperature 250.
        for (int i = 0; i < 21; i++) {
            heater.getCapability(ForgeCapabilities.ENERGY, back).orElseThrow().receiveEnergy(1_000, false);
            room.m_128356_(OxygenRules.KEY_AT, game.level().m_46467_());
            room.m_128344_(OxygenRules.KEY_SEALED, (byte) 1);
            room.m_128405_(OxygenRules.KEY_VOLUME, 100);
            room.m_128405_(GasRules.KEY_PRESSURE, 101_325);
            room.m_128405_(GasRules.KEY_TEMPERATURE, 250);
            game.tick(1);
        }
        // The heater writes 1,000 under the RealmExpansionHeatWatts key in the same persistent
        // tag.
        assertEquals(1_000, room.m_128451_("RealmExpansionHeatWatts"));
    }

    @Test
    void vaporizerBoilsLiquidOxygenEightHundredSixtyOneFold() {
        PhaseChangerBlockEntity vaporizer = place(spot(), BlackTechOxygen.Machine.VAPORIZER);
        IFluidHandler all = vaporizer.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow();
        // The single unit of liquid oxygen must be accepted in full.
        assertEquals(1, all.fill(gas(BlackTechOxygen.LIQUID_OXYGEN, 1), IFluidHandler.FluidAction.EXECUTE));
        for (int i = 0; i < 12; i++) {
            vaporizer.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow().receiveEnergy(1_000, false);
            game.tick(1);
        }
        assertEquals(0, all.getFluidInTank(0).getAmount());
        assertEquals(BlackTechOxygen.OXYGEN.get(), all.getFluidInTank(1).getFluid());
        // After twelve powered ticks the one unit is gone and tank 1 holds 861 of the gas, 861
        // times the input.
        assertEquals(861, all.getFluidInTank(1).getAmount());
    }

    @Test
    void detectorReadsItsRoomAndSignalsBySealedMode() {
        BlockPos pos = spot();
        OxygenDetectorBlockEntity detector = place(pos, BlackTechOxygen.Machine.DETECTOR);
        detector.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow().receiveEnergy(10_000, false);
        CompoundTag room = detector.getPersistentData();
        // KEY_AT is set one past the current game time, together with the sealed flag and 50 under
        // KEY_OXYGEN.
        room.m_128356_(OxygenRules.KEY_AT, game.level().m_46467_() + 1);
        room.m_128344_(OxygenRules.KEY_SEALED, (byte) 1);
        room.m_128405_(OxygenRules.KEY_OXYGEN, 50);
        game.tick(1);
        // After one tick the detector reports status 114 and 50 percent, and its north-side signal
        // is 0.
        assertEquals(114, detector.status());
        assertEquals(50, detector.oxygenPercent());
        assertEquals(0, detector.m_58900_().m_60746_(game.level(), pos, Direction.NORTH));
        PlayerHands.useBlock(game.player(), pos, false);
        OxygenMenu menu = assertInstanceOf(OxygenMenu.class, game.player().f_36096_);
        // Presses the mode button until signal() is true. The cap of seven presses ends the loop
        // even if no mode signals, and the north-side signal must then be 15.
        for (int presses = 0; presses < 7 && !detector.signal(); presses++) menu.m_6366_(game.player(), OxygenMenu.MODE_BUTTON);
        assertEquals(15, detector.m_58900_().m_60746_(game.level(), pos, Direction.NORTH));
        game.player().m_6915_();
    }

    @Test
    void purifierCondensesVapourIntoWater() {
        WaterPurifierBlockEntity purifier = place(spot(), BlackTechOxygen.Machine.PURIFIER);
        Direction back = FacingMachineBlock.front(purifier.m_58900_()).m_122424_();
        purifier.getCapability(ForgeCapabilities.FLUID_HANDLER, back).orElseThrow()
                .fill(gas(BlackTechOxygen.WATER_VAPOUR, 1_000), IFluidHandler.FluidAction.EXECUTE);
        // Eleven powered ticks, with 1,000 vapour fed in through the back face.
        for (int i = 0; i < 11; i++) {
            purifier.getCapability(ForgeCapabilities.ENERGY, back).orElseThrow().receiveEnergy(1_000, false);
            game.tick(1);
        }
        FluidStack water = purifier.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow().getFluidInTank(0);
        assertEquals(Fluids.f_76193_, water.getFluid());
        // The output tank holds 18 water made from the 1,000 vapour.
        assertEquals(18, water.getAmount());
    }

    @Test
    void lithographyPrintsAChipFromAWafer() {
        LithographyMachineBlockEntity machine = place(spot(), BlackTechOxygen.Machine.LITHOGRAPHY);
        machine.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow()
                .insertItem(0, new ItemStack(BlackTechSensors.SILICON_WAFER.get()), false);
        // 201 powered ticks. After them, the output slot read from DOWN holds exactly one
        // LOGIC_CHIP.
        for (int i = 0; i < 201; i++) {
            machine.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow().receiveEnergy(1_000, false);
            game.tick(1);
        }
        ItemStack made = machine.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.DOWN).orElseThrow().getStackInSlot(0);
        assertEquals(BlackTechSensors.LOGIC_CHIP.get(), made.m_41720_());
        assertEquals(1, made.m_41613_());
    }
}

