/*
 * Tests generator and machine block entities in one world that is booted once for the whole class.
 * spot() hands out positions 32 blocks apart along x, and place() sets a block's default state and
 * casts the block entity found there. Each test feeds fuel, fluid, items or spiritual energy in
 * through capabilities and advances ticks. It then checks stored energy, tank amounts, status
 * codes and saved NBT.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import standin.Boot;

class GeneratorsTest {
    /**
     * Shared by every test, so weather and player changes carry over. This is why tests restore
     * weather and realm before they end.
     */
    private static Boot game;
    /**
     * Position counter for spot(). Each call uses the current value and then increments it.
     */
    private static int next;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    private static BlockPos spot() {
        // For example, the third call returns (64, 64, 64), leaving room between the blocks placed
        // by separate tests.
        return new BlockPos(next++ * 32, 64, 64);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T place(BlockPos pos, RegistryObject<Block> block) {
        game.level().m_46597_(pos, block.get().m_49966_());
        return (T) game.level().m_7702_(pos);
    }

    private static IEnergyStorage energy(BlockEntity entity, Direction side) {
        // orElseThrow fails the test outright when that side exposes no energy capability.
        return entity.getCapability(ForgeCapabilities.ENERGY, side).orElseThrow();
    }

    @Test
    void coalGeneratorBurnsIntoAFluePipeThatFeedsACube() {
        ServerLevel level = game.level();
        BlockPos pos = spot();
        CoalGeneratorBlockEntity generator = place(pos, BlackTechGenerators.COAL_GENERATOR);
        EnergyCubeBlockEntity cube = place(pos.m_7918_(0, 2, 0), BlackTechBlocks.LOW_ENERGY_CUBE);
        FluePipeBlock pipe = (FluePipeBlock) BlackTechGenerators.FLUE_PIPE.get();
        // The pipe between the generator and the cube, two above, takes joinedState so that its
        // connections match its neighbours.
        level.m_46597_(pos.m_7494_(), pipe.joinedState(level, pos.m_7494_()));
        generator.fuel().setStackInSlot(0, new ItemStack(Items.f_42413_));
        game.tick(10);
        assertEquals(200, cube.energy());
        // Over 10 ticks the fire falls by 400 while the cube gains 200. That is 40 of fire and 20
        // delivered per tick.
        assertEquals(8_000 - 400, generator.fireLeft().longValue());
    }

    @Test
    void lavaHeatEngineBurnsABucketIntoTenThousand() {
        BlockPos pos = spot();
        LavaHeatEngineBlockEntity engine = place(pos, BlackTechGenerators.LAVA_HEAT_ENGINE);
        IFluidHandler tank = engine.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH).orElseThrow();
        // The tank must accept the whole 1,000 in a single fill.
        assertEquals(1_000, tank.fill(new FluidStack(Fluids.f_76195_, 1_000), IFluidHandler.FluidAction.EXECUTE));
        game.tick(1);
        assertEquals(100, energy(engine, Direction.NORTH).getEnergyStored());
        game.tick(200);
        // After 201 ticks at 100 per tick the total would be far above 10,000, so this shows one
        // bucket yields exactly 10,000 in all.
        assertEquals(10_000, energy(engine, Direction.NORTH).getEnergyStored());
    }

    @Test
    void windSpiritMillTurnsWithHeightAndWeather() {
        // Raised by 96, to y = 160, for the height-dependent rate.
        BlockPos pos = spot().m_6630_(96);
        WindSpiritMillBlockEntity mill = place(pos, BlackTechGenerators.WIND_SPIRIT_MILL);
        assertEquals(100, mill.rate());
        game.level().setWeather(true, false);
        // The rate goes from 100 to 150 after setWeather(true, false), a factor of 1.5.
        assertEquals(150, mill.rate());
        // Weather is reset before ticking, because the level is shared with later tests.
        game.level().setWeather(false, false);
        game.tick(10);
        // Ten ticks store 100, so the rate is not added in full on every tick.
        assertEquals(100, energy(mill, Direction.NORTH).getEnergyStored());
        // A mill placed at y = 54 must report status 108.
        WindSpiritMillBlockEntity low = place(spot().m_6625_(10), BlackTechGenerators.WIND_SPIRIT_MILL);
        assertEquals(108, low.status());
    }

    @Test
    void thunderRodDrawsANaturalBoltInAStorm() {
        ServerLevel level = game.level();
        BlockPos pos = spot();
        ThunderRodBlockEntity rod = place(pos, BlackTechGenerators.THUNDER_ROD);
        level.setWeather(true, true);
        // finally restores the weather even if spawning the bolt throws, so later tests in the
        // shared level are not left in a storm.
        try {
            LightningBolt bolt = new LightningBolt(null, level);
            // The bolt lands 20 blocks away along x, and the rod still collects 1,000,000.
            bolt.m_20219_(Vec3.m_82512_(pos.m_7918_(20, 0, 0)));
            level.m_7967_(bolt);
        } finally {
            level.setWeather(false, false);
        }
        assertEquals(1_000_000, energy(rod, Direction.NORTH).getEnergyStored());
    }

    @Test
    void thunderRodGivesAtMostItsBudgetATickToPullers() {
        ThunderRodBlockEntity rod = place(spot(), BlackTechGenerators.THUNDER_ROD);
        // strike() charges the rod directly, without any weather.
        rod.strike();
        game.tick(1);
        // Draws from two sides in the same tick. The sum must equal pushBudget(), so the budget
        // covers the rod as a whole per tick, not each side.
        int drawn = energy(rod, Direction.NORTH).extractEnergy(Integer.MAX_VALUE, false)
                + energy(rod, Direction.SOUTH).extractEnergy(Integer.MAX_VALUE, false);
        assertEquals(rod.pushBudget(), drawn);
    }

    @Test
    void spiritReactorCoolsWithWaterIntoForgeEnergy() {
        BlockPos pos = spot();
        SpiritReactorBlockEntity reactor = place(pos, BlackTechGenerators.SPIRIT_REACTOR);
        reactor.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow()
                .insertItem(0, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation:low_spirit_stone"))), false);
        IFluidHandler tank = reactor.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH).orElseThrow();
        tank.fill(new FluidStack(Fluids.f_76193_, 1_000), IFluidHandler.FluidAction.EXECUTE);
        game.tick(1);
        // One tick with one stone and water gives 1,000 energy and uses 10 of the 1,000 water.
        assertEquals(1_000, energy(reactor, Direction.NORTH).getEnergyStored());
        assertEquals(990, tank.getFluidInTank(0).getAmount());
    }

    @Test
    void coolantPumpDrawsASourceBlockFromBelow() {
        BlockPos pos = spot();
        // The pump is meant to draw the block placed below it.
        game.level().m_46597_(pos.m_7495_(), Blocks.f_49990_.m_49966_());
        CoolantPumpBlockEntity pump = place(pos, BlackTechGenerators.COOLANT_PUMP);
        // The pump gets 1,000 energy before ticking.
        energy(pump, Direction.NORTH).receiveEnergy(1_000, false);
        game.tick(20);
        assertEquals(1_000, pump.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.NORTH).orElseThrow().getFluidInTank(0).getAmount());
        // After 20 ticks the tank holds 1,000, m_60795_ holds for the block below, and the status
        // reads 118.
        assertTrue(game.level().m_8055_(pos.m_7495_()).m_60795_());
        assertEquals(118, pump.status());
    }

    @Test
    void fluePipePanelReadsTheNetworkAndClosesAFlap() {
        ServerLevel level = game.level();
        BlockPos pos = spot();
        FluePipeBlock pipe = (FluePipeBlock) BlackTechGenerators.FLUE_PIPE.get();
        level.m_46597_(pos, pipe.m_49966_());
        // The second pipe joins to its west neighbour through joinedState. The assertion that
        // follows shows the first pipe's state now reports the EAST join too.
        level.m_46597_(pos.m_122029_(), pipe.joinedState(level, pos.m_122029_()));
        assertTrue(FluePipeBlock.joined(level.m_8055_(pos), Direction.EAST));
        PlayerHands.useBlock(game.player(), pos, false);
        FluePipeMenu menu = assertInstanceOf(FluePipeMenu.class, game.player().f_36096_);
        FluePipeBlockEntity entity = (FluePipeBlockEntity) level.m_7702_(pos);
        // Only the first four values of read() are compared, as text.
        assertEquals("[2, 1, 400, 50]", java.util.Arrays.toString(java.util.Arrays.copyOf(entity.read(), 4)));
        // The button id is Direction.EAST.m_122411_(), so the menu buttons are keyed by direction.
        // After the press, the EAST join is gone and read()[0] falls from 2 to 1.
        menu.m_6366_(game.player(), Direction.EAST.m_122411_());
        assertFalse(FluePipeBlock.joined(level.m_8055_(pos), Direction.EAST));
        assertEquals(1, entity.read()[0]);
        game.player().m_6915_();
    }

    @Test
    void meridianRepairBayMendsAFrozenMeridian() {
        ServerPlayer player = game.player();
        BlockPos pos = spot();
        MeridianRepairBayBlockEntity bay = place(pos, BlackTechGenerators.MERIDIAN_REPAIR_BAY);
        SpiritualEnergy spirit = bay.getCapability(BlackTechSpirit.SPIRIT, Direction.NORTH).orElseThrow();
        // The bay starts with 10,000 spirit and two pills.
        spirit.receive(10_000, false, false);
        bay.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).orElseThrow()
                .insertItem(0, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(MeridianRules.PILL)), 2), false);
        MobEffect frozen = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(MeridianRules.HARMS[0]));
        player.m_7292_(new MobEffectInstance(frozen, 100_000));
        // The player is placed at the centre of the block above the bay.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
        // Runs 1,220 ticks. By then the effect is gone, 6,000 spirit has been spent and one of the
        // two pills is left.
        game.tick(61 * 20);
        assertFalse(player.m_21023_(frozen));
        assertEquals(10_000 - 6_000, spirit.stored());
        assertEquals(1, bay.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).orElseThrow().getStackInSlot(0).m_41613_());
    }

    @Test
    void talismanPressPrintsForItsOwner() {
        ServerPlayer player = game.player();
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // The realm is raised for this test and set back to MORTAL at the end, because the player
        // is shared.
        data.setRealm(Realm.SOUL_TRANSFORMATION, SubStage.EARLY);
        BlockPos pos = spot();
        BlockState state = BlackTechGenerators.TALISMAN_PRESS.get().m_49966_();
        game.level().m_46597_(pos, state);
        // The player is passed to m_6402_ at placement, making it the press's owner.
        state.m_60734_().m_6402_(game.level(), pos, state, player, ItemStack.f_41583_);
        TalismanPressBlockEntity press = (TalismanPressBlockEntity) game.level().m_7702_(pos);
        press.master().setStackInSlot(0, InscribedTalismanItem.create(
                new TalismanPlan(java.util.List.of(new ResourceLocation("teldavo_cultivation", "unknown_glyph")))));
        IItemHandler feed = press.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.NORTH).orElseThrow();
        feed.insertItem(0, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation:talisman_paper")), 2), false);
        feed.insertItem(1, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation:ink")), 2), false);
        SpiritualEnergy spirit = press.getCapability(BlackTechSpirit.SPIRIT, Direction.NORTH).orElseThrow();
        spirit.receive(1_000, false, false);
        game.tick(100);
        // 100 ticks cost 100 spirit and print one talisman. The saved "Paper" and "Ink" counts of
        // 1 each show one of each, out of two, was taken.
        assertEquals(900, spirit.stored());
        assertEquals(1, press.output().getStackInSlot(0).m_41613_());
        CompoundTag saved = press.m_187482_();
        assertEquals(1, saved.m_128454_("Paper"));
        assertEquals(1, saved.m_128454_("Ink"));
        data.setRealm(Realm.MORTAL, SubStage.EARLY);
    }
}

