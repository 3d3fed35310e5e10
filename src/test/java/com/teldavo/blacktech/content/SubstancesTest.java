/*
 * Checks the substance registry and what substances do to a player. There are 110 substances with
 * 93 items, and molten iron, mercury and helium have the properties asserted. Helium gets its
 * fluids but no block or bucket, and standing in molten iron sets the player on fire while liquid
 * nitrogen freezes them.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.blacktech.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import standin.Boot;

class SubstancesTest {
    private static ResourceLocation id(String path) {
        return new ResourceLocation("teldavo_black_tech", path);
    }

    @Test
    void everySubstanceRegistersItsFluidsAndPouredOnesTheirBlockAndBucket() {
        Game.fresh();
        assertEquals(110, BlackTechSubstances.ALL.size());
        assertEquals(93, BlackTechSubstances.ITEMS.getEntries().size());
        FluidType iron = BlackTechSubstances.ALL.get("molten_iron").still().getFluidType();
        assertEquals(6000, iron.getViscosity());
        assertEquals(1811, iron.getTemperature());
        assertEquals(15, iron.getLightLevel());
        assertEquals(30, BlackTechSubstances.ALL.get("molten_iron").flowing().m_6718_(null));
        assertTrue(BlackTechSubstances.ALL.get("mercury").still().getFluidType().canSwim());
        FluidType helium = BlackTechSubstances.ALL.get("helium").still().getFluidType();
        // Helium has a negative density. It registers a flowing fluid but has no block and no
        // bucket item.
        assertEquals(-100, helium.getDensity());
        assertTrue(ForgeRegistries.FLUIDS.containsKey(id("flowing_helium")));
        assertFalse(ForgeRegistries.BLOCKS.containsKey(id("helium")));
        assertFalse(ForgeRegistries.ITEMS.containsKey(id("helium_bucket")));
    }

    @Test
    void moltenBurnsAndLiquefiedFreezesWhoStandsInIt() {
        Boot game = Game.fresh();
        var player = game.player();
        BlockPos at = new BlockPos(0, 80, 0);
        player.m_6034_(0.5, 80, 0.5);
        // Places the block with flag 3. One tick is enough for molten iron to ignite the player
        // standing at its position.
        game.level().m_7731_(at, ForgeRegistries.BLOCKS.getValue(id("molten_iron")).m_49966_(), 3);
        game.tick(1);
        assertTrue(player.m_6060_());

        game.level().m_7731_(at, ForgeRegistries.BLOCKS.getValue(id("liquid_nitrogen")).m_49966_(), 3);
        // Clears the count read back below before the tick, so the 2 measured comes from one tick
        // in liquid nitrogen alone.
        player.m_146917_(0);
        game.tick(1);
        assertEquals(2, player.m_146891_());
    }
}
