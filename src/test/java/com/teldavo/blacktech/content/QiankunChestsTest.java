/*
 * Tests Qiankun chests in one shared game, each test at its own position. Chests next to each
 * other fuse into one box with more slots and larger slot limits, and void modules with the same
 * mark link chests far apart. Each placement is followed by a tick before capabilities are read.
 * The tests also cover energy input, module slots, crafting the linked modules, breaks that carry
 * contents, and the open menu closing when its box changes.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Boot;

class QiankunChestsTest {
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    /**
     * The chest block for the grade is looked up by its registry name.
     */
    static QiankunChestBlockEntity chest(BlockPos pos, int grade) {
        level.m_46597_(pos, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", BlackTechQiankun.name(grade))).m_49966_());
        return (QiankunChestBlockEntity) level.m_7702_(pos);
    }

    static IItemHandler items(BlockPos pos) {
        return level.m_7702_(pos).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow();
    }

    static int insert(IItemHandler handler, int count) {
        // Returns how many items are left over after stacking them into the handler.
        return ItemHandlerHelper.insertItemStacked(handler, new ItemStack(Items.f_42594_, count), false).m_41613_();
    }

    @Test
    void chestsFuseIntoBoxes() {
        BlockPos a = new BlockPos(100, 64, 0);
        chest(a, 0);
        game.tick(1);
        IItemHandler single = items(a);
        // A lone chest has 30 slots of 64. Filling 29 leaves one free slot of 64, so inserting 100
        // leaves 36.
        assertEquals(30, single.getSlots());
        for (int i = 0; i < 29; i++) single.insertItem(i, new ItemStack(Items.f_42413_, 64), false);
        assertEquals(36, insert(single, 100));
        chest(a.m_7918_(1, 0, 0), 0);
        game.tick(1);
        // Two fused chests give 60 slots of 128, and a 2x2x2 cube gives 240 slots of 512, seen
        // from any member, here the far corner.
        assertEquals(60, items(a).getSlots());
        assertEquals(128, items(a).getSlotLimit(0));
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) chest(a.m_7918_(x, y, z), 0);
        game.tick(1);
        assertEquals(240, items(a.m_7918_(1, 1, 1)).getSlots());
        assertEquals(512, items(a).getSlotLimit(0));

        BlockPos b = new BlockPos(120, 64, 0);
        chest(b, 0);
        // A grade 1 chest beside a grade 0 one does not fuse, leaving 30 slots.
        chest(b.m_7918_(1, 0, 0), 1);
        game.tick(1);
        assertEquals(30, items(b).getSlots());
    }

    @Test
    void energyGoesInButNeverOut() {
        BlockPos at = new BlockPos(160, 64, 0);
        chest(at, 0);
        game.tick(1);
        IEnergyStorage power = level.m_7702_(at).getCapability(ForgeCapabilities.ENERGY, null).orElseThrow();
        // Nine calls of 10000 plus one of 5000 leave room for only 5000 of the next 50000, which
        // fills 100000, and extraction then gives 0.
        for (int i = 0; i < 9; i++) power.receiveEnergy(10_000, false);
        power.receiveEnergy(5_000, false);
        assertEquals(5_000, power.receiveEnergy(50_000, false));
        assertEquals(100_000, power.getEnergyStored());
        assertEquals(0, power.extractEnergy(1000, false));
    }

    static ItemStack craft(ItemStack... row) {
        // The grid has no menu, and row fills slots from 0 upward.
        TransientCraftingContainer grid = new TransientCraftingContainer(null, 3, 3);
        for (int i = 0; i < row.length; i++) grid.m_6836_(i, row[i]);
        // Throws if no crafting recipe matches.
        CraftingRecipe recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level).orElseThrow();
        return recipe.m_5874_(grid, level.m_9598_());
    }

    static ItemStack item(String id) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_black_tech", id)));
    }

    @Test
    void voidModulesLinkTwoChests() {
        // Two spirit steel ingots around dark matter in the top row make a pair of modules that
        // share a nonzero mark.
        ItemStack pair = craft(item("spirit_steel_ingot"), item("dark_matter"), item("spirit_steel_ingot"));
        assertEquals(2, pair.m_41613_());
        long mark = QiankunModuleItem.markOf(pair);
        assertNotEquals(0L, mark);
        // The printer copies the mark from one module of the pair onto two void modules.
        ItemStack printed = craft(new ItemStack(BlackTechQiankun.VOID_PRINTER.get()), pair.m_41620_(1),
                new ItemStack(BlackTechQiankun.VOID_MODULE.get()));
        assertEquals(2, printed.m_41613_());
        assertEquals(mark, QiankunModuleItem.markOf(printed));

        BlockPos a = new BlockPos(180, 64, 0);
        BlockPos b = new BlockPos(180, 64, 20);
        // Each chest gets one printed module in slot 0. The two chests, 20 blocks apart, then see
        // 60 slots, and 7 items put in slot 0 of b show up at slot 30 of a.
        chest(a, 0).modules().insertItem(0, printed.m_41620_(1), false);
        chest(b, 0).modules().insertItem(0, printed.m_41620_(1), false);
        game.tick(1);
        assertEquals(60, items(a).getSlots());
        items(b).insertItem(0, new ItemStack(Items.f_42594_, 7), false);
        assertEquals(7, items(a).getStackInSlot(30).m_41613_());
    }

    @Test
    void modulesWidenSlotsAndStacks() {
        BlockPos a = new BlockPos(220, 64, 0);
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) chest(a.m_7918_(x, y, z), 0);
        game.tick(1);
        QiankunChestBlockEntity first = (QiankunChestBlockEntity) level.m_7702_(a);
        // In a cube the first member has 4 module slots. An expansion in slot 0 makes 6, and a
        // stack module in slot 1 raises the slot limit to 16 * 64 = 1024.
        assertTrue(first.first());
        assertEquals(4, first.chestModuleSlots());
        first.modules().insertItem(0, new ItemStack(BlackTechQiankun.MODULE_EXPANSIONS.get(0).get()), false);
        assertEquals(6, first.chestModuleSlots());
        first.modules().insertItem(1, new ItemStack(BlackTechQiankun.STACK_MODULES.get(0).get()), false);
        assertEquals(16 * 64, items(a).getSlotLimit(0));
    }

    @Test
    void creativeBreakCarriesTheContents() {
        BlockPos at = new BlockPos(260, 64, 0);
        chest(at, 0);
        game.tick(1);
        items(at).insertItem(0, new ItemStack(Items.f_42594_, 5), false);
        net.minecraft.server.level.ServerPlayer player = game.player();
        // Creative is turned on just for the break and off again because the player is shared.
        player.gameModeFlags(true, false);
        // Only the pre-break hook runs here, and in creative it alone drops an item that carries
        // the contents.
        level.m_8055_(at).m_60734_().m_5707_(level, at, level.m_8055_(at), player);
        player.gameModeFlags(false, false);
        ItemStack carried = level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(at).m_82400_(2), e -> true).get(0).m_32055_();
        assertTrue(QiankunChestItem.carries(carried));

        BlockPos other = new BlockPos(280, 64, 0);
        chest(other, 0);
        game.tick(1);
        // Another chest refuses the carried chest: the leftover is the whole stack of 1.
        assertEquals(1, items(other).insertItem(0, carried, false).m_41613_());
    }

    @Test
    void survivalBreakDropsTheChestWithItsContents() {
        BlockPos at = new BlockPos(270, 64, 40);
        chest(at, 0);
        game.tick(1);
        items(at).insertItem(0, new ItemStack(Items.f_42594_, 5), false);
        net.minecraft.server.level.ServerPlayer player = game.player();
        net.minecraft.world.level.block.state.BlockState state = level.m_8055_(at);
        net.minecraft.world.level.block.entity.BlockEntity chest = level.m_7702_(at);
        state.m_60734_().m_5707_(level, at, state, player);
        // This is a survival break: the pre-break hook, removal, then harvest with the block
        // entity captured before removal, giving exactly one drop.
        level.m_7471_(at, false);
        state.m_60734_().m_6240_(level, player, at, state, chest, ItemStack.f_41583_);
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = level.m_6443_(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(at).m_82400_(2), e -> true);
        assertEquals(1, drops.size());
        ItemStack carried = drops.get(0).m_32055_();
        assertTrue(QiankunChestItem.carries(carried));

        BlockPos other = new BlockPos(290, 64, 40);
        chest(other, 0);
        game.tick(1);
        assertEquals(1, items(other).insertItem(0, carried, false).m_41613_());
    }

    @Test
    void windowClosesWhenTheBoxChanges() {
        BlockPos at = new BlockPos(300, 64, 0);
        chest(at, 0);
        game.tick(1);
        net.minecraft.server.level.ServerPlayer player = game.player();
        // The player stands near the chest with an empty hand and uses it, and the menu must open
        // on both the server player and the local player.
        player.m_6034_(at.m_123341_() + 0.5, 65, at.m_123343_() + 2.5);
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        level.m_8055_(at).m_60734_().m_6227_(level.m_8055_(at), level, at, player, net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(at), Direction.UP, at, false));
        assertInstanceOf(QiankunChestMenu.class, player.f_36096_);
        assertInstanceOf(QiankunChestMenu.class, game.localPlayer().f_36096_);
        game.tick(1);
        // Adding a neighbour changes the box. Two ticks later the two menu fields hold the same
        // object, which the test takes as the window having closed.
        chest(at.m_7918_(1, 0, 0), 0);
        game.tick(2);
        assertSame(player.f_36095_, player.f_36096_);
    }
}
