/*
 * Checks the mod's recipes in one shared game: star forging through a network round trip, Sumeru
 * grid matching, and the two void module crafts. The void pair gives a new mark for each craft,
 * and the void print copies the mark found first.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Boot;

class RecipesTest {
    static Boot game;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    static Item item(String path) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_black_tech", path));
    }

    @Test
    void starForgingLoadsAndTravels() {
        // The recipe is loaded by id, then written to a buffer and read back through its
        // serializer. Count, fe, ise, ticks, result and the ingredient match must all survive the
        // trip.
        StarForgeRecipe loaded = StarForgeRecipe.byId(game.level(),
                new ResourceLocation("teldavo_black_tech", "star_forging_star_alloy_ingot"));
        assertEquals(item("star_alloy_ingot"), loaded.result().m_41720_());
        assertTrue(loaded.takes(new ItemStack(item("spirit_steel_ingot"))));

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        new StarForgeRecipe.Serializer().m_6178_(buffer, loaded);
        StarForgeRecipe back = new StarForgeRecipe.Serializer().m_8005_(loaded.m_6423_(), buffer);
        assertEquals(loaded.count(), back.count());
        assertEquals(loaded.fe(), back.fe());
        assertEquals(loaded.ise(), back.ise());
        assertEquals(loaded.ticks(), back.ticks());
        assertEquals(item("star_alloy_ingot"), back.result().m_41720_());
        assertTrue(back.takes(new ItemStack(item("spirit_steel_ingot"))));
    }

    @Test
    void sumeruGridFindsItsRecipe() {
        ItemStackHandler grid = new ItemStackHandler(SumeruRules.SLOTS);
        // Offsets of plus or minus 1, 6, 7 and 8 ring slot 18 if rows are seven slots wide, with
        // star alloy in the middle.
        for (int slot : new int[] {10, 11, 12, 17, 19, 24, 25, 26}) {
            grid.setStackInSlot(slot, new ItemStack(item("spirit_steel_ingot")));
        }
        grid.setStackInSlot(18, new ItemStack(item("star_alloy_ingot")));
        SumeruRecipe recipe = SumeruRecipe.matching(game.level(), grid);
        assertEquals(new ResourceLocation("teldavo_black_tech", "sumeru_crafting_heavenly_circuit"), recipe.m_6423_());
        assertEquals(item("heavenly_circuit"), recipe.result().m_41720_());
        // The matched recipe costs 1000 SE.
        assertEquals(1000, recipe.se());
    }

    @Test
    void voidPairMarksEachCraftAfresh() {
        TransientCraftingContainer grid = new TransientCraftingContainer(null, 3, 3);
        // The middle row of the 3x3 grid holds ingot, dark matter, ingot.
        grid.m_6836_(3, new ItemStack(item("spirit_steel_ingot")));
        grid.m_6836_(4, new ItemStack(item("dark_matter")));
        grid.m_6836_(5, new ItemStack(item("spirit_steel_ingot")));
        CraftingRecipe recipe = game.level().m_7465_().m_44015_(RecipeType.f_44107_, grid, game.level()).orElseThrow();
        assertTrue(recipe instanceof VoidPairRecipe);
        // Two assemblies from the same grid must give different marks, so the mark is drawn for
        // each craft and not from the inputs.
        ItemStack first = recipe.m_5874_(grid, game.level().m_9598_());
        ItemStack second = recipe.m_5874_(grid, game.level().m_9598_());
        assertEquals(2, first.m_41613_());
        assertNotEquals(0L, QiankunModuleItem.markOf(first));
        assertNotEquals(QiankunModuleItem.markOf(first), QiankunModuleItem.markOf(second));
    }

    @Test
    void voidPrintCopiesTheFirstMark() {
        TransientCraftingContainer grid = new TransientCraftingContainer(null, 3, 3);
        grid.m_6836_(0, new ItemStack(BlackTechQiankun.VOID_PRINTER.get()));
        // The printer sits in slot 0 with modules marked 77 and 99, and the output takes 77 from
        // the earlier slot, 4.
        grid.m_6836_(4, QiankunModuleItem.marked(new ItemStack(BlackTechQiankun.VOID_MODULE.get()), 77L));
        grid.m_6836_(7, QiankunModuleItem.marked(new ItemStack(BlackTechQiankun.VOID_MODULE.get()), 99L));
        CraftingRecipe recipe = game.level().m_7465_().m_44015_(RecipeType.f_44107_, grid, game.level()).orElseThrow();
        assertTrue(recipe instanceof VoidPrintRecipe);
        ItemStack out = recipe.m_5874_(grid, game.level().m_9598_());
        assertSame(BlackTechQiankun.VOID_MODULE.get(), out.m_41720_());
        assertEquals(2, out.m_41613_());
        assertEquals(77L, QiankunModuleItem.markOf(out));
    }
}
