/*
 * Boots one game with a shared server level, then checks the mod's wires: FE cables, fluid pipes,
 * immortal conduits, spirit conduit bundles and FE-fluid conduits carrying between machines, plus
 * the wrench, the adapter tooltip, the look-at charge message and wire drops. Each test that
 * places blocks builds a row along +x at its own z, so the layouts sit side by side in the one
 * level. The helpers write blocks straight into the level, and game.tick advances the world so
 * that transfers run.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.blacktech.Game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Boot;

class WiresTest {
    /**
     * Set once in boot, then shared by every test.
     */
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    /**
     * The result is cast to whatever type the caller assigns it to, so a wrong type shows up as a
     * ClassCastException at the call site, not here.
     */
    static <T> T place(BlockPos pos, RegistryObject<Block> block, Direction facing) {
        level.m_46597_(pos, block.get().m_49966_().m_61124_(FacingMachineBlock.FACING, facing));
        @SuppressWarnings("unchecked") T be = (T) level.m_7702_(pos);
        return be;
    }

    /** Places a block as place does, facing east, with its saved tag holding amount under key. */
    static void stocked(BlockPos pos, RegistryObject<Block> block, String key, long amount) {
        BlockEntity be = place(pos, block, Direction.EAST);
        // The amount is written into the tag taken from the entity and that tag is handed back, so
        // the rest of its saved data stays as it was.
        CompoundTag tag = be.m_187482_();
        tag.m_128356_(key, amount);
        be.m_142466_(tag);
    }

    static void wire(BlockPos pos, RegistryObject<Block> block) {
        level.m_46597_(pos, block.get().m_49966_());
    }

    @Test
    void feCablesCarryFromABatteryToAMachine() {
        BlockPos at = new BlockPos(0, 64, 0);
        stocked(at, BlackTechBlocks.LOW_ENERGY_CUBE, "Energy", 100_000);
        // Layout: stocked cube at x 0, three cables at x 1 to 3, a second cube at x 4.
        for (int i = 1; i <= 3; i++) wire(at.m_7918_(i, 0, 0), BlackTechWires.FE_CABLE);
        EnergyCubeBlockEntity machine = place(at.m_7918_(4, 0, 0), BlackTechBlocks.LOW_ENERGY_CUBE, Direction.EAST);
        game.tick(5);
        assertTrue(machine.energy() > 0);
        EnergyCableBlockEntity cable = (EnergyCableBlockEntity) level.m_7702_(at.m_7918_(2, 0, 0));
        // The assertions pin run[1] to three cables' worth of cableStore(0) and run[2] to 3, the
        // cable count; run[0] must not exceed run[1].
        long[] run = cable.runCharge();
        assertEquals(3 * WireRules.cableStore(0), run[1]);
        assertEquals(3, run[2]);
        assertTrue(run[0] <= run[1]);
    }

    @Test
    void pipesCarryWaterBetweenTanksAndOneFluidATick() {
        BlockPos at = new BlockPos(0, 64, 20);
        Block tank = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", "dynamic_tank"));
        level.m_46597_(at, tank.m_49966_().m_61124_(DynamicTankBlock.OUTLET, true));
        for (int i = 1; i <= 3; i++) wire(at.m_7918_(i, 0, 0), BlackTechWires.FLUID_PIPE);
        level.m_46597_(at.m_7918_(4, 0, 0), tank.m_49966_());
        fluids(at).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE);
        game.tick(20);
        assertEquals(0, fluids(at).getFluidInTank(0).getAmount());
        assertEquals(1000, fluids(at.m_7918_(4, 0, 0)).getFluidInTank(0).getAmount());

        // With no tick since the transfer, the pipe next to the source takes 100 of the same water
        // but then returns 0 for a different fluid: one fluid per tick.
        IFluidHandler pipe = level.m_7702_(at.m_7918_(1, 0, 0)).getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.WEST).orElseThrow();
        assertEquals(100, pipe.fill(new FluidStack(Fluids.f_76193_, 100), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(0, pipe.fill(new FluidStack(Fluids.f_76195_, 100), IFluidHandler.FluidAction.EXECUTE));
    }

    /**
     * Asks with a null side; orElseThrow fails the test when the capability is absent.
     */
    static IFluidHandler fluids(BlockPos pos) {
        return level.m_7702_(pos).getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow();
    }

    @Test
    void placingACableMovesTheFeChangeStamp() {
        long before = Wires.changedAt(level, 0);
        wire(new BlockPos(0, 64, 40), BlackTechWires.FE_CABLE);
        // Checks only that the stamp changed, not by how much.
        assertNotEquals(before, Wires.changedAt(level, 0));
    }

    @Test
    void iseOfferedAtOneEndReachesTheTransformerAtTheOther() {
        BlockPos at = new BlockPos(0, 64, 60);
        int kinds = MachineGrades.count();
        // Each transformer has one entry per grade, so index times kinds picks its first grade;
        // with three grades, index 1 would give entry 3.
        level.m_46597_(at, BlackTechTransformers.TRANSFORMERS.get(WireRules.TRANSFORMERS.indexOf("se_to_ise") * kinds).get()
                .m_49966_().m_61124_(FacingMachineBlock.FACING, Direction.EAST));
        for (int i = 1; i <= 3; i++) wire(at.m_7918_(i, 0, 0), BlackTechWires.ISE_CONDUIT);
        TransformerBlockEntity end = place(at.m_7918_(4, 0, 0),
                BlackTechTransformers.TRANSFORMERS.get(WireRules.TRANSFORMERS.indexOf("ise_to_se") * kinds), Direction.EAST);
        ImmortalConduitBlockEntity first = (ImmortalConduitBlockEntity) level.m_7702_(at.m_7918_(1, 0, 0));
        // Passing false takes one unit for real, and it is already read at the far end with no
        // tick in between.
        assertTrue(first.takeImmortalFrom(Direction.WEST, 1, false) > 0);
        assertEquals(1, end.readout().plain(0));
    }

    @Test
    void spiritBundleCarriesAndDropsItsChargeWhenBroken() {
        BlockPos at = new BlockPos(0, 64, 80);
        stocked(at, BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, "SpiritualEnergy", 1000);
        BlockPos bundle = at.m_7918_(1, 0, 0);
        wire(bundle, BlackTechWires.SPIRIT_CONDUIT_BUNDLE);
        SpiritualEnergyCubeBlockEntity to = place(at.m_7918_(2, 0, 0), BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, Direction.EAST);
        game.tick(20);
        assertEquals(100, to.stable());
        // The 5 is seeded after the ticks; replacing the bundle's block must then clear its record
        // to 0.
        WireCharges.of(level).keep(bundle, 5, WireRules.store(WireRules.SE, 0));
        level.m_46597_(bundle, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
        assertEquals(0, WireCharges.of(level).charge(bundle));
    }

    @Test
    void aCubeInACutNetworkLeavesTheConduitsBankedCharge() {
        BlockPos at = new BlockPos(0, 64, 180);
        stocked(at, BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, "SpiritualEnergy", 1000);
        BlockPos bundle = at.m_7918_(1, 0, 0);
        wire(bundle, BlackTechWires.SPIRIT_CONDUIT_BUNDLE);
        place(at.m_7918_(2, 0, 0), BlackTechSpirit.LOW_SPIRITUAL_ENERGY_CUBE, Direction.EAST);
        OverseerData grids = OverseerData.of(level);
        // A network is created two blocks off and the source cube is joined to it by its m_121878_
        // key before the mode is set to CUT.
        int cut = grids.create(at.m_7918_(0, 0, 2), "cut", "").id;
        grids.join(at.m_121878_(), cut);
        grids.setMode(cut, NetworkRules.CUT);
        WireCharges.of(level).keep(bundle, 5, WireRules.store(WireRules.SE, 0));
        game.tick(20);
        // The 5 seeded into the bundle before the ticks is still there after them.
        assertEquals(5, WireCharges.of(level).charge(bundle));
    }

    @Test
    void feFluidComboCarriesPowerAndWaterAtOnce() {
        BlockPos at = new BlockPos(0, 64, 100);
        stocked(at, BlackTechBlocks.LOW_ENERGY_CUBE, "Energy", 100_000);
        for (int i = 1; i <= 3; i++) wire(at.m_7918_(i, 0, 0), BlackTechWires.FE_FLUID_CONDUIT);
        EnergyCubeBlockEntity machine = place(at.m_7918_(4, 0, 0), BlackTechBlocks.LOW_ENERGY_CUBE, Direction.EAST);
        Block tank = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", "dynamic_tank"));
        // Both tanks sit on top of conduits at y 65, so the water goes in and out through the
        // conduits' upper faces while FE runs along the row.
        level.m_46597_(at.m_7918_(1, 1, 0), tank.m_49966_().m_61124_(DynamicTankBlock.OUTLET, true));
        level.m_46597_(at.m_7918_(3, 1, 0), tank.m_49966_());
        fluids(at.m_7918_(1, 1, 0)).fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE);
        game.tick(20);
        assertTrue(machine.energy() > 0);
        assertEquals(1000, fluids(at.m_7918_(3, 1, 0)).getFluidInTank(0).getAmount());
    }

    @Test
    void wrenchStepsAMachineFaceThroughItsModes() {
        BlockPos at = new BlockPos(0, 64, 120);
        EnergyCubeBlockEntity cube = place(at, BlackTechBlocks.LOW_ENERGY_CUBE, Direction.EAST);
        ItemStack wrench = new ItemStack(BlackTechWires.ENGINEERS_WRENCH.get());
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, wrench);
        UseOnContext click = new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), Direction.EAST, at, false));
        // The default energy mode of the east face is OUT; each wrench use steps OUT, NONE, IN and
        // back to OUT.
        assertEquals(MachineSides.OUT, cube.sides().mode(MachineSides.ENERGY, Direction.EAST));
        wrench.m_41720_().onItemUseFirst(wrench, click);
        assertEquals(MachineSides.NONE, cube.sides().mode(MachineSides.ENERGY, Direction.EAST));
        wrench.m_41720_().onItemUseFirst(wrench, click);
        assertEquals(MachineSides.IN, cube.sides().mode(MachineSides.ENERGY, Direction.EAST));
        wrench.m_41720_().onItemUseFirst(wrench, click);
        assertEquals(MachineSides.OUT, cube.sides().mode(MachineSides.ENERGY, Direction.EAST));
    }

    @Test
    void adapterTooltipListsHalfKeepingBatches() {
        List<Component> tip = new ArrayList<>();
        ItemStack adapter = new ItemStack(BlackTechWires.POWER_ADAPTER.get());
        adapter.m_41720_().m_7373_(adapter, level, tip, TooltipFlag.f_256752_);
        // Expected arguments come from MachineMenu.figure, so the tooltip's number formatting is
        // checked as well.
        assertArrayEquals(new Object[]{MachineMenu.figure(4_000), MachineMenu.figure(1)}, args(tip, "power_adapter.fe_se"));
        assertArrayEquals(new Object[]{MachineMenu.figure(1), MachineMenu.figure(50)}, args(tip, "power_adapter.se_fe"));
    }

    @Test
    void lookingAtASpiritConduitShowsItsCharge() {
        BlockPos at = new BlockPos(0, 64, 140);
        wire(at, BlackTechWires.SPIRIT_CONDUIT_BUNDLE);
        WireCharges.of(level).keep(at, 5, WireRules.store(WireRules.SE, 0));
        ServerPlayer player = game.player();
        // The player stands at x 0.5, z 137.5, three blocks short of the bundle's centre, with y
        // set to 64.5 minus m_20192_.
        player.m_7678_(0.5, 64.5 - player.m_20192_(), 137.5, 0.0F, 0.0F);
        // Only messages that arrive after this count, so earlier tests' messages don't match.
        int before = player.messages().size();
        game.tick(WireRules.LOOK_EVERY);
        List<Component> said = player.messages().subList(before, player.messages().size());
        assertTrue(said.stream().anyMatch(c -> c.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("message.teldavo_black_tech.conduit_charge.se")
                && t.m_237523_()[0].equals(MachineMenu.figure(5))));
    }

    @Test
    void aBrokenWireDropsItself() {
        BlockPos at = new BlockPos(0, 64, 160);
        wire(at, BlackTechWires.HIGH_FE_CABLE);
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(at);
        net.minecraft.world.level.block.entity.BlockEntity cable = level.m_7702_(at);
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // State and block entity are read before the m_7471_ call, so the last call gets the wire
        // as it was.
        state.m_60734_().m_5707_(level, at, state, player);
        level.m_7471_(at, false);
        state.m_60734_().m_6240_(level, player, at, state, cable, ItemStack.f_41583_);
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(at).m_82400_(1));
        // Exactly one item must land within a block of the position.
        assertEquals(1, drops.size());
        assertEquals(BlackTechWires.HIGH_FE_CABLE.get().m_5456_(), drops.get(0).m_32055_().m_41720_());
    }

    /**
     * Returns the arguments of the first line whose key ends with key, or null, which fails the
     * array assertion above.
     */
    static Object[] args(List<Component> lines, String key) {
        for (Component line : lines) {
            if (line.m_214077_() instanceof TranslatableContents t && t.m_237508_().endsWith(key)) return t.m_237523_();
        }
        return null;
    }
}
