/*
 * Tests the broadband adapter, which a player places against a qiankun chest and which then acts
 * for that chest. The adapter passes on the chest's item handler, takes the placer as its owner
 * and gets a reach from the module stones fitted to it. Other tests check that furnaces are
 * offered only their owner's stores, that the adapter widens the chest's gathering, that a
 * meridian uplink hears stores, and that an ear array kept in a chest opens a far store through
 * its screen's listen button. All tests share one booted game, level and player, and each works at
 * its own distant coordinates so blocks from earlier tests stay apart.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Boot;

class BroadbandTest {
    static Boot game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
    }

    static BlockState block(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", id)).m_49966_();
    }

    static void useOn(ItemStack stack, BlockPos pos, Direction face) {
        // The stack goes into the main hand and the item's own use-on hook is called on the centre
        // of the block with the given face, as a click would.
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), face, pos, false);
        stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** A qiankun chest at {@code chest} and an adapter placed by the player against its north face. */
    static ChestAdapterBlockEntity adapterOn(BlockPos chest, String stone) {
        // The adapter entity is read from the chest's north neighbour, where placing against the
        // north face puts it.
        level.m_46597_(chest, block(BlackTechQiankun.BASE));
        useOn(new ItemStack(BlackTechBroadband.ADAPTER_ITEM.get()), chest, Direction.NORTH);
        ChestAdapterBlockEntity adapter = (ChestAdapterBlockEntity) level.m_7702_(chest.m_122012_());
        // A null stone leaves the adapter with no module; otherwise the stone goes into module
        // slot 0.
        if (stone != null) adapter.modules.insertItem(0, BroadbandModuleItem.of(BlackTechBroadband.MODULE_ITEM.get(), stone), false);
        // One tick lets the placed adapter settle before the caller inspects it.
        game.tick(1);
        return adapter;
    }

    static String key(Component message) {
        return ((TranslatableContents) message.m_214077_()).m_237508_();
    }

    @Test
    void adapterStandsInForTheChestBehind() {
        BlockPos chest = new BlockPos(0, 64, 40);
        ChestAdapterBlockEntity adapter = adapterOn(chest, "supreme_7");
        assertEquals(Direction.NORTH, adapter.facing());
        assertEquals(chest, adapter.storePos());
        assertEquals(player.m_20148_(), adapter.owner());
        IItemHandler through = adapter.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow();
        // The adapter exposes the chest's 30 slots, and 5 items inserted through it land in slot 0
        // of the chest itself.
        assertEquals(30, through.getSlots());
        through.insertItem(0, new ItemStack(Items.f_42594_, 5), false);
        assertEquals(5, level.m_7702_(chest).getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow().getStackInSlot(0).m_41613_());
        // With supreme_7 alone the reach is 5; adding immortal_9 in slot 1 brings it to 35.
        assertEquals(5, adapter.reach());
        adapter.modules.insertItem(1, BroadbandModuleItem.of(BlackTechBroadband.MODULE_ITEM.get(), "immortal_9"), false);
        assertEquals(35, adapter.reach());

        // A second adapter is placed against the first one's north face, two blocks from the
        // chest, and its handler has 0 slots, so one adapter never passes on another.
        useOn(new ItemStack(BlackTechBroadband.ADAPTER_ITEM.get()), chest.m_122012_(), Direction.NORTH);
        IItemHandler second = level.m_7702_(chest.m_7918_(0, 0, -2)).getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow();
        assertEquals(0, second.getSlots());
    }

    @Test
    void storesOfferedOnlyToTheirOwner() {
        BlockPos chest = new BlockPos(40, 64, 40);
        adapterOn(chest, "immortal_9");
        BlockPos furnace = chest.m_7918_(20, 0, 0);
        // A furnace 20 blocks east is offered the one store only when the player is given, and
        // none when the player is null.
        assertEquals(1, FurnaceStorage.offered(level, furnace, player, List.of()).size());
        assertEquals(0, FurnaceStorage.offered(level, furnace, null, List.of()).size());

        // This adapter is set as a block state without the placement path, so it never takes an
        // owner; even with immortal_9 fitted, a furnace 20 blocks away gets nothing.
        BlockPos unowned = new BlockPos(80, 64, 40);
        level.m_46597_(unowned, block(BlackTechQiankun.BASE));
        level.m_46597_(unowned.m_122012_(), block(BlackTechBroadband.ADAPTER));
        ((ChestAdapterBlockEntity) level.m_7702_(unowned.m_122012_())).modules.insertItem(0,
                BroadbandModuleItem.of(BlackTechBroadband.MODULE_ITEM.get(), "immortal_9"), false);
        assertEquals(0, FurnaceStorage.offered(level, unowned.m_7918_(0, 0, 20), player, List.of()).size());
    }

    @Test
    void adapterWidensQiankunGathering() {
        BlockPos chest = new BlockPos(0, 64, 80);
        adapterOn(chest, "immortal_1");
        QiankunChestBlockEntity box = (QiankunChestBlockEntity) level.m_7702_(chest);
        box.modules().insertItem(0, new ItemStack(ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("teldavo_black_tech", BlackTechQiankun.GATHERING_MODULE))), false);
        // The chest gets 10000 energy and a gathering module, and 8 loose items are dropped 15
        // blocks east of it.
        box.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow().receiveEnergy(10_000, false);
        net.minecraft.world.entity.item.ItemEntity loose = new net.minecraft.world.entity.item.ItemEntity(
                level, chest.m_123341_() + 15.5, chest.m_123342_(), chest.m_123343_() + 0.5, new ItemStack(Items.f_42594_, 8));
        level.m_7967_(loose);
        // After 21 ticks the loose entity is gone and all 8 items sit in chest slot 0, at a
        // distance the test's name credits to the adapter.
        game.tick(21);
        assertFalse(loose.m_6084_());
        assertEquals(8, box.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow().getStackInSlot(0).m_41613_());
    }

    @Test
    void uplinkHearsItsOwnersStores() {
        BlockPos chest = new BlockPos(400, 64, 400);
        adapterOn(chest, "immortal_1");
        // The uplink goes 50 blocks east of the chest, on top of a qiankun base, by using its item
        // on the base's upper face.
        BlockPos uplink = chest.m_7918_(50, 0, 0);
        level.m_46597_(uplink.m_7495_(), block(BlackTechQiankun.BASE));
        useOn(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_black_tech", "mid_meridian_uplink"))),
                uplink.m_7495_(), Direction.UP);
        MeridianUplinkBlockEntity star = (MeridianUplinkBlockEntity) level.m_7702_(uplink);
        // The mid uplink hears at 40 and exposes the chest's 30 slots, so the chest 50 blocks off
        // is reached.
        assertEquals(40, star.hearing());
        assertEquals(30, star.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow().getSlots());
        // The hand is emptied so the block's use hook runs with nothing held, and the last message
        // must be the heard key.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        level.m_8055_(uplink).m_60734_().m_6227_(level.m_8055_(uplink), level, uplink, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(uplink), Direction.UP, uplink, false));
        Component said = player.messages().get(player.messages().size() - 1);
        assertEquals("message.teldavo_black_tech.meridian_uplink.heard", key(said));
    }

    @Test
    void earArrayInAChestHearsFarStoresThroughTheListenButton() {
        BlockPos chest = new BlockPos(-400, 64, -400);
        adapterOn(chest, "immortal_1");
        // The player stands 300 blocks from the chest, so without an ear array openHeard returns
        // false.
        player.m_6034_(chest.m_123341_() + 300, 64, chest.m_123343_());
        assertFalse(ScreenStoreMenu.openHeard(player, 0));
        // The first ear array hears at 500 and the fifth at 8000.
        assertEquals(500, ((HeavenlyEarArrayItem) BlackTechBroadband.EARS.get(0).get()).hearing());
        assertEquals(8000, ((HeavenlyEarArrayItem) BlackTechBroadband.EARS.get(4).get()).hearing());

        // A vanilla container is placed near the player with the first ear array in slot 0, then
        // opened by a click.
        BlockPos hold = chest.m_7918_(300, 0, 2);
        level.m_46597_(hold, Blocks.f_50087_.m_49966_());
        ((Container) level.m_7702_(hold)).m_6836_(0, new ItemStack(BlackTechBroadband.EARS.get(0).get()));
        PlayerHands.useBlock(player, hold, false);
        // The first Button on the client's open screen is taken to be the listen button; pressing
        // it and ticking once opens a ScreenStoreMenu for the server player.
        Button listen = (Button) game.minecraft().f_91080_.m_6702_().stream().filter(b -> b instanceof Button).findFirst().orElseThrow();
        listen.m_5691_();
        game.tick(1);
        assertInstanceOf(ScreenStoreMenu.class, player.f_36096_);
        player.m_6915_();
    }
}
