/*
 * Boots the game and checks the parts registry. It must have four entries, each must appear in the
 * tab list gathered by ChassisTest.tabItems, and the rotor bearing and spirit steel ingot must
 * have uncommon and common rarity.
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

class PartsTest {
    @Test
    void partsRegisterIntoTheTab() {
        Game.fresh();
        List<Item> tab = ChassisTest.tabItems();
        assertEquals(4, BlackTechParts.ITEMS.getEntries().size());
        // The part's id string is the failure message, so a failing run names the part missing
        // from the tab.
        for (RegistryObject<Item> part : BlackTechParts.ITEMS.getEntries()) assertTrue(tab.contains(part.get()), part.getId().toString());
        Item bearing = BlackTechParts.ROTOR_BEARING.get();
        assertEquals(Rarity.UNCOMMON, bearing.m_41460_(new ItemStack(bearing)));
        Item ingot = BlackTechParts.SPIRIT_STEEL_INGOT.get();
        assertEquals(Rarity.COMMON, ingot.m_41460_(new ItemStack(ingot)));
    }
}
