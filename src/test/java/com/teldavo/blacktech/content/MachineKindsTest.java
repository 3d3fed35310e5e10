/*
 * Checks each Black Tech machine kind by placing it in one shared game, seeding its saved values,
 * ticking the world and asserting the energy, items or player position that result. The game is
 * booted once for the class, so the level, its time of day and the player carry over between
 * tests. place() sets the block and then loads a tag that a lambda fills, so a machine starts as
 * though it had been saved holding that energy. Machines are placed at positions from spot() so
 * that blocks from different tests never touch. sneakUse() and pair() drive blocks and the
 * talisman the way a player would, resetting the sneak flag or the held talisman before they
 * return.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.registry.CultivationCores;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import standin.Boot;

class MachineKindsTest {
    /**
     * Booted once in boot() and shared by every test, so blocks, time of day and the player's
     * state stay in place from one test to the next.
     */
    private static Boot game;
    /**
     * Counter behind spot(); it only grows, so each call during the run gets a new x.
     */
    private static int next;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    /** A fresh spot, far from the others. */
    static BlockPos spot() {
        // Each call moves 32 blocks further along x at height 64: the first call gives x 0, the
        // second 32, the third 64. Tests put neighbours at most five blocks away, so spots never
        // overlap.
        return new BlockPos(next++ * 32, 64, 0);
    }

    /** Places the block and loads its machine from the saved values the filler writes. */
    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> T place(BlockPos pos, RegistryObject<Block> block, Consumer<CompoundTag> saved) {
        // The block is set first because the machine's block entity only exists once its block is
        // in the level, and the next line reads it back from the same position.
        game.level().m_46597_(pos, block.get().m_49966_());
        BlockEntity entity = game.level().m_7702_(pos);
        CompoundTag tag = new CompoundTag();
        // The filler writes keys such as ForgeEnergy, SpiritualEnergy or ImmortalEnergy into an
        // empty tag, and that tag is then loaded into the placed machine.
        saved.accept(tag);
        entity.m_142466_(tag);
        // Unchecked cast: the caller's declared type decides T, so asking for the wrong machine
        // type fails with a ClassCastException at the caller's assignment, not here.
        return (T) entity;
    }

    /**
     * Same as the three-argument form with a filler that writes nothing, so the machine loads an
     * empty tag.
     */
    static <T extends BlockEntity> T place(BlockPos pos, RegistryObject<Block> block) {
        return place(pos, block, tag -> { });
    }

    static IEnergyStorage energy(BlockEntity entity, Direction side) {
        // orElseThrow makes the test fail at once if that side offers no energy capability,
        // instead of a null turning up later.
        return entity.getCapability(ForgeCapabilities.ENERGY, side).orElseThrow();
    }

    static Item item(String id) {
        // Looks an item up by its full namespaced id, such as minecraft:iron_ore.
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    @Test
    void unwinderTurnsSpiritIntoForgeEnergyAndPushesItOut() {
        BlockPos pos = spot();
        UnwinderBlockEntity unwinder = place(pos, BlackTechBlocks.UNWINDER, tag -> tag.m_128356_("ForgeEnergy", 10_000));
        EnergyCubeBlockEntity cube = place(pos.m_122029_(), BlackTechBlocks.LOW_ENERGY_CUBE);
        game.tick(1);
        // One tick moved 2,000 FE: the cube went from 0 to 2,000 and the unwinder from 10,000 to
        // 8,000, so nothing was lost on the way.
        assertEquals(2_000, cube.energy());
        assertEquals(8_000, unwinder.forgeEnergy());
    }

    @Test
    void condenserTurnsForgeEnergyIntoCondensedStones() {
        CondenserBlockEntity condenser = place(spot(), BlackTechBlocks.CONDENSER, tag -> tag.m_128356_("ForgeEnergy", 20_000));
        game.tick(1);
        // 20,000 FE became 10 spiritual energy in one tick with no FE left, which works out to
        // 2,000 FE per unit.
        assertEquals(10, condenser.spiritualEnergy());
        assertEquals(0, condenser.forgeEnergy());
        // Nineteen more ticks, twenty in all, turn those 10 units into one condensed stone in tray
        // slot 0 and leave the store at 0.
        game.tick(19);
        assertSame(BlackTechBlocks.CONDENSED_LOW_SPIRIT_STONE.get(), condenser.tray().getStackInSlot(0).m_41720_());
        assertEquals(1, condenser.tray().getStackInSlot(0).m_41613_());
        assertEquals(0, condenser.spiritualEnergy());
    }

    @Test
    void condenserShortOfAStoneDoesNotReportCrystallising() {
        CondenserBlockEntity condenser = place(spot(), BlackTechBlocks.CONDENSER, tag -> tag.m_128356_("ForgeEnergy", 6_000));
        game.tick(1);
        // 6,000 FE gives 3 units at the same 2,000 FE each; 3 is short of the 10 a stone took
        // above, so status stays IDLE.
        assertEquals(3, condenser.spiritualEnergy());
        assertEquals(MachineRules.IDLE, condenser.status());
    }

    @Test
    void sunGathererGathersByDaylight() {
        // Sets the level's time of day, which the test name treats as daylight; it stays set for
        // tests that run later.
        game.level().m_8615_(6000);
        SunGathererBlockEntity gatherer = place(spot(), BlackTechBlocks.SUN_GATHERER);
        game.tick(100);
        // 100 ticks give 200 FE, an average of 2 FE per tick.
        assertEquals(200, gatherer.forgeEnergy());
    }

    @Test
    void spiritStoneGeneratorBurnsAStone() {
        SpiritStoneGeneratorBlockEntity generator = place(spot(), BlackTechBlocks.SPIRIT_STONE_GENERATOR);
        generator.fuel().setStackInSlot(0, new ItemStack(item("teldavo_cultivation:low_spirit_stone")));
        game.tick(10);
        // Within 10 ticks the stone is used up and 800 FE has been made from it.
        assertEquals(800, generator.forgeEnergy());
        assertTrue(generator.fuel().getStackInSlot(0).m_41619_());
    }

    @Test
    void qiBatteryTakesItsRateAndEightMergeIntoAGrandBattery() {
        BlockPos corner = spot();
        QiBatteryBlockEntity battery = place(corner, BlackTechBlocks.LOW_QI_BATTERY);
        IEnergyStorage back = energy(battery, Direction.SOUTH);
        // Offering 5,000 takes only 1,600, and a second offer before any tick takes 0, so 1,600 is
        // all it accepts here.
        assertEquals(1_600, back.receiveEnergy(5_000, false));
        assertEquals(0, back.receiveEnergy(5_000, false));
        // Places the other seven corners of a 2×2×2 cube: bit 0 of i is the x offset, bit 1 the y
        // offset and bit 2 the z offset. For example i = 5 gives (1, 0, 1) and i = 7 gives the far
        // corner (1, 1, 1); i = 0 would be the battery already placed.
        for (int i = 1; i < 8; i++) place(corner.m_7918_(i & 1, (i >> 1) & 1, i >> 2), BlackTechBlocks.LOW_QI_BATTERY);
        game.tick(2);
        // After two ticks a non-zero part() shows the first battery joined the merged block, whose
        // capacity is 12,800,000.
        assertTrue(battery.part() != 0);
        assertEquals(12_800_000, battery.grandCapacity());
    }

    @Test
    void touchingGrandBatteriesReadAsOneBank() {
        BlockPos corner = spot();
        // Two grand batteries side by side along x.
        for (int i = 0; i < 16; i++) place(corner.m_7918_((i >> 3) * 2 + (i & 1), (i >> 1) & 1, (i >> 2) & 1), BlackTechBlocks.LOW_QI_BATTERY);
        game.tick(25);
        QiBatteryBlockEntity battery = (QiBatteryBlockEntity) game.level().m_7702_(corner);
        // plain(2) is expected to read 2 and plain(1) 25,600,000, which is 2 × 12,800,000, the
        // capacity one grand battery reported above.
        assertEquals(2, battery.readout().plain(2));
        assertEquals(25_600_000, battery.readout().plain(1));
    }

    @Test
    void touchingEnergyCubesShareTheirHoldings() {
        BlockPos pos = spot();
        EnergyCubeBlockEntity empty = place(pos, BlackTechBlocks.LOW_ENERGY_CUBE);
        EnergyCubeBlockEntity full = place(pos.m_122029_(), BlackTechBlocks.LOW_ENERGY_CUBE, tag -> tag.m_128356_("Energy", 1_000_000));
        // The empty cube accepts 16,000 of the 20,000 offered before any tick.
        assertEquals(16_000, energy(empty, Direction.SOUTH).receiveEnergy(20_000, false));
        game.tick(21);
        // After 21 ticks both cubes hold the same amount and the sum is 1,000,000 + 16,000, so
        // sharing neither makes nor loses energy.
        assertEquals(empty.energy(), full.energy());
        assertEquals(1_016_000, empty.energy() + full.energy());
    }

    @Test
    void energyRelayPassesEnergyOnButNotBack() {
        BlockPos pos = spot();
        EnergyRelayBlockEntity relay = place(pos, BlackTechBlocks.LOW_ENERGY_RELAY);
        EnergyCubeBlockEntity west = place(pos.m_122024_(), BlackTechBlocks.LOW_ENERGY_CUBE);
        EnergyCubeBlockEntity east = place(pos.m_122029_(), BlackTechBlocks.LOW_ENERGY_CUBE);
        // Energy offered on the relay's west face is accepted only up to 3,200 of the 5,000.
        assertEquals(3_200, energy(relay, Direction.WEST).receiveEnergy(5_000, false));
        game.tick(1);
        // After one tick all 3,200 sits in the east cube and none in the west one, even though the
        // west cube also touches the relay.
        assertEquals(3_200, east.energy());
        assertEquals(0, west.energy());
    }

    @Test
    void higherGradesTickOnTheirOwnBlocks() {
        UnwinderBlockEntity unwinder = place(spot(), BlackTechBlocks.MID_UNWINDER, tag -> tag.m_128356_("SpiritualEnergy", 100));
        game.tick(1);
        // One tick used 20 spiritual energy (100 down to 80) to make 2,000 FE, which is 100 FE per
        // unit.
        assertEquals(2_000, unwinder.forgeEnergy());
        assertEquals(80, unwinder.spiritualEnergy());
        BlockPos pos = spot();
        EnergyRelayBlockEntity relay = place(pos, BlackTechBlocks.SUPREME_ENERGY_RELAY);
        EnergyCubeBlockEntity east = place(pos.m_122029_(), BlackTechBlocks.LOW_ENERGY_CUBE);
        // The supreme relay takes the whole 10,000 where the low relay above took 3,200, and it
        // passes all of it east in one tick.
        assertEquals(10_000, energy(relay, Direction.WEST).receiveEnergy(10_000, false));
        game.tick(1);
        assertEquals(10_000, east.energy());
    }

    /** The sneaking player right-clicks the block holding the stack. */
    static void sneakUse(BlockPos pos, ItemStack held) {
        ServerPlayer player = game.player();
        // Puts the player half a block in on x and z and one block up, so the use comes from
        // directly above the block.
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        // Sneaking is set before the use and cleared in finally, even if the use throws, because
        // every test shares this player.
        player.m_20260_(true);
        try {
            BlockState state = game.level().m_8055_(pos);
            // Calls the block's use handler directly with a hit on the top face at the block's
            // centre, with no raycast.
            state.m_60734_().m_6227_(state, game.level(), pos, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        } finally {
            player.m_20260_(false);
        }
    }

    @Test
    void spiritGrinderGrindsOreIntoTwoRawPieces() {
        SpiritGrinderBlockEntity grinder = place(spot(), BlackTechBlocks.SPIRIT_GRINDER, tag -> tag.m_128356_("ForgeEnergy", 4_000));
        grinder.input().setStackInSlot(0, new ItemStack(item("minecraft:iron_ore")));
        game.tick(200);
        assertSame(item("minecraft:raw_iron"), grinder.output().getStackInSlot(0).m_41720_());
        // Over 200 ticks one ore becomes 2 raw pieces, and the seeded 4,000 FE is all spent.
        assertEquals(2, grinder.output().getStackInSlot(0).m_41613_());
        assertEquals(0, grinder.forgeEnergy());
    }

    @Test
    void electricSpiritFurnaceSmeltsByTheVanillaRecipe() {
        ElectricSpiritFurnaceBlockEntity furnace = place(spot(), BlackTechBlocks.ELECTRIC_SPIRIT_FURNACE, tag -> tag.m_128356_("ForgeEnergy", 4_000));
        furnace.input().setStackInSlot(0, new ItemStack(item("minecraft:raw_iron")));
        game.tick(100);
        assertSame(item("minecraft:iron_ingot"), furnace.output().getStackInSlot(0).m_41720_());
        // The ingot comes from the vanilla smelting recipe for raw iron, and 100 ticks use all
        // 4,000 FE.
        assertEquals(0, furnace.forgeEnergy());
    }

    @Test
    void qiBoilerBoilsPouredWaterWithForgeEnergy() {
        BlockPos pos = spot();
        QiBoilerBlockEntity boiler = place(pos, BlackTechBlocks.QI_BOILER);
        game.tick(1);
        // The sneak-use with the held stack is what puts water into the boiler before any energy
        // arrives.
        sneakUse(pos, new ItemStack(Items.f_42447_));
        assertEquals(10_000, energy(boiler, Direction.SOUTH).receiveEnergy(10_000, false));
        game.tick(1);
        IFluidHandler tanks = boiler.getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow();
        // The two tanks hold 900 and 100, 1,000 in all; the tick moved 100 into tank 1 and used
        // 2,000 of the 10,000 FE, leaving 8,000.
        assertEquals(900, tanks.getFluidInTank(0).getAmount());
        assertEquals(100, tanks.getFluidInTank(1).getAmount());
        assertEquals(8_000, energy(boiler, Direction.SOUTH).getEnergyStored());
    }

    /** The player uses a pairing talisman on pad a, then on pad b. */
    static void pair(BlockPos a, BlockPos b) {
        ItemStack talisman = new ItemStack(BlackTechBlocks.PAIRING_TALISMAN.get());
        game.player().m_21008_(InteractionHand.MAIN_HAND, talisman);
        // Order matters: the same stack is used first on a and then on b, so whatever the first
        // use records on it is there for the second.
        for (BlockPos pad : new BlockPos[] {a, b}) {
            talisman.m_41720_().onItemUseFirst(talisman, new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pad), Direction.UP, pad, false)));
        }
        // Swaps another stack into the hand afterwards so the talisman is not still held in later
        // tests.
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void voidGathererBindsSpiritIntoDarkMatterAtNight() {
        // Sets the time of day, which the test name treats as night; it stays set for tests that
        // run later.
        game.level().m_8615_(18_000);
        VoidGathererBlockEntity gatherer = place(spot(), BlackTechBlocks.VOID_GATHERER, tag -> tag.m_128356_("SpiritualEnergy", 100_000_000));
        game.tick(1000);
        assertSame(item("teldavo_black_tech:dark_matter"), gatherer.output().getStackInSlot(0).m_41720_());
        // 100,000,000 spiritual energy and 1,000 ticks yield exactly one dark matter.
        assertEquals(1, gatherer.output().getStackInSlot(0).m_41613_());
    }

    @Test
    void spiritVeinEngineFeedsANearbyCore() {
        BlockPos pos = spot();
        SpiritVeinEngineBlockEntity engine = place(pos, BlackTechBlocks.SPIRIT_VEIN_ENGINE, tag -> tag.m_128356_("SpiritualEnergy", 100_000));
        game.level().m_46597_(pos.m_7918_(5, 0, 0), CultivationCores.ALCHEMY_CORE.get().m_49966_());
        AlchemyCoreBlockEntity core = (AlchemyCoreBlockEntity) game.level().m_7702_(pos.m_7918_(5, 0, 0));
        // The expected transfer is the engine's per-tier supply capped by the core's free room. It
        // is worked out before any tick, so getCurrentQi is still the core's starting value.
        long fed = Math.min(SpiritVeinEngineBlockEntity.supplies()[engine.tier()], core.getMaxQi() - core.getCurrentQi());
        game.tick(20);
        // fed > 0 stops the test from passing with no transfer at all. The core ends holding
        // exactly fed and the engine loses exactly fed, so nothing is lost over the 20 ticks.
        assertTrue(fed > 0);
        assertEquals(fed, core.getCurrentQi());
        assertEquals(100_000 - fed, engine.spiritualEnergy());
    }

    @Test
    void heavenlyTeleporterCarriesACrouchingPlayerToItsTwin() {
        BlockPos a = spot(), b = spot();
        // Only pad A is seeded, with both FE and immortal energy; pad B starts empty.
        HeavenlyTeleporterBlockEntity padA = place(a, BlackTechBlocks.HEAVENLY_TELEPORTER, tag -> {
            tag.m_128356_("ForgeEnergy", 50_000);
            tag.m_128356_("ImmortalEnergy", 1_000);
        });
        place(b, BlackTechBlocks.HEAVENLY_TELEPORTER);
        pair(a, b);
        ServerPlayer player = game.player();
        player.m_6021_(a.m_123341_() + 0.5, a.m_123342_() + 1, a.m_123343_() + 0.5);
        // Sneaking is held for 40 ticks with the player on pad A, and it is cleared in finally
        // even if a tick fails.
        player.m_20260_(true);
        try {
            game.tick(40);
        } finally {
            player.m_20260_(false);
        }
        // The player should end 0.5 above pad B's centre, on its top face, and pad A's FE and
        // ise() stores should both have dropped to 0.
        assertEquals(Vec3.m_82512_(b).m_82520_(0, 0.5, 0), player.m_20182_());
        assertEquals(0, padA.forgeEnergy());
        assertEquals(0, padA.ise());
    }

    @Test
    void celestialFocusGathersByDayFromARingOfMirrors() {
        game.level().m_8615_(6000);
        BlockPos pos = spot();
        CelestialFocusBlockEntity focus = place(pos, BlackTechBlocks.CELESTIAL_FOCUS);
        // Fills the eight blocks around the focus in its own layer with mirrors; the (0, 0) case
        // is skipped because the focus stands there.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (dx != 0 || dz != 0) game.level().m_46597_(pos.m_7918_(dx, 0, dz), BlackTechFormations.CELESTIAL_MIRROR.get().m_49966_());
        // 21 ticks pass first, and the gain is then measured over the single tick after: 800 FE.
        game.tick(21);
        long before = focus.forgeEnergy();
        game.tick(1);
        assertEquals(800, focus.forgeEnergy() - before);
    }

    @Test
    void qiRelaySendsForgeEnergyLessATenth() {
        BlockPos a = spot(), b = spot();
        QiRelayBlockEntity sender = place(a, BlackTechBlocks.QI_RELAY);
        QiRelayBlockEntity receiver = place(b, BlackTechBlocks.QI_RELAY);
        pair(a, b);
        // The first pad paired is the one that reports sending(), checked before any energy moves.
        assertTrue(sender.sending());
        energy(sender, Direction.SOUTH).receiveEnergy(10_000, false);
        game.tick(1);
        assertEquals(0, sender.forgeEnergy());
        // 10,000 FE in leaves the sender empty after one tick and the receiver at 9,000, so a
        // tenth (1,000) is lost in transit.
        assertEquals(9_000, receiver.forgeEnergy());
    }

    @Test
    void battlesuitBayPlacesItsBlockEntity() {
        assertInstanceOf(BattlesuitBayBlockEntity.class, place(spot(), BlackTechBlocks.BATTLESUIT_BAY));
    }

    @Test
    void heavenlyCondenserCrystallisesALowStoneEveryTwoTicks() {
        BlockPos pos = spot();
        HeavenlyCondenserBlockEntity condenser = place(pos, BlackTechBlocks.HEAVENLY_CONDENSER, tag -> tag.m_128356_("ImmortalEnergy", 1_000));
        // Below the condenser goes the block whose path is BlackTechQiankun.name(0) in the
        // teldavo_black_tech namespace. Its item handler, read from the top face, is where the
        // stones are expected to arrive.
        game.level().m_46597_(pos.m_7495_(), ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", BlackTechQiankun.name(0))).m_49966_());
        // nextStone() is expected to pick low here.
        condenser.nextStone();
        assertEquals("low", condenser.chosen());
        game.tick(10);
        IItemHandler chest = game.level().m_7702_(pos.m_7495_()).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow();
        assertSame(item("teldavo_cultivation:low_spirit_stone"), chest.getStackInSlot(0).m_41720_());
        // Ten ticks from 1,000 immortal energy give 5 low stones, one every two ticks.
        assertEquals(5, chest.getStackInSlot(0).m_41613_());
    }

    @Test
    void starForgeForgesByItsRecipe() {
        StarForgeBlockEntity forge = place(spot(), BlackTechBlocks.STAR_FORGE, tag -> {
            tag.m_128356_("ForgeEnergy", 1_000_000);
            tag.m_128356_("ImmortalEnergy", 20_000);
        });
        forge.input().setStackInSlot(0, new ItemStack(item("teldavo_black_tech:spirit_steel_ingot")));
        // Runs HeavenRules.forgeTicks(20) plus one extra tick, then expects one star alloy ingot
        // and 10,000 of the 1,000,000 FE spent.
        game.tick(HeavenRules.forgeTicks(20) + 1);
        assertSame(item("teldavo_black_tech:star_alloy_ingot"), forge.output().getStackInSlot(0).m_41720_());
        assertEquals(1_000_000 - 10_000, forge.forgeEnergy());
    }

    @Test
    void creativeTabListsTheMachinesThenTheDiscsThenWhatTheEventsAdd() {
        // Reads the item list of the tab with id teldavo_black_tech:black_tech, as loaded by the
        // game.
        java.util.List<ItemStack> tab = game.loaded().tabs().get(new ResourceLocation("teldavo_black_tech", "black_tech"));
        assertSame(BlackTechBlocks.CASING_ITEM.get(), tab.get(0).m_41720_());
        assertSame(BlackTechBlocks.UNWINDER_ITEM.get(), tab.get(1).m_41720_());
        assertSame(BlackTechBlocks.MID_UNWINDER_ITEM.get(), tab.get(2).m_41720_());
        // Finds the first index holding the COLD_FUSION item (kept in lastDisc) and then requires
        // at least one more entry after it.
        int lastDisc = java.util.stream.IntStream.range(0, tab.size()).filter(i -> tab.get(i).m_41720_() == BlackTechBlocks.COLD_FUSION.get()).findFirst().orElseThrow();
        assertTrue(tab.size() > lastDisc + 1);
        // Also checks that the condensed supreme stone is worth 10,000 qi.
        assertEquals(10_000, ((com.teldavo.cultivation.item.SpiritStoneItem) BlackTechBlocks.CONDENSED_SUPREME_SPIRIT_STONE.get()).qiAmount());
    }
}
