/*
 * Checks the chassis content in two ways. Against a freshly booted game, it checks that every
 * registered chassis item lands in the BlackTech creative tab and that higher grades carry rarer
 * Rarity values. It also checks the BlackTechChassis.Rules lookups directly: worth, grade, the
 * chassis a machine asks for, and the build verdicts.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.RegistryObject;
import standin.Start;

class ChassisTest {
    /**
     * Reads the loaded tab's contents by the tab's registry id and maps each stack to its item, so
     * membership can be checked with contains.
     */
    static List<Item> tabItems() {
        return Start.loaded().tabs().get(BlackTechBlocks.TAB.getId()).stream().map(ItemStack::m_41720_).toList();
    }

    @Test
    void gradedItemsRegisterIntoTheTabWithRisingRarity() {
        Game.fresh();
        List<Item> tab = tabItems();
        // Pins the registry at 35 entries, so adding or removing a chassis item must update this
        // count.
        assertEquals(35, BlackTechChassis.ITEMS.getEntries().size());
        for (RegistryObject<Item> item : BlackTechChassis.ITEMS.getEntries()) assertTrue(tab.contains(item.get()), item.getId().toString());
        Item immortal = BlackTechChassis.IMMORTAL_AIR_CHASSIS.get();
        assertEquals(Rarity.EPIC, immortal.m_41460_(new ItemStack(immortal)));
        Item mid = BlackTechChassis.MID_POWER_CHASSIS.get();
        assertEquals(Rarity.COMMON, mid.m_41460_(new ItemStack(mid)));
        Item high = BlackTechChassis.HIGH_TEMPERED_FRAME.get();
        assertEquals(Rarity.UNCOMMON, high.m_41460_(new ItemStack(high)));
    }

    @Test
    void rulesReadGradesFamiliesAndChassis() {
        // Runs without Game.fresh(), so these Rules calls are exercised with no world booted. For
        // high_crusher, built answers NO_CHASSIS on an empty list and WRONG_GRADE for a mid works
        // chassis, where chassisFor names the high one.
        assertEquals(100, BlackTechChassis.Rules.worth(2));
        assertEquals(10000, BlackTechChassis.Rules.worth(9));
        assertEquals(3, BlackTechChassis.Rules.gradeOf("supreme_air_chassis"));
        assertEquals("high_works_chassis", BlackTechChassis.Rules.chassisFor("high_crusher"));
        assertEquals("immortal_works_chassis", BlackTechChassis.Rules.chassisFor("star_forge"));
        assertEquals(BlackTechChassis.Rules.WRONG_GRADE, BlackTechChassis.Rules.built("high_crusher", List.of("mid_works_chassis")));
        assertEquals(BlackTechChassis.Rules.BUILT, BlackTechChassis.Rules.built("high_crusher", List.of("high_works_chassis")));
        assertEquals(BlackTechChassis.Rules.NO_CHASSIS, BlackTechChassis.Rules.built("high_crusher", List.of()));
        assertEquals(3, BlackTechChassis.Rules.gradeAsked("minecraft:netherite_ingot"));
    }
}
