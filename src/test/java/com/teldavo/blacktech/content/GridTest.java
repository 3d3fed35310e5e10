/*
 * Tests the overseer core, the networks it keeps, the signal link and the network screen. Before
 * each test, @BeforeEach reboots the game, places the core at CORE, moves the player and ticks 20
 * times. Helpers click blocks as the player, apply a linker to a block, read the translation key
 * of the last message, press menu buttons through game.minecraft(), and count the core's table
 * rows.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.energy.IEnergyStorage;
import standin.Boot;

class GridTest {
    private static final BlockPos CORE = new BlockPos(0, 64, 0);
    private Boot game;
    private ServerLevel level;
    private ServerPlayer player;
    /**
     * The block entity read back after placing the core. It is replaced on every boot.
     */
    private OverseerBlockEntity core;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
        player.m_6034_(2.5, 64, 2.5);
        level.m_46597_(CORE, BlackTechGrid.OVERSEER_CORE.get().m_49966_());
        core = (OverseerBlockEntity) level.m_7702_(CORE);
        game.tick(20);
    }

    private void click(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private void link(ItemStack linker, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, linker);
        linker.m_41720_().onItemUseFirst(linker, new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    private String lastSaid() {
        // The newest message must carry TranslatableContents, or the cast throws.
        return ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237508_();
    }

    private void press(int button) {
        // Uses the menu id f_38840_ from the local player's f_36096_, not from the server player.
        game.minecraft().f_91072_.m_105208_(game.localPlayer().f_36096_.f_38840_, button);
    }

    private int rows() {
        // 10 is the NBT compound tag type, so only compound entries of TAG_TABLE are counted.
        return core.table().m_128437_(OverseerBlockEntity.TAG_TABLE, 10).size();
    }

    @Test
    void aFreshCoreKeepsTwoNetworksThatTheMenuRemovesAndNames() {
        // A fresh core holds 2 networks and reports status 82.
        assertEquals(2, rows());
        assertEquals(82, core.status());
        click(CORE);
        assertInstanceOf(OverseerMenu.class, player.f_36096_);
        press(OverseerMenu.REMOVE_BUTTON);
        assertEquals(1, rows());
        // Nine names take the table from 1 row to 10. An eleventh is refused with the "full"
        // message, so 10 is the cap.
        for (int i = 0; i < 9; i++) GridNetwork.CHANNEL.sendToServer(new GridNetwork.Name(CORE, false, "net " + i));
        assertEquals(10, rows());
        GridNetwork.CHANNEL.sendToServer(new GridNetwork.Name(CORE, false, "one more"));
        assertEquals(10, rows());
        assertEquals("message.teldavo_black_tech.overseer.full", lastSaid());
    }

    @Test
    void signalLinkJoinsABatteryToTheChosenNetwork() {
        BlockPos battery = new BlockPos(5, 64, 0);
        level.m_46597_(battery, BlackTechBlocks.LOW_QI_BATTERY.get().m_49966_());
        ItemStack linker = new ItemStack(BlackTechScreens.SIGNAL_LINK.get());
        // Order matters: the core is linked first and the battery second.
        link(linker, CORE);
        link(linker, battery);
        assertEquals("message.teldavo_black_tech.overseer.joined", lastSaid());
        // networkOf takes the packed position from m_121878_ and must return 1.
        assertEquals(1, OverseerData.of(level).networkOf(battery.m_121878_()));
    }

    @Test
    void aNetworkDrawsFeFromTheNetworkItNames() {
        BlockPos a = new BlockPos(5, 64, 0), b = new BlockPos(10, 64, 0);
        level.m_46597_(a, BlackTechBlocks.LOW_QI_BATTERY.get().m_49966_());
        level.m_46597_(b, BlackTechBlocks.LOW_QI_BATTERY.get().m_49966_());
        OverseerData data = OverseerData.of(level);
        data.join(a.m_121878_(), 1);
        // a joins network 1 and b joins network 2.
        data.join(b.m_121878_(), 2);
        IEnergyStorage fill = OverseerBlockEntity.energy(level.m_7702_(a), false);
        // Fills a, bounded to 100 attempts, so the loop ends even if a never reports full.
        for (int i = 0; i < 100 && fill.getEnergyStored() < fill.getMaxEnergyStored(); i++) fill.receiveEnergy(Integer.MAX_VALUE, false);
        click(CORE);
        press(OverseerMenu.NEXT_BUTTON);
        press(OverseerMenu.DRAW_BUTTON);
        // After NEXT and DRAW in the menu, network 2 must name network 1 as its draw.
        assertEquals(1, data.network(2).draw());

        IEnergyStorage out = OverseerBlockEntity.energy(level.m_7702_(a), true);
        IEnergyStorage in = OverseerBlockEntity.energy(level.m_7702_(b), false);
        // Both inner calls pass true, so they only measure and move no energy. The expected amount
        // is the smallest of the per-tick limit, what a can give and what b can take.
        long expected = Math.min(NetworkRules.drawFePerTick, Math.min(out.extractEnergy(Integer.MAX_VALUE, true),
                in.receiveEnergy(Integer.MAX_VALUE, true)));
        assertTrue(expected > 0);
        int before = in.getEnergyStored();
        game.tick(1);
        assertEquals(before + expected, in.getEnergyStored());
    }

    @Test
    void aNetworkScreenReadsItsLinkedCore() {
        BlockPos screen = new BlockPos(3, 64, 0);
        level.m_46597_(screen, BlackTechGrid.NETWORK_SCREEN.get().m_49966_());
        // With m_20260_(true) on an unlinked screen, the click yields the "unlinked" message.
        player.m_20260_(true);
        click(screen);
        assertEquals("message.teldavo_black_tech.overseer.unlinked", lastSaid());
        player.m_20260_(false);
        ItemStack linker = new ItemStack(BlackTechScreens.SIGNAL_LINK.get());
        link(linker, CORE);
        link(linker, screen);
        assertEquals("message.teldavo_black_tech.overseer.screen_linked", lastSaid());
        game.tick(20);
        player.m_20260_(true);
        click(screen);
        assertEquals("message.teldavo_black_tech.overseer.reads", lastSaid());
        Object[] args = ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237523_();
        // Strips every non-digit from the first argument. The 2 must match the two networks of a
        // fresh core.
        assertEquals("2", String.valueOf(args[0]).replaceAll("\\D", ""));
    }
}
