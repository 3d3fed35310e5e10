/*
 * Exercises screen blocks in one shared level that is booted once before all tests. Helpers place
 * a north-facing screen, push energy into it through its back side, charge a crusher to an exact
 * amount, link a screen to a block by dimension, position and registry name, and set a screen's
 * figure by writing a line of text as the player. Each test builds at its own x coordinates (100
 * to 244), because blocks from earlier tests stay in the shared level. The tests check readings,
 * setting buttons, LED redstone output, walls of joined screens, the reserve drain, the signal
 * link tool, the inventory terminal fee and wrench turning.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Boot;

class ScreensTest {
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    /**
     * Places the screen of this kind and grade facing north and returns the block entity found at
     * pos; the cast fails the test if no screen entity is there.
     */
    static ScreenBlockEntity screen(String kind, int grade, BlockPos pos) {
        level.m_46597_(pos, BlackTechScreens.block(kind, grade).m_49966_().m_61124_(ScreenBlock.FACING, Direction.NORTH));
        return (ScreenBlockEntity) level.m_7702_(pos);
    }

    static void feed(ScreenBlockEntity screen, int fe) {
        // Energy goes in through the capability on the screen's back side, and false means it is
        // really stored, not simulated; orElseThrow fails the test at once if that side offers no
        // energy.
        screen.getCapability(ForgeCapabilities.ENERGY, screen.back()).orElseThrow().receiveEnergy(fe, false);
    }

    /** A crusher holding {@code fe} of its 20,000 FE buffer: an energy store to read. */
    static BlockPos charged(BlockPos pos, int fe) {
        level.m_46597_(pos, BlackTechLines.SINGLE_BLOCKS.get("crusher").get(0).get().m_49966_());
        IEnergyStorage energy = level.m_7702_(pos).getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow();
        // Each pass asks only for the shortfall, so a fully accepted call lands exactly on fe and
        // never overshoots; ticking between passes lets the crusher run. The 5000-pass cap keeps a
        // store that stops accepting from looping forever and leaves the failure to the assert
        // below.
        for (int i = 0; i < 5000 && energy.getEnergyStored() < fe; i++) {
            energy.receiveEnergy(fe - energy.getEnergyStored(), false);
            game.tick(1);
        }
        assertEquals(fe, energy.getEnergyStored());
        return pos;
    }

    static void link(ScreenBlockEntity screen, BlockPos source) {
        // A link is identified by three strings: the dimension key, the position and the block's
        // registry id, read from whatever block currently stands at source.
        screen.link(level.m_46472_().m_135782_().toString(), source,
                ForgeRegistries.BLOCKS.getKey(level.m_8055_(source).m_60734_()).toString());
    }

    static void backLine(ScreenBlockEntity screen, String line) {
        // Stands the player centred on the screen's x and 2.5 blocks toward negative z, the north
        // side that these screens face, before the text is submitted as the player.
        game.player().m_6021_(screen.m_58899_().m_123341_() + 0.5, screen.m_58899_().m_123342_(), screen.m_58899_().m_123343_() - 2.5);
        screen.m_155713_(game.player().m_20148_());
        // The same string is passed as both the raw and the filtered text, so the screen gets the
        // figure whichever of the two it reads.
        screen.m_277134_(game.player(), false, List.of(new FilteredText(line, line)));
    }

    @Test
    void numberScreenReadsALinkedStore() {
        BlockPos crusher = charged(new BlockPos(100, 64, 0), 10000);
        ScreenBlockEntity fed = screen(ScreenRules.NUMBER, 0, new BlockPos(100, 64, 10));
        ScreenBlockEntity unfed = screen(ScreenRules.NUMBER, 0, new BlockPos(104, 64, 10));
        feed(fed, 100);
        link(fed, crusher);
        link(unfed, crusher);
        // Button 0 is pressed until the reading becomes "energy". The cap of 10 presses ends the
        // loop if "energy" never comes up, and the later asserts then fail.
        for (int i = 0; i < 10 && !fed.reading().equals("energy"); i++) fed.press(0);
        game.tick(20);
        // Twenty ticks give the screens time to read the linked crusher before they are checked.
        assertEquals(0, fed.status());
        assertEquals(10000, fed.value());
        assertEquals(20000, fed.capacity());
        // 10000 stored of a 20000 capacity gives 50 percent.
        assertEquals(50, ScreenRules.percent(fed.value(), fed.capacity()));
        // The unfed screen has the same link but no energy, and it reports status 6 instead of 0.
        assertEquals(6, unfed.status());
    }

    @Test
    void settingsButtonsAndBackLine() {
        ScreenBlockEntity bar = screen(ScreenRules.BAR, 0, new BlockPos(120, 64, 10));
        feed(bar, 500);
        game.tick(1);
        // A fed BAR screen starts with a low mark of 20. Button 4 raises it by 10, to 30.
        assertEquals(20, bar.lowMark());
        bar.press(4);
        assertEquals(30, bar.lowMark());
        backLine(bar, "50");
        assertEquals(50, bar.figure());
        // Button 8 switches the screen off, and an off screen reports status 8.
        bar.press(8);
        assertFalse(bar.on());
        assertEquals(8, bar.status());
    }

    @Test
    void ledScreenGivesRedstoneWhileGreen() {
        BlockPos crusher = charged(new BlockPos(140, 64, 0), 10000);
        BlockPos at = new BlockPos(140, 64, 10);
        ScreenBlockEntity led = screen(ScreenRules.LED, 0, at);
        feed(led, 500);
        link(led, crusher);
        for (int i = 0; i < 10 && !led.reading().equals("energy"); i++) led.press(0);
        led.press(1);
        // With the figure at 100 and the crusher holding 10000, the LED outputs full redstone
        // strength 15 toward the south.
        backLine(led, "100");
        game.tick(20);
        BlockState state = level.m_8055_(at);
        assertEquals(15, state.m_60734_().m_6378_(state, level, at, Direction.SOUTH));
        // A figure of 60000 is above the crusher's whole 20000 capacity. The output drops to 0
        // with no tick in between, so writing a figure takes effect at once.
        backLine(led, "60000");
        assertEquals(0, state.m_60734_().m_6378_(state, level, at, Direction.SOUTH));
        led.unlink();
        assertEquals(0, state.m_60734_().m_6378_(state, level, at, Direction.SOUTH));
        // After unlinking, the output stays 0 and the LED's colour index maps to the word "blue".
        assertEquals("blue", ScreenRules.LED_WORDS.get(led.led()));
    }

    @Test
    void alikeScreensJoinIntoAWall() {
        BlockPos corner = new BlockPos(160, 64, 10);
        // Builds a 2 by 2 square of identical grade-0 BAR screens, all facing north in one
        // vertical plane.
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) screen(ScreenRules.BAR, 0, corner.m_7918_(x, y, 0));
        game.tick(20);
        // Whichever block is asked, lead() gives the block entity that reports for the whole wall.
        ScreenBlockEntity lead = ((ScreenBlockEntity) level.m_7702_(corner)).lead();
        assertEquals(2, lead.joinWidth());
        assertEquals(2, lead.joinHeight());
        assertEquals(4, lead.blocks());
        // The wall's totals, 4000 capacity and 40 draw, work out to 1000 and 10 for each of its 4
        // blocks.
        assertEquals(4000, lead.powerCapacity());
        assertEquals(40, lead.secondDraw());
    }

    @Test
    void immortalScreenSpendsItsReserve() {
        // count() - 1 is the last grade index. At this grade a screen starts holding 400000
        // without being fed.
        ScreenBlockEntity screen = screen(ScreenRules.NUMBER, MachineGrades.count() - 1, new BlockPos(180, 64, 10));
        assertEquals(400000, screen.heldPower());
        // One tick is run before sampling so that the first tick does not count; after that, 20
        // ticks take exactly 10 from the reserve.
        game.tick(1);
        long after = screen.heldPower();
        game.tick(20);
        assertEquals(after - 10, screen.heldPower());
    }

    static void signalLink(ItemStack tool, BlockPos at) {
        // The tool is put in the main hand before use, and the click lands at the centre of the
        // target block on its top face.
        game.player().m_21008_(InteractionHand.MAIN_HAND, tool);
        tool.m_41720_().onItemUseFirst(tool, new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false)));
    }

    @Test
    void signalLinkMarksThenLinksWithinReach() {
        BlockPos crusher = charged(new BlockPos(200, 64, 0), 100);
        ItemStack tool = new ItemStack(BlackTechScreens.SIGNAL_LINK.get());
        signalLink(tool, crusher);
        // The first click, on a block that is not a screen, stores the crusher's packed position
        // in the tool's tag under TAG_PLACE.
        assertEquals(crusher.m_121878_(), tool.m_41783_().m_128454_(SignalLinkItem.TAG_PLACE));

        // This screen is 25 blocks from the crusher along z only. The near screen below is 10
        // blocks away, so the reach lies somewhere between 10 and 25.
        ScreenBlockEntity far = screen(ScreenRules.BAR, 0, new BlockPos(200, 64, 25));
        signalLink(tool, far.m_58899_());
        List<?> messages = game.player().messages();
        // Takes the translation key of the newest chat message and checks that it is the "far"
        // refusal.
        assertTrue(PlayerHands.keyAndArgs((net.minecraft.network.chat.Component) messages.get(messages.size() - 1)).get(0).contains("signal_link.far"));
        assertFalse(far.linked());

        ScreenBlockEntity near = screen(ScreenRules.BAR, 0, new BlockPos(200, 64, 10));
        signalLink(tool, near.m_58899_());
        assertTrue(near.linked());
        assertEquals(crusher, near.linkPos());
    }

    @Test
    void inventoryTerminalTakesForAFee() {
        BlockPos store = new BlockPos(220, 64, 0);
        level.m_46597_(store, BlackTechLines.SINGLE_BLOCKS.get("crusher").get(0).get().m_49966_());
        Item ore = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "iron_ore"));
        LineMachineBlockEntity holder = (LineMachineBlockEntity) level.m_7702_(store);
        // Fills the crusher's input slot 0 with 64 iron ore for the terminal to take.
        holder.input().setStackInSlot(0, new ItemStack(ore, 64));
        BlockPos at = new BlockPos(220, 64, 5);
        ScreenBlockEntity screen = screen(ScreenRules.INVENTORY, 0, at);
        feed(screen, 500);
        link(screen, store);
        game.tick(20);
        // Puts the player 2 blocks north of the screen's centre, on its face side, before using
        // the block's north face to open its menu.
        game.player().m_6021_(220.5, 64, 3.5);
        BlockState state = level.m_8055_(at);
        state.m_60734_().m_6227_(state, level, at, game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), Direction.NORTH, at, false));
        // The menu opened by the use is expected to be the screen's store menu; the cast fails the
        // test otherwise.
        ScreenStoreMenu menu = (ScreenStoreMenu) game.player().f_36096_;
        long before = screen.heldPower();
        int there = holder.input().getStackInSlot(0).m_41613_();
        menu.click(game.player(), 0, new ItemStack(ore), 0, true);
        int got = 0;
        // Ore is counted across all main inventory slots, because the taken items may land in more
        // than one stack.
        for (ItemStack stack : game.player().m_150109_().f_35974_) if (stack.m_41720_() == ore) got += stack.m_41613_();
        assertEquals(there, got);
        assertTrue(holder.input().getStackInSlot(0).m_41619_());
        // Taking the whole stack empties the slot and costs the screen exactly 10 of its held
        // power.
        assertEquals(before - 10, screen.heldPower());
    }

    static void wrench(BlockPos at, Direction face) {
        ItemStack wrench = new ItemStack(BlackTechWires.ENGINEERS_WRENCH.get());
        game.player().m_21008_(InteractionHand.MAIN_HAND, wrench);
        wrench.m_41720_().onItemUseFirst(wrench, new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at), face, at, false)));
    }

    @Test
    void wrenchTurnsScreens() {
        BlockPos cube = new BlockPos(240, 64, 0);
        // A full-cube screen turns so that it faces whichever side the wrench clicks; here the
        // east side.
        level.m_46597_(cube, BlackTechScreens.full(ScreenRules.BAR, 0).m_49966_().m_61124_(ScreenBlock.FACING, Direction.NORTH));
        wrench(cube, Direction.EAST);
        assertEquals(Direction.EAST, level.m_8055_(cube).m_61143_(ScreenBlock.FACING));

        BlockPos floor = new BlockPos(244, 64, 0);
        level.m_46597_(floor, BlackTechScreens.block(ScreenRules.BAR, 0).m_49966_().m_61124_(ScreenBlock.FACING, Direction.UP));
        ScreenBlockEntity panel = (ScreenBlockEntity) level.m_7702_(floor);
        // For a panel lying face up, a wrench click on its top changes its turn to the direction
        // computed from the old turn, while its facing is left as it is.
        Direction turned = panel.turn();
        wrench(floor, Direction.UP);
        assertEquals(turned.m_122427_(), panel.turn());
    }
}
