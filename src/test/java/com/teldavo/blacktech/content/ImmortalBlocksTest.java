/*
 * Tests immortal blocks in a fresh game for each test, starting from a duct at A with the player
 * beside it. Helpers post right-click events on the Forge bus, press menu buttons, click the open
 * client Catalog screen at sheet coordinates, read the newest chat key, fetch a block's immortal
 * data tag, and look up an addon's catalog index. The tests cover binding the first opener,
 * releasing a removed host, the gift and addon purchases, a paid planetary jump, unnaming a point,
 * the guards against explosions and strangers, the record travelling with the dropped block, and
 * experience earned while a machine works.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.ImmortalScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import standin.Boot;

class ImmortalBlocksTest {
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private Boot game;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
        player.m_6034_(2.5, 64, 2.5);
        // Every test starts with an immortal duct at A.
        level.m_46597_(A, duct().m_49966_());
    }

    private static Block duct() {
        return BlackTechVents.DUCTS.get(4).get();
    }

    private void rightClick(BlockPos pos) {
        // Posting the event, rather than calling the block's use method, lets the bus handlers
        // decide what the click does.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    private void press(int button) {
        game.minecraft().f_91072_.m_105208_(game.localPlayer().f_36096_.f_38840_, button);
    }

    /** Clicks the open Catalog screen at a point of its sheet: tab i at 38 + 62 i, 47; row r at 223, 64 + 14 r. */
    private void click(int x, int y) {
        ImmortalScreen screen = assertInstanceOf(ImmortalScreen.class, game.minecraft().f_91080_);
        // Coordinates are offset from the screen's top-left corner; button 0 is the left mouse
        // button. assertInstanceOf fails the test if the screen is not open.
        screen.m_6375_(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
    }

    private String lastSaid() {
        return ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237508_();
    }

    private CompoundTag data(BlockPos pos) {
        return ImmortalBlocks.at(level, pos).data();
    }

    /**
     * Linear search in which the first match wins; when nothing matches, an AssertionError names
     * the family.
     */
    private static int catalogIndex(String family, int rank) {
        for (int i = 0; i < ImmortalRules.CATALOG.size(); i++) {
            ImmortalRules.Addon addon = ImmortalRules.CATALOG.get(i);
            if (addon.family().name.equals(family) && addon.rank() == rank) return i;
        }
        throw new AssertionError(family);
    }

    @Test
    void anEmptyHandOpensTheCatalogAndBindsTheFirstOpener() {
        rightClick(A);
        assertInstanceOf(ImmortalMenu.class, player.f_36096_);
        // The first opener's UUID becomes the owner, and an Id is written at the same time.
        assertEquals(player.m_20148_(), ImmortalBlocks.owner(data(A)));
        assertTrue(data(A).m_128403_("Id"));
        // The client copy of the menu, checked to see that position and flags reached the player's
        // side.
        ImmortalMenu client = (ImmortalMenu) game.localPlayer().f_36096_;
        assertEquals(A, client.pos());
        assertTrue(client.shown().m_128471_("Owner"));
        assertTrue(client.shown().m_128471_("MaySpend"));
        assertFalse(client.shown().m_128471_("Creative"));
        assertEquals(ImmortalRules.FITS.size(), client.shown().m_128463_("Fits").length);
    }

    @Test
    void aBrokenHostWhoseBaysWereOpenedCanBeCollected() throws InterruptedException {
        BlockPos at = new BlockPos(0, 64, 10);
        level.m_46597_(at, duct().m_49966_());
        // ImmortalBays.of opens the bays of this second duct before it is removed.
        assertNotNull(ImmortalBays.of(ImmortalBlocks.at(level, at)));
        // A weak reference lets the test see whether anything still holds the removed block
        // entity.
        WeakReference<BlockEntity> host = new WeakReference<>(level.m_7702_(at));
        level.m_46597_(at, Blocks.f_50016_.m_49966_());
        // Up to 50 collections 10 ms apart, ending early once the entity is gone.
        for (int i = 0; i < 50 && host.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(host.get());
    }

    @Test
    void theGiftLevelsTheBlockAndBuysAddons() {
        // Fixes index 131, which the direct buy below uses as BUY_FIRST + 131.
        assertEquals(131, catalogIndex("planetary_teleport", 1));
        player.gameModeFlags(true, false);
        rightClick(A);
        // The gift sets level 13, progress 181,000 and a purse of 1,000,000.
        press(ImmortalMenu.GIFT_BUTTON);
        ImmortalRules.Record record = ImmortalBlocks.record(data(A));
        assertEquals(13, record.level);
        assertEquals(181_000, record.progress);
        assertEquals(1_000_000, record.purse);
        // One tick before clicking, so the client screen is open and up to date.
        game.tick(1);
        click(223, 64); // the shop's first row: Satchel I, the first entry that fits a duct
        assertEquals(999_500, ImmortalBlocks.record(data(A)).purse);
        assertEquals(1, ImmortalBlocks.rank(data(A), "satchel"));
        assertEquals("message.teldavo_black_tech.immortal.bought", lastSaid());
        ImmortalNetwork.CHANNEL.sendToServer(new ImmortalNetwork.Press(ImmortalMenu.BUY_FIRST + 131));
        assertEquals(899_500, ImmortalBlocks.record(data(A)).purse);
    }

    @Test
    void aPlanetaryJumpCostsItsPriceLessThrift() {
        // The jump target, 50 blocks east of A.
        BlockPos b = new BlockPos(50, 64, 0);
        level.m_46597_(b, duct().m_49966_());
        for (BlockPos pos : new BlockPos[] {b, A}) {
            // Moves the player beside each duct before opening its menu there.
            player.m_6034_(pos.m_123341_() + 2.5, 64, 2.5);
            ImmortalMenu.open(player, pos);
            ImmortalRules.Record record = ImmortalBlocks.record(data(pos));
            record.ranks.put("planetary_teleport", 1);
            // Only A, where the jump starts, gets thrift rank 2.
            if (pos == A) record.ranks.put(ImmortalRules.JUMP_THRIFT, 2);
            ImmortalBlocks.write(data(pos), record);
            // Called after writing the record, so the teleport points reflect the new rank.
            ImmortalTeleport.repoint(level, pos, data(pos));
        }
        BlockPos battery = A.m_122029_();
        level.m_46597_(battery, BlackTechBlocks.HIGH_QI_BATTERY.get().m_49966_());
        var cell = OverseerBlockEntity.energy(level.m_7702_(battery), false);
        // Charges until the cell holds at least 20,000 FE, with 200 attempts at most.
        for (int i = 0; i < 200 && cell.getEnergyStored() < 20_000; i++) cell.receiveEnergy(Integer.MAX_VALUE, false);
        Direction out = null;
        // Finds a face that allows extraction; when several do, the last in Direction.values()
        // order wins.
        for (Direction d : Direction.values()) {
            var face = level.m_7702_(battery).getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ENERGY, d).orElse(null);
            if (face != null && face.canExtract()) out = d;
        }
        assertNotNull(out);
        // A battery east of A must extract on its WEST face to touch A; otherwise it is moved to
        // the side of A opposite its output, e.g. out = NORTH puts it south of A with its north
        // face against A.
        if (out != Direction.WEST) {
            level.m_46597_(battery, Blocks.f_50016_.m_49966_());
            battery = A.m_121945_(out.m_122424_());
            level.m_46597_(battery, BlackTechBlocks.HIGH_QI_BATTERY.get().m_49966_());
            cell = OverseerBlockEntity.energy(level.m_7702_(battery), false);
            for (int i = 0; i < 200 && cell.getEnergyStored() < 20_000; i++) cell.receiveEnergy(Integer.MAX_VALUE, false);
        }
        // Energy before the jump, so the exact spend can be measured.
        int charged = cell.getEnergyStored();

        ImmortalMenu.open(player, A);
        ImmortalMenu client = (ImmortalMenu) game.localPlayer().f_36096_;
        // The first point costs 12,000 after thrift, as the client sees it.
        assertEquals(12_000, client.shown().m_128437_("Points", 10).m_128728_(0).m_128454_("Cost"));
        click(38 + 62 * ImmortalMenu.POINTS_TAB, 47);
        click(223, 64);
        assertEquals("message.teldavo_black_tech.immortal.jumped", lastSaid());
        assertTrue(player.m_20182_().m_82509_(Vec3.m_82512_(b), 3));
        // The whole 12,000 FE comes out of this one battery.
        assertEquals(charged - 12_000, cell.getEnergyStored());
    }

    @Test
    void theBondTabUnnamesAPoint() {
        ImmortalMenu.open(player, A);
        // Writes a single named point, "home", straight into the data, then reopens the menu so
        // the client sees it.
        ListTag named = new ListTag();
        named.add(StringTag.m_129297_("home"));
        data(A).m_128365_("Named", named);
        ImmortalMenu.open(player, A);
        click(38 + 62 * ImmortalMenu.BOND_TAB, 47);
        // Row 3 of the bond tab is expected to remove the only named point.
        click(223, 64 + 14 * 3);
        // 8 is the NBT type id for string tags.
        assertTrue(data(A).m_128437_("Named", 8).isEmpty());
    }

    @Test
    void guardsKeepImmortalBlocksAndCarryTheirRecord() {
        ImmortalMenu.open(player, A);
        player.m_6915_();
        List<BlockPos> blown = new ArrayList<>(List.of(A, A.m_7494_()));
        // The handler must drop A from the blown list and keep the block above it.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, new Explosion(level, null, 0, 64, 0, 4), new ArrayList<>(), blown));
        assertEquals(List.of(A.m_7494_()), blown);

        ServerPlayer stranger = new ServerPlayer(game.server(), level, new GameProfile(UUID.nameUUIDFromBytes("x".getBytes()), "Stranger"));
        game.server().m_6846_().join(stranger);
        // Each post returns true when a handler cancelled it, so every break path is refused to
        // the stranger.
        assertTrue(MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDestroyBlockEvent(stranger, A, level.m_8055_(A))));
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(stranger, level.m_8055_(A), 1.0F, A)));
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, A, level.m_8055_(A), stranger)));
        // The owner's break speed is left alone.
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, level.m_8055_(A), 1.0F, A)));

        ImmortalRules.Record record = ImmortalBlocks.record(data(A));
        // Gains 5,000, which the placed copy must report as earned.
        record.gain(5_000);
        ImmortalBlocks.write(data(A), record);
        assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, A, level.m_8055_(A), player)));
        level.m_46597_(A, Blocks.f_50016_.m_49966_());
        // The stack starts plain; the record is attached only when the item entity enters the
        // level.
        ItemEntity drop = new ItemEntity(level, 0.5, 64.5, 0.5, new ItemStack(duct()));
        level.m_7967_(drop);
        ItemStack carried = drop.m_32055_();
        assertNotNull(ImmortalBlocks.carriedBy(carried));

        BlockPos again = new BlockPos(5, 64, 5);
        // A block below the target spot, so using the stack on its top face places the duct at
        // again.
        level.m_46597_(again.m_7495_(), Blocks.f_152555_.m_49966_());
        player.m_21008_(InteractionHand.MAIN_HAND, carried);
        carried.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(again.m_7495_()), Direction.UP, again.m_7495_(), false)));
        assertEquals(5_000, ImmortalBlocks.record(data(again)).earned);
    }

    @Test
    void anImmortalMachineEarnsExperienceWhileItWorks() {
        BlockPos pos = new BlockPos(10, 64, 0);
        // A grade-4 crane facing east, fed by a belt on its west side loaded with 64 spirit steel
        // ingots.
        level.m_46597_(pos, BlackTechConveyors.CRANES.get(4).get().m_49966_().m_61124_(FacingMachineBlock.FACING, Direction.EAST));
        level.m_46597_(pos.m_122024_(), BlackTechConveyors.BELTS.get(0).get().m_49966_());
        level.m_7702_(pos.m_122024_()).getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER, null)
                .orElse(null).insertItem(0, new ItemStack(BlackTechParts.SPIRIT_STEEL_INGOT.get(), 64), false);
        OverseerBlockEntity.energy(level.m_7702_(pos), false).receiveEnergy(100_000, false);
        workLit(pos, 20);
        // Twenty working ticks earn 10.
        assertEquals(10, ImmortalBlocks.record(data(pos)).earned);
        ImmortalRules.Record record = ImmortalBlocks.record(data(pos));
        record.ranks.put(ImmortalRules.WELL, 3);
        ImmortalBlocks.write(data(pos), record);
        workLit(pos, 20);
        // With WELL at rank 3, the next twenty working ticks earn 13 more: 10 + 13 = 23.
        assertEquals(23, ImmortalBlocks.record(data(pos)).earned);
    }

    private void workLit(BlockPos pos, int ticks) {
        // Counts only ticks where the block state shows it working, and fails once 200 ticks pass
        // in total.
        for (int lit = 0, guard = 0; lit < ticks; guard++) {
            assertTrue(guard < 200, "the crane stopped working");
            game.tick(1);
            if (MachineBlock.working(level.m_8055_(pos))) lit++;
        }
    }
}
