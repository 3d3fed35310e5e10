/*
 * Tests drones, their dock and job cores with one shared level and one shared player. setOut uses
 * a drone item on a floor block, takes a drone found within 2 blocks and runs 60 ticks. floor
 * moves x by 300 on each call to keep tests apart, and clearDrones removes every drone after each
 * test. fit uses a core on a drone, worker combines dock, drone and core, and chest sets the
 * Qiankun base block as a store. Tests tick the game and read charge, health, job, saved counters
 * and chat messages.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Boot;

class DroneFleetTest {
    static Boot game;
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * Each floor() call adds 300, so every floor block lies 300 blocks east of the one before it.
     */
    static int x = 0;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
    }

    /** Drones follow their owner everywhere: each test starts without the last one's. */
    @AfterEach
    void clearDrones() {
        // The box spans heights -64 to 320 and ±30,000,000 horizontally, so it catches drones
        // wherever they followed the player.
        level.m_6443_(DroneEntity.class, new AABB(-30_000_000, -64, -30_000_000, 30_000_000, 320, 30_000_000), d -> true)
                .forEach(DroneEntity::m_146870_);
        // One tick lets the removals take effect before the next test starts.
        game.tick(1);
    }

    /** An assembled drone set out by the player on the given floor block, the player 3 blocks south. */
    static DroneEntity setOut(int kind, BlockPos floor) {
        // Stands the player centred on floor's x, one block up and 3.5 blocks south.
        player.m_6034_(floor.m_123341_() + 0.5, floor.m_123342_() + 1, floor.m_123343_() + 3.5);
        ItemStack stack = new ItemStack(BlackTechDrones.droneItem(kind));
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
        // Takes the first drone found within 2 blocks of the floor block.
        DroneEntity drone = level.m_6443_(DroneEntity.class, new AABB(floor).m_82400_(2), d -> true).get(0);
        // The 60 ticks run before the drone is handed back, so callers get it already assembled.
        game.tick(60);
        return drone;
    }

    static BlockPos floor() {
        x += 300;
        BlockPos at = new BlockPos(x, 64, 0);
        level.m_46597_(at, Blocks.f_152555_.m_49966_());
        return at;
    }

    static TranslatableContents said(int back) {
        // back 1 is the newest message and back 2 the one before it.
        return (TranslatableContents) player.messages().get(player.messages().size() - back).m_214077_();
    }

    static void fit(DroneEntity drone, ItemStack core) {
        player.m_21008_(InteractionHand.MAIN_HAND, core);
        core.m_41720_().m_6880_(core, player, drone, InteractionHand.MAIN_HAND);
    }

    @Test
    void dockBanksStocksChargesAndMends() {
        BlockPos dock = floor();
        level.m_46597_(dock, BlackTechFleet.DOCK.get().m_49966_());
        DroneDockBlockEntity station = (DroneDockBlockEntity) level.m_7702_(dock);
        IEnergyStorage power = station.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow();
        // The dock accepts 20,000 of a 40,000 offer in one call, and the loop below offers nine
        // more lots of 20,000.
        assertEquals(20_000, power.receiveEnergy(40_000, false));
        for (int i = 0; i < 9; i++) power.receiveEnergy(20_000, false);

        ItemStack ingots = new ItemStack(ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("minecraft", "iron_ingot")), 12);
        player.m_21008_(InteractionHand.MAIN_HAND, ingots);
        level.m_8055_(dock).m_60734_().m_6227_(level.m_8055_(dock), level, dock, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(dock), Direction.UP, dock, false));
        // Using the dock with 12 iron ingots stocks all of them, reports 12, and leaves slot 0 of
        // its item handler empty.
        assertEquals("message.teldavo_black_tech.drone_dock.stocked", said(1).m_237508_());
        assertEquals(12, said(1).m_237523_()[0]);
        assertTrue(station.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow().extractItem(0, 64, false).m_41619_());

        DroneEntity drone = setOut(DroneRules.SPARROW, dock);
        drone.setHome(dock);
        drone.setCharge(10_000);
        // The drone is docked with health 5 and charge 10,000 and then runs for 20 ticks.
        drone.m_21153_(5f);
        game.tick(20);
        // The 20 ticks mend 10 health and use one ingot of plating, taking it from 12 to 11.
        assertEquals(15f, drone.m_21223_());
        assertEquals(11, station.platingStack().m_41613_());
        // 10,000, minus 10 spent, plus 19 ticks of 200 from the dock, gives 13,790.
        assertEquals(10_000 - 10 + 19 * 200, drone.charge());
    }

    @Test
    void jobCoresGoInAndComeOut() {
        DroneEntity drone = setOut(DroneRules.SPARROW, floor());
        ItemStack harvest = new ItemStack(BlackTechFleet.HARVEST_CORE.get(), 2);
        // The harvest core gives job 1 and takes one core from the stack of 2.
        fit(drone, harvest);
        assertEquals(1, drone.job());
        assertEquals(1, harvest.m_41613_());
        // A second harvest core on a drone that already has one is refused.
        fit(drone, harvest);
        assertEquals("message.teldavo_black_tech.core.already", said(1).m_237508_());
        // A fire core replaces the harvest core as job 2, and the harvest core goes back into the
        // player's inventory.
        fit(drone, new ItemStack(BlackTechFleet.FIRE_CORE.get()));
        assertEquals(2, drone.job());
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == BlackTechFleet.HARVEST_CORE.get()));
        // Using a core while sneaking removes the fitted core, which leaves job 0.
        player.m_20260_(true);
        fit(drone, new ItemStack(BlackTechFleet.FIRE_CORE.get()));
        player.m_20260_(false);
        assertEquals("message.teldavo_black_tech.core.removed", said(1).m_237508_());
        assertEquals(0, drone.job());

        DroneEntity walker = setOut(DroneRules.QILIN, floor());
        // The Qilin walker refuses the harvest core and keeps job 0, but takes the gate core as
        // job 4.
        fit(walker, new ItemStack(BlackTechFleet.HARVEST_CORE.get()));
        assertEquals(0, walker.job());
        fit(walker, new ItemStack(BlackTechFleet.GATE_CORE.get()));
        assertEquals(4, walker.job());
    }

    @Test
    void firefighterPutsOutABurningOwner() {
        BlockPos home = floor();
        level.m_46597_(home, BlackTechFleet.DOCK.get().m_49966_());
        DroneEntity drone = setOut(DroneRules.SPARROW, home);
        drone.setHome(home);
        fit(drone, new ItemStack(BlackTechFleet.FIRE_CORE.get()));
        player.m_20254_(10);
        long charge = drone.charge();
        // Ticks until the owner stops burning, for at most 100 ticks.
        for (int i = 0; i < 100 && player.m_6060_(); i++) game.tick(1);
        assertFalse(player.m_6060_());
        // Putting out the fire must cost at least 200 charge.
        assertTrue(drone.charge() <= charge - 200);
    }

    @Test
    void gatekeeperWelcomesItsOwner() {
        DroneEntity walker = setOut(DroneRules.QILIN, floor());
        fit(walker, new ItemStack(BlackTechFleet.GATE_CORE.get()));
        // The guard point is the walker's own position, and the stranger stands 6 blocks east of
        // it.
        walker.setGuard(walker.m_20183_());
        ServerPlayer stranger = new ServerPlayer(game.server(), level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Stranger"));
        stranger.m_6034_(walker.m_20185_() + 6, walker.m_20186_(), walker.m_20189_());
        level.m_7967_(stranger);
        // After 20 ticks, the owner must have a welcome message and the stranger a halt message.
        game.tick(20);
        assertTrue(player.messages().stream().anyMatch(m -> m.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("message.teldavo_black_tech.gate.welcome")));
        assertTrue(stranger.messages().stream().anyMatch(m -> m.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("message.teldavo_black_tech.gate.halt")));
        // The stranger is removed so it does not stay in the shared level.
        stranger.m_146870_();
    }

    @Test
    void swarmArrayFormsAndBreaks() {
        BlockPos at = floor();
        java.util.List<DroneEntity> fleet = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Drones are set out 6 blocks apart along x, each on a floor block of its own.
            BlockPos ground = at.m_7918_(6 * i, 0, 0);
            level.m_46597_(ground, Blocks.f_152555_.m_49966_());
            fleet.add(setOut(DroneRules.SPARROW, ground));
        }
        ItemStack swarm = new ItemStack(BlackTechFleet.SWARM_ARRAY.get());
        player.m_21008_(InteractionHand.MAIN_HAND, swarm);
        swarm.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals("message.teldavo_black_tech.swarm.formed", said(1).m_237508_());
        // Argument 1 of the formed message must be 3, the number of drones, and argument 2 must be
        // 20.
        assertEquals(3, said(1).m_237523_()[1]);
        assertEquals(20, said(1).m_237523_()[2]);
        DroneEntity lead = fleet.stream().filter(d -> d.arraySlot() == 0).findFirst().orElseThrow();
        // Heavy damage to the lead in slot 0 must give lead_down; the two drones left then take
        // slots 0 and 1, and the first reads confused 100.
        lead.m_6469_(level.m_269111_().m_269341_(), 1000f);
        assertEquals("message.teldavo_black_tech.swarm.lead_down", said(1).m_237508_());
        fleet.remove(lead);
        assertEquals(java.util.Set.of(0, 1), java.util.Set.of(fleet.get(0).arraySlot(), fleet.get(1).arraySlot()));
        assertEquals(100, fleet.get(0).confused());
        // Three more uses break the array, and the message reports 2.
        for (int i = 0; i < 3; i++) swarm.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals("message.teldavo_black_tech.swarm.broken", said(1).m_237508_());
        assertEquals(2, said(1).m_237523_()[0]);
    }

    static void mark(ItemStack link, BlockPos store) {
        player.m_21008_(InteractionHand.MAIN_HAND, link);
        // The store is marked through onItemUseFirst on the chest's top face.
        link.m_41720_().onItemUseFirst(link, new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(store), Direction.UP, store, false)));
    }

    static int loads(DroneEntity drone) {
        // Reads the Loads counter from the drone's saved tag.
        return drone.m_20240_(new net.minecraft.nbt.CompoundTag()).m_128451_("Loads");
    }

    static BlockPos chest(BlockPos at) {
        // The store block is looked up by registry id, using BlackTechQiankun.BASE as the path.
        level.m_46597_(at, ForgeRegistries.BLOCKS.getValue(new net.minecraft.resources.ResourceLocation(
                "teldavo_black_tech", BlackTechQiankun.BASE)).m_49966_());
        return at;
    }

    @Test
    void courierCarriesLoadsToItsMark() {
        BlockPos home = floor();
        level.m_46597_(home, BlackTechFleet.DOCK.get().m_49966_());
        // The dock gets 20,000 energy before the drone is set out.
        level.m_7702_(home).getCapability(ForgeCapabilities.ENERGY, null).orElseThrow().receiveEnergy(20_000, false);
        // source sits next to the dock, far is 400 blocks east of it and target is 8 blocks south.
        BlockPos source = chest(home.m_122029_());
        BlockPos far = chest(home.m_7918_(400, 0, 0));
        BlockPos target = chest(home.m_7918_(0, 0, 8));
        game.tick(1);
        level.m_7702_(source).getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow()
                .insertItem(0, new ItemStack(net.minecraft.world.item.Items.f_42594_, 5), false);
        DroneEntity drone = setOut(DroneRules.SPARROW, home);
        drone.setHome(home);
        fit(drone, new ItemStack(BlackTechFleet.COURIER_CORE.get()));
        ItemStack link = new ItemStack(ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(
                "teldavo_black_tech", "signal_link")));
        mark(link, far);
        // Tying the drone to the far mark is refused with courier.far; a fresh link is then marked
        // on target, and that one is accepted as courier.tied.
        link.m_41720_().m_6880_(link, player, drone, InteractionHand.MAIN_HAND);
        assertEquals("message.teldavo_black_tech.courier.far", said(1).m_237508_());
        link = new ItemStack(link.m_41720_());
        mark(link, target);
        link.m_41720_().m_6880_(link, player, drone, InteractionHand.MAIN_HAND);
        assertEquals("message.teldavo_black_tech.courier.tied", said(1).m_237508_());
        // Ticks until one load has been carried, for at most 600 ticks; all 5 cobblestone must
        // then be in target's slot 0.
        for (int i = 0; i < 600 && loads(drone) == 0; i++) game.tick(1);
        assertEquals(1, loads(drone));
        assertEquals(5, level.m_7702_(target).getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow()
                .getStackInSlot(0).m_41613_());
    }

    static DroneEntity worker(BlockPos home, ItemStack core) {
        level.m_46597_(home, BlackTechFleet.DOCK.get().m_49966_());
        DroneEntity drone = setOut(DroneRules.SPARROW, home);
        drone.setHome(home);
        fit(drone, core);
        return drone;
    }

    @Test
    void harvesterPicksARipeCropAndReplants() {
        BlockPos home = floor();
        net.minecraft.world.level.block.CropBlock wheat = (net.minecraft.world.level.block.CropBlock) Blocks.f_50092_;
        BlockPos crop = home.m_7918_(2, 0, 0);
        // Ripe wheat at age 7 stands 2 blocks east of home.
        level.m_46597_(crop, wheat.m_52289_(7));
        DroneEntity drone = worker(home, new ItemStack(BlackTechFleet.HARVEST_CORE.get()));
        long charge = drone.charge();
        // Ticks until the crop is back at age 0, for at most 200 ticks; the drone must then carry
        // one stack and have spent at least 100 charge.
        for (int i = 0; i < 200 && level.m_8055_(crop) != wheat.m_52289_(0); i++) game.tick(1);
        assertEquals(wheat.m_52289_(0), level.m_8055_(crop));
        assertEquals(1, drone.loadStacks());
        assertTrue(drone.charge() <= charge - 100);
    }

    @Test
    void sowerPlantsASaplingFromItsStores() {
        BlockPos home = floor();
        // Grass all round, for the sapling to stand on.
        for (BlockPos at : BlockPos.m_121940_(home.m_7918_(-40, 0, -40), home.m_7918_(40, 0, 40))) {
            // Only positions where m_60795_ holds are replaced, so the floor block stays as it is.
            if (level.m_8055_(at).m_60795_()) level.m_46597_(at, Blocks.f_50440_.m_49966_());
        }
        BlockPos store = chest(home.m_122029_());
        game.tick(1);
        net.minecraft.world.item.Item sapling = Blocks.f_50746_.m_5456_();
        level.m_7702_(store).getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow()
                .insertItem(0, new ItemStack(sapling, 3), false);
        DroneEntity drone = worker(home, new ItemStack(BlackTechFleet.SOW_CORE.get()));
        // Ticks until the saved Planted counter is nonzero, for at most 1200 ticks; it must then
        // be exactly 1, and all 3 saplings must be gone from the store.
        for (int i = 0; i < 1200 && drone.m_20240_(new net.minecraft.nbt.CompoundTag()).m_128451_("Planted") == 0; i++) game.tick(1);
        assertEquals(1, drone.m_20240_(new net.minecraft.nbt.CompoundTag()).m_128451_("Planted"));
        assertTrue(level.m_7702_(store).getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow()
                .getStackInSlot(0).m_41619_());
    }

    @Test
    void repairerRebuildsWhatTheProjectorMisses() {
        BlockPos home = floor();
        BlockPos holo = home.m_7918_(0, 0, 5);
        level.m_46597_(holo, BlackTechHolo.PROJECTORS.get(0).get().m_49966_());
        // Twelve casings form a 6 by 2 grid two blocks below holo, with x offsets -4 to 1 and z
        // offsets -2 to -1; for example, i = 7 gives (-3, -2, -1).
        for (int i = 0; i < 12; i++) level.m_46597_(holo.m_7918_(-4 + i % 6, -2, -2 + i / 6), BlackTechDecor.MACHINE_CASING.get().m_49966_());
        player.m_6034_(holo.m_123341_() + 0.5, holo.m_123342_(), holo.m_123343_() + 8.5);
        // The projector is used with the player 8 blocks south of it, and then gets two lots of
        // 400 energy.
        level.m_8055_(holo).m_60734_().m_6227_(level.m_8055_(holo), level, holo, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(holo), Direction.UP, holo, false));
        IEnergyStorage power = level.m_7702_(holo).getCapability(ForgeCapabilities.ENERGY, null).orElseThrow();
        power.receiveEnergy(400, false);
        power.receiveEnergy(400, false);
        // Casing i = 0 at offset (-4, -2, -2) is taken out to leave a hole.
        BlockPos hole = holo.m_7918_(-4, -2, -2);
        level.m_46597_(hole, Blocks.f_50016_.m_49966_());
        BlockPos store = chest(home.m_122029_());
        game.tick(20);
        // The store gets one casing only after 20 ticks have passed with the hole in place.
        level.m_7702_(store).getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow()
                .insertItem(0, new ItemStack(BlackTechDecor.MACHINE_CASING.get()), false);
        DroneEntity drone = worker(home, new ItemStack(BlackTechFleet.REPAIR_CORE.get()));
        // Ticks while the hole is empty, for at most 600 ticks; the drone must fill it with the
        // stored casing and end up carrying no stacks.
        for (int i = 0; i < 600 && level.m_8055_(hole).m_60795_(); i++) game.tick(1);
        assertEquals(BlackTechDecor.MACHINE_CASING.get(), level.m_8055_(hole).m_60734_());
        assertEquals(0, drone.loadStacks());
    }
}
