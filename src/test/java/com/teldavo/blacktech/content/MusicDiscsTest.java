/*
 * Checks the mod's record items: their signal and length values, the sound bound to one of them, a
 * loot function that adds one disc from a given list, and the dungeon chest table as loaded by the
 * server. A single boot is made once before every test in the class, and all of them share it.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

class MusicDiscsTest {
    private static standin.Boot game;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    @Test
    void discsCarryTheirSignalAndLength() {
        RecordItem[] discs = {(RecordItem) BlackTechBlocks.CIRCUIT_DAWN.get(), (RecordItem) BlackTechBlocks.QI_CURRENT.get(),
                (RecordItem) BlackTechBlocks.BLACK_SUN.get(), (RecordItem) BlackTechBlocks.COLD_FUSION.get()};
        // One row per disc in array order. The first value is read by m_43049_ and the second by
        // m_43036_, so the third disc must give 12 and 3280.
        int[][] expected = {{4, 3240}, {8, 3300}, {12, 3280}, {15, 3400}};
        for (int i = 0; i < discs.length; i++) {
            assertEquals(expected[i][0], discs[i].m_43049_());
            assertEquals(expected[i][1], discs[i].m_43036_());
        }
        assertSame(BlackTechSounds.BLACK_SUN.get(), discs[2].getSound());
    }

    @Test
    void lootGetsOneOfTheDiscs() {
        List<Item> discs = List.of(BlackTechBlocks.CIRCUIT_DAWN.get(), BlackTechBlocks.QI_CURRENT.get(), BlackTechBlocks.BLACK_SUN.get());
        // Seed 7 makes the pick repeatable, but the check only asks that the single stack be one
        // of the three discs.
        LootContext context = new LootContext(RandomSource.m_216335_(7));
        ObjectArrayList<ItemStack> loot = new RecordLoot(new LootItemCondition[0], discs).doApply(new ObjectArrayList<>(), context);
        assertEquals(1, loot.size());
        assertTrue(discs.contains(loot.get(0).m_41720_()));
        // Given an empty disc list, the function adds nothing and does not fail.
        assertTrue(new RecordLoot(new LootItemCondition[0], List.of()).doApply(new ObjectArrayList<>(), context).isEmpty());
    }

    @Test
    void theDungeonChestTableGetsADiscFromTheLoadedModifier() {
        ResourceLocation dungeon = new ResourceLocation("minecraft", "chests/simple_dungeon");
        // Rolls the named table through the server's loot lookup with seed 3 and no other context
        // values. The result must be exactly one stack, and its item must be a record.
        ObjectArrayList<ItemStack> loot = game.server().m_278653_().roll(dungeon, new LootContext(RandomSource.m_216335_(3), dungeon, null, null, null));
        assertEquals(1, loot.size());
        assertInstanceOf(RecordItem.class, loot.get(0).m_41720_());
        ResourceLocation other = new ResourceLocation("minecraft", "chests/village/village_weaponsmith");
        // The same roll on the weaponsmith chest table gives an empty list here, so that table
        // gets no disc.
        assertTrue(game.server().m_278653_().roll(other, new LootContext(RandomSource.m_216335_(3), other, null, null, null)).isEmpty());
    }
}
