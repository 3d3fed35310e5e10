/*
 * Tests each sensor block and handheld sensor, each test booting its own world through Game.fresh
 * and placing its blocks around AT at (0, 64, 0). Creatures are villagers built under a chosen
 * name and mob category, so counting follows the category, not the look. Results are read in two
 * ways: as chat lines split by PlayerHands.keyAndArgs into a translation key followed by its
 * arguments, or through sensorReading(name), which gives a value and a status. Several tests
 * depend on tick counts, such as survey time, signal hold time, dart flight and the geophone's
 * listening window, so the numbers passed to game.tick matter.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Boot;

class SensorsTest {
    private static final BlockPos AT = new BlockPos(0, 64, 0);

    /** A plain creature of the given category, standing at the block's centre bottom. */
    private static Villager creature(ServerLevel level, String name, MobCategory category, double x, double y, double z) {
        // Every call builds a new entity type around the villager constructor, so "zombie", "cow"
        // or "squid" differ only in name and category.
        EntityType<Villager> type = new EntityType<>(Villager::new, category, 0.9f, 1.95f, false, true, 10, 3, name);
        Villager one = type.m_20615_(level);
        one.m_7678_(x, y, z, 0, 0);
        level.m_7967_(one);
        return one;
    }

    private static List<String> said(ServerPlayer player, int from) {
        List<String> out = new ArrayList<>();
        // Keeps only the translation key of each message from index from onward.
        for (Component line : player.messages().subList(from, player.messages().size())) out.add(PlayerHands.keyAndArgs(line).get(0));
        return out;
    }

    private static <T> T place(ServerLevel level, BlockPos pos, Block block) {
        level.m_46597_(pos, block.m_49966_());
        @SuppressWarnings("unchecked")
        T entity = (T) level.m_7702_(pos);
        return entity;
    }

    @Test
    void qiMeterReadsTheOreAround() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        Block ore = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_cultivation", "high_spirit_stone_ore"));
        // Fills a 3 by 3 by 3 cube of 27 ore blocks, from (3, 60, 0) to (5, 62, 2), beside and
        // just below the player.
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++)
            level.m_46597_(new BlockPos(3 + x, 60 + y, z), ore.m_49966_());
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        int before = player.messages().size();
        PlayerHands.useItem(player, new ItemStack(BlackTechSensors.QI_METER.get()));
        // The reading line's three arguments are checked exactly as formatted text, "43,200" with
        // its thousands separator included.
        assertEquals(List.of("message.teldavo_black_tech.qi_meter.reading", "43,200", "10", "100"),
                PlayerHands.keyAndArgs(player.messages().get(before)));
        List<String> density = PlayerHands.keyAndArgs(player.messages().get(before + 1));
        assertEquals("10", density.get(2));
        // The second line holds the density at argument index 2, "10", and a word for it at index
        // 3, "Thin".
        assertEquals("Thin", density.get(3));
    }

    @Test
    void qiGaugeReportsOnlyAfterItsSurvey() {
        Boot game = Game.fresh();
        QiDensityGaugeBlockEntity gauge = place(game.level(), AT, BlackTechSensors.QI_GAUGE.get());
        PlayerHands.useBlock(game.player(), AT, false);
        assertEquals("message.teldavo_black_tech.qi_gauge.none", PlayerHands.keyAndArgs(PlayerHands.last(game.player())).get(0));
        // Right after placing, the gauge has no survey yet: a use answers "none" and the qi_ground
        // reading has status 5. After 200 ticks its status is 0.
        assertEquals(5, gauge.sensorReading("qi_ground").status());
        game.tick(200);
        assertEquals(0, gauge.sensorReading("qi_ground").status());
    }

    @Test
    void headCountPowersAboveItsFigure() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        HeadCountSensorBlockEntity sensor = place(level, AT, BlackTechSensors.HEAD_COUNT.get());
        PlayerHands.useBlock(game.player(), AT, false);
        // Ten monster-category creatures are set in a row along z, 2 blocks east of the sensor,
        // 0.5 blocks apart.
        for (int i = 0; i < 10; i++) creature(level, "zombie", MobCategory.MONSTER, 2.5, 64, 0.5 + i * 0.5);
        game.tick(20);
        // Ten monsters do not power the sensor. The eleventh monster does, and the cow added with
        // it is not counted, so the monsters reading is 11.
        assertFalse(level.m_8055_(AT).m_61143_(HeadCountSensorBlock.POWERED));
        creature(level, "zombie", MobCategory.MONSTER, -2.5, 64, 0.5);
        creature(level, "cow", MobCategory.CREATURE, -3.5, 64, 0.5);
        game.tick(20);
        assertTrue(level.m_8055_(AT).m_61143_(HeadCountSensorBlock.POWERED));
        assertEquals(11, sensor.sensorReading("monsters").value());
    }

    @Test
    void laserTripwireCountsTripsAndHolds() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        // Sets the tripwire facing east and a block 4 blocks east, and ticks once before anything
        // crosses.
        level.m_46597_(AT, BlackTechSensors.TRIPWIRE.get().m_49966_().m_61124_(LaserTripwireBlock.FACING, Direction.EAST));
        level.m_46597_(AT.m_7918_(4, 0, 0), Blocks.f_152555_.m_49966_());
        LaserTripwireBlockEntity wire = (LaserTripwireBlockEntity) level.m_7702_(AT);
        game.tick(1);
        // A creature placed between the wire and that block trips it within one tick: the wire is
        // powered and counts 1 trip.
        Villager zombie = creature(level, "zombie", MobCategory.MONSTER, 2.5, 64, 0.5);
        game.tick(1);
        assertTrue(level.m_8055_(AT).m_61143_(LaserTripwireBlock.POWERED));
        assertEquals(1, wire.sensorReading("trips").value());
        zombie.m_146870_();
        // After the creature is removed, the power lasts 19 more ticks and is gone on the 20th, so
        // a trip holds the signal for 20 ticks beyond the crossing.
        game.tick(19);
        assertTrue(level.m_8055_(AT).m_61143_(LaserTripwireBlock.POWERED));
        game.tick(1);
        assertFalse(level.m_8055_(AT).m_61143_(LaserTripwireBlock.POWERED));
        PlayerHands.useBlock(game.player(), AT, false);
        assertEquals(List.of("message.teldavo_black_tech.tripwire.hidden", "3", "1"), PlayerHands.keyAndArgs(PlayerHands.last(game.player())));
        // Using the block with the flag set to true clears the trip count to 0, while false only
        // reports the count.
        PlayerHands.useBlock(game.player(), AT, true);
        assertEquals(0, wire.sensorReading("trips").value());
    }

    @Test
    void trackerDartMarksTheBeastItStrikes() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        Villager cow = creature(level, "cow", MobCategory.CREATURE, 0.5, 64, 3.5);
        PlayerHands.useItem(player, new ItemStack(BlackTechSensors.TRACKER_DART.get(), 2));
        // Using a stack of two darts fires one, and 1 stays in the hand.
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        // Five ticks let the dart cross the 3 blocks to the cow. The strike marks the cow with a
        // persistent flag and adds one entry to TrackedBeasts.
        game.tick(5);
        assertEquals("message.teldavo_black_tech.tracker_dart.struck", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
        assertTrue(cow.getPersistentData().m_128471_("teldavo_black_tech_tracked"));
        assertEquals(1, TrackedBeasts.of(level).size());
        cow.m_6667_(cow.m_269291_().m_269341_());
        // When the cow dies, its entry stays in TrackedBeasts and is marked fallen.
        assertTrue(TrackedBeasts.of(level).get(0).fallen());
    }

    @Test
    void trackerDartThatMissesDropsBack() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        // A ten-block column 4 blocks from the player stands between the dart and open ground.
        for (int y = 60; y < 70; y++) level.m_46597_(new BlockPos(0, y, 4), Blocks.f_152555_.m_49966_());
        PlayerHands.useItem(player, new ItemStack(BlackTechSensors.TRACKER_DART.get()));
        game.tick(5);
        List<ItemEntity> dropped = level.m_6443_(ItemEntity.class, new AABB(AT).m_82400_(8), e -> true);
        // A dart that misses leaves exactly one item within 8 blocks, a tracker dart, and no dart
        // entity stays alive.
        assertEquals(1, dropped.size());
        assertEquals(BlackTechSensors.TRACKER_DART.get(), dropped.get(0).m_32055_().m_41720_());
        assertTrue(level.m_6443_(TrackerDart.class, new AABB(AT).m_82400_(8), e -> true).isEmpty());
    }

    @Test
    void trackerReceiverFollowsEachBeastInTurn() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        Villager a = creature(level, "cow", MobCategory.CREATURE, 30.5, 64, 0.5);
        Villager b = creature(level, "cow", MobCategory.CREATURE, 0.5, 64, 10.5);
        // Two cows are tracked: one about 30 blocks east of the receiver and one about 10 blocks
        // south.
        TrackedBeasts.track(level, a, player);
        TrackedBeasts.track(level, b, player);
        TrackerReceiverBlockEntity receiver = place(level, AT, BlackTechSensors.RECEIVER.get());
        PlayerHands.useBlock(player, AT, false);
        // Each use moves to the next tracked beast and wraps around: the distances read 30, then
        // 10, then 30 again.
        assertEquals(30, receiver.sensorReading("track_distance").value());
        PlayerHands.useBlock(player, AT, false);
        assertEquals(10, receiver.sensorReading("track_distance").value());
        PlayerHands.useBlock(player, AT, false);
        assertEquals(30, receiver.sensorReading("track_distance").value());
    }

    @Test
    void geophoneHearsDiggingForTenSecondsAndFootstepsBelow() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        GeophoneBlockEntity geophone = place(level, AT, BlackTechSensors.GEOPHONE.get());
        BlockPos dug = AT.m_7918_(3, -5, 0);
        BlockState stone = Blocks.f_152555_.m_49966_();
        level.m_46597_(dug, stone);
        // The break event is posted directly on the event bus; the block is not actually broken.
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, dug, stone, game.player()));
        game.tick(20);
        assertTrue(level.m_8055_(AT).m_61143_(GeophoneBlock.POWERED));
        assertEquals(1, geophone.sensorReading("sounds").value());
        // The dig point is 3 east and 5 down, √34 ≈ 5.83 blocks away, and it reads as distance 6
        // at bearing 90.
        assertEquals(6, geophone.sensorReading("sound_distance").value());
        assertEquals(90, geophone.sensorReading("sound_bearing").value());
        // Two hundred more ticks, 220 after the dig, bring the output back to unpowered.
        game.tick(200);
        assertFalse(level.m_8055_(AT).m_61143_(GeophoneBlock.POWERED));

        // A mob walking below is heard as footsteps.
        creature(level, "pig", MobCategory.CREATURE, -15.5, 59, 0.5).m_21566_().m_6849_(15.5, 59, 0.5, 1.0);
        game.tick(20);
        assertTrue(level.m_8055_(AT).m_61143_(GeophoneBlock.POWERED));
        assertEquals(1, geophone.sensorReading("sounds").value());
    }

    @Test
    void depthSounderFindsWaterDepthFloorAndSwimmers() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        // Puts water at offsets 3 to 7 below AT, leaving air just under the sounder, with a floor
        // block at offset 8.
        for (int y = 1; y <= 5; y++) level.m_46597_(AT.m_6625_(2 + y), Blocks.f_49990_.m_49966_());
        level.m_46597_(AT.m_6625_(8), Blocks.f_152555_.m_49966_());
        // Three water creatures stand at y 57.2, 58.2 and 59.2, inside the water column.
        for (int i = 0; i < 3; i++) creature(level, "squid", MobCategory.WATER_CREATURE, 0.5, 57.2 + i, 0.5);
        DepthSounderBlockEntity sounder = place(level, AT, BlackTechSensors.SOUNDER.get());
        game.tick(1);
        assertEquals(5, sounder.sensorReading("water_depth").value());
        assertEquals(3, sounder.sensorReading("swimmers").value());
        int before = game.player().messages().size();
        PlayerHands.useBlock(game.player(), AT, false);
        // The use message gives the depth and the floor block's name.
        assertEquals(List.of("message.teldavo_black_tech.depth_sounder.reading", "5", Blocks.f_152555_.m_49954_().getString()),
                PlayerHands.keyAndArgs(game.player().messages().get(before)));

        DepthSounderBlockEntity dry = place(level, AT.m_7918_(30, 0, 0), BlackTechSensors.SOUNDER.get());
        game.tick(1);
        // A sounder 30 blocks away, with no water under it, reports status 5 for water depth.
        assertEquals(5, dry.sensorReading("water_depth").status());
    }

    @Test
    void depthSounderOverAColumnPastItsReachSaysOutOfReach() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        // The water column is 105 blocks deep, deeper than the sounder's 100-block reach.
        for (int y = 1; y <= 105; y++) level.m_46597_(AT.m_6625_(y), Blocks.f_49990_.m_49966_());
        place(level, AT, BlackTechSensors.SOUNDER.get());
        game.tick(1);
        int before = game.player().messages().size();
        PlayerHands.useBlock(game.player(), AT, false);
        // When the water goes deeper than the reach, the depth shows as 100 and the floor text
        // says it is out of reach.
        assertEquals(List.of("message.teldavo_black_tech.depth_sounder.reading", "100", "out of reach, over 100 blocks down"),
                PlayerHands.keyAndArgs(game.player().messages().get(before)));
    }

    @Test
    void groundRadarFindsAChestBelow() {
        Boot game = Game.fresh();
        ServerPlayer player = game.player();
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        // The chest is 4 blocks below and 2 blocks north of the player.
        game.level().m_46597_(new BlockPos(0, 60, -2), Blocks.f_50087_.m_49966_());
        int before = player.messages().size();
        PlayerHands.useItem(player, new ItemStack(BlackTechSensors.GROUND_RADAR.get()));
        List<String> lines = said(player, before);
        assertEquals(List.of("message.teldavo_black_tech.ground_radar.stores", "1", "4", "north"),
                PlayerHands.keyAndArgs(player.messages().get(before + 1)));
        assertEquals("message.teldavo_black_tech.ground_radar.spawners.none", lines.get(2));
        assertEquals("message.teldavo_black_tech.ground_radar.hollow", PlayerHands.keyAndArgs(player.messages().get(before + 3)).get(0));
        // The fourth line is the "hollow" line, and its argument at index 2 is "40".
        assertEquals("40", PlayerHands.keyAndArgs(player.messages().get(before + 3)).get(2));
    }

    @Test
    void gasAnalyzerReadsEarthAirInTheOpen() {
        Boot game = Game.fresh();
        ServerPlayer player = game.player();
        int before = player.messages().size();
        PlayerHands.useItem(player, new ItemStack(BlackTechSensors.GAS_ANALYZER.get()));
        // In the open, with no entry set for this world, the reading is "101.3 kPa".
        assertEquals(List.of("message.teldavo_black_tech.gas_analyzer.open", "101.3 kPa"), PlayerHands.keyAndArgs(player.messages().get(before)));
    }

    @Test
    void gasAnalyzerTakesAWorldsAirFromIMC() throws Exception {
        Boot game = Game.fresh();
        ServerPlayer player = game.player();
        // Reaches the private static TOLD map by reflection and copies it, so the table can be put
        // back in the finally block and later tests see the original.
        var told = GasAnalyzerItem.class.getDeclaredField("TOLD");
        told.setAccessible(true);
        @SuppressWarnings("unchecked")
        java.util.Map<Object, Object> table = (java.util.Map<Object, Object>) told.get(null);
        java.util.Map<Object, Object> kept = new java.util.HashMap<>(table);
        net.minecraftforge.fml.InterModComms.sendTo("other", "teldavo_black_tech", "world_air", () -> "minecraft:overworld 500 oxygen 1");
        // The IMC message is processed by calling the handler directly with a new process event,
        // not through the normal mod lifecycle.
        GasAnalyzerItem.Told.onWord(new net.minecraftforge.fml.event.lifecycle.InterModProcessEvent("teldavo_black_tech"));
        try {
            int before = player.messages().size();
            PlayerHands.useItem(player, new ItemStack(BlackTechSensors.GAS_ANALYZER.get()));
            List<String> lines = new ArrayList<>();
            for (int i = before; i < player.messages().size(); i++) lines.add(PlayerHands.keyAndArgs(player.messages().get(i)).toString());
            assertEquals(List.of("message.teldavo_black_tech.gas_analyzer.open", "500 Pa"), PlayerHands.keyAndArgs(player.messages().get(before)));
            // The lines::toString supplier prints every line of output if the "too_thin" line is
            // missing.
            assertTrue(lines.contains("[message.teldavo_black_tech.gas_analyzer.too_thin]"), lines::toString);
        } finally {
            table.clear();
            table.putAll(kept);
        }
    }

    @Test
    void sunSensorFollowsTheDay() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        // At time 5999 the sensor reads a vertical angle of 90, sunlight 15 and daytime 1. At
        // 17999 it reads -90 and daytime 0.
        level.m_8615_(5999);
        SunSensorBlockEntity sensor = place(level, AT, BlackTechSensors.SUN_SENSOR.get());
        game.tick(1);
        assertEquals(90, sensor.sensorReading("sun_vertical").value());
        assertEquals(15, sensor.sensorReading("sunlight").value());
        assertEquals(1, sensor.sensorReading("daytime").value());
        level.m_8615_(17999);
        game.tick(20);
        assertEquals(-90, sensor.sensorReading("sun_vertical").value());
        assertEquals(0, sensor.sensorReading("daytime").value());
    }

    @Test
    void logicComputerRunsABurnedProgram() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        ServerPlayer player = game.player();
        LogicComputerBlockEntity computer = place(level, AT, BlackTechSensors.LOGIC_COMPUTER.get());
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackTechSensors.LOGIC_CHIP.get()));
        // The chip is put in by using the computer with the chip in hand, before any program can
        // be burned.
        PlayerHands.useBlock(player, AT, false);
        ItemStack book = new ItemStack(Items.f_42614_);
        ListTag pages = new ListTag();
        // The program sits on one book page as three newline-separated lines, and the burned
        // message reports "3".
        pages.add(StringTag.m_129297_("move r0 7\ns db redstone r0\nstop"));
        book.m_41784_().m_128365_("pages", pages);
        player.m_21008_(InteractionHand.MAIN_HAND, book);
        PlayerHands.useBlock(player, AT, false);
        assertEquals(List.of("message.teldavo_black_tech.logic_computer.burned", "3"), PlayerHands.keyAndArgs(PlayerHands.last(player)));
        game.tick(2);
        // Two ticks after burning, the computer outputs redstone 7, the value written in the
        // program.
        assertEquals(7, computer.redstone());

        ListTag wrong = new ListTag();
        wrong.add(StringTag.m_129297_("add r0 r1"));
        book.m_41784_().m_128365_("pages", wrong);
        PlayerHands.useBlock(player, AT, false);
        assertEquals("message.teldavo_black_tech.logic_computer.burned_wrong", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(0));
        // The one-line program "add r0 r1" is refused with "burned_wrong", and the argument at
        // index 2 is "1".
        assertEquals("1", PlayerHands.keyAndArgs(PlayerHands.last(player)).get(2));
    }

    @Test
    void solarPanelOpensByDayAndGathers() {
        Boot game = Game.fresh();
        ServerLevel level = game.level();
        level.m_8615_(5999);
        SolarPanelBlockEntity panel = place(level, AT, BlackTechSensors.SOLAR_PANEL.get());
        // The time is set back to 5999 before each of the 61 ticks so that the day does not move
        // on during the test.
        for (int i = 0; i < 61; i++) {
            level.m_8615_(5999);
            game.tick(1);
        }
        assertEquals(100, panel.gatheringTenths());
        panel.logicWrite("vertical", 120);
        panel.logicWrite("horizontal", -90);
        // Writes are stored in changed form: a vertical of 120 is kept as 90, and a horizontal of
        // -90 is kept as 270.
        assertEquals(90.0, panel.m_187482_().m_128459_("SetVertical"));
        assertEquals(270.0, panel.m_187482_().m_128459_("SetHorizontal"));
    }
}
