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

    static QiankunChestBlockEntity chest(BlockPos pos, int grade) {
        level.m_46597_(pos, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("teldavo_black_tech", BlackTechQiankun.name(grade))).m_49966_());
        return (QiankunChestBlockEntity) level.m_7702_(pos);
    }

    static IItemHandler items(BlockPos pos) {
        return level.m_7702_(pos).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow();
    }

    static int insert(IItemHandler handler, int count) {
        return ItemHandlerHelper.insertItemStacked(handler, new ItemStack(Items.f_42594_, count), false).m_41613_();
    }

    @Test
    void chestsFuseIntoBoxes() {
        BlockPos a = new BlockPos(100, 64, 0);
        chest(a, 0);
        game.tick(1);
        assertEquals(30, items(a).getSlots());
        assertEquals(64, items(a).getSlotLimit(0));
        chest(a.m_7918_(1, 0, 0), 0);
        game.tick(1);
        assertEquals(60, items(a).getSlots());
        assertEquals(128, items(a).getSlotLimit(0));
        for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) for (int z = 0; z < 2; z++) chest(a.m_7918_(x, y, z), 0);
        game.tick(1);
        assertEquals(240, items(a.m_7918_(1, 1, 1)).getSlots());
        assertEquals(512, items(a).getSlotLimit(0));

        BlockPos b = new BlockPos(120, 64, 0);
        chest(b, 0);
        chest(b.m_7918_(1, 0, 0), 1);
        game.tick(1);
        assertEquals(30, items(b).getSlots());
    }

    @Test
    void gradeZeroChestHolds64PerSlot() {
        BlockPos at = new BlockPos(140, 64, 0);
        chest(at, 0);
        game.tick(1);
        IItemHandler store = items(at);
        for (int i = 0; i < 29; i++) store.insertItem(i, new ItemStack(Items.f_42413_, 64), false);
        assertEquals(36, insert(store, 100));
    }

    @Test
    void energyGoesInButNeverOut() {
        BlockPos at = new BlockPos(160, 64, 0);
        chest(at, 0);
        game.tick(1);
        IEnergyStorage power = level.m_7702_(at).getCapability(ForgeCapabilities.ENERGY, null).orElseThrow();
        for (int i = 0; i < 9; i++) power.receiveEnergy(10_000, false);
        power.receiveEnergy(5_000, false);
        assertEquals(5_000, power.receiveEnergy(50_000, false));
        assertEquals(100_000, power.getEnergyStored());
        assertEquals(0, power.extractEnergy(1000, false));
    }
}
