/*
 * Shapeless custom recipe for the print. read scans the whole grid, counting printer items and
 * collecting the marks of kind 6 modules, and rejects any other item. matches and assemble both
 * rerun read and QiankunRules.printedMark on the current grid, so nothing is kept between calls.
 * The result count equals the number of sources.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * The print: one printer and two to eight source modules anywhere in the grid.
 * The grid is read (types, count, the source marks) and {@link #assemble}
 * computes the result from the marks; the mark is not random, the same sources
 * print the same mark.
 */
public class VoidPrintRecipe extends CustomRecipe {

  public VoidPrintRecipe(ResourceLocation id, CraftingBookCategory category) {
    super(id, category);
  }

  /** Reads a grid into the source marks; null when the grid is not printable. */
  private static long[] read(CraftingContainer container) {
    int printers = 0;
    int sources = 0;
    // Sized for the whole grid and filled from index 0 regardless of slot position, then trimmed
    // to the number of sources.
    long[] marks = new long[container.m_6643_()];
    for (int i = 0; i < container.m_6643_(); i++) {
      ItemStack stack = container.m_8020_(i);
      if (stack.m_41619_()) {
        continue;
      } else if (stack.m_41720_() instanceof VoidPrinterItem) {
        printers++;
      } else if (QiankunModuleItem.kindOf(stack) == 6) {
        marks[sources++] = QiankunModuleItem.markOf(stack);
      } else {
        return null; // a stray item voids the whole grid
      }
    }
    // Exactly one printer and 2 to 8 sources; two printers, or a single source, give null.
    if (printers != 1 || sources < 2 || sources > 8) {
      return null;
    }
    return Arrays.copyOf(marks, sources);
  }

  public boolean m_5818_(CraftingContainer container, Level level) {
    long[] marks = read(container);
    // A readable grid whose printed mark comes out 0 still does not match.
    return marks != null && QiankunRules.printedMark(marks) != 0L;
  }

  public ItemStack m_5874_(CraftingContainer container, RegistryAccess registries) {
    long[] marks = read(container);
    // A null read and a zero mark both end in the empty result.
    long mark = marks == null ? 0L : QiankunRules.printedMark(marks);
    // The empty result is also returned when the void module is not present.
    if (mark == 0L || !BlackTechQiankun.VOID_MODULE.isPresent()) {
      return ItemStack.f_41583_; // not printable
    }
    // Example: a printer and three sources give three marked modules.
    return QiankunModuleItem.marked(new ItemStack(BlackTechQiankun.VOID_MODULE.get(), marks.length), mark);
  }

  @Override
  public boolean m_8004_(int width, int height) {
    // Area 3 is the smallest grid that can hold the printer and two sources; a 1x2 grid never
    // fits.
    return width * height >= 3; // printer + at least two sources
  }

  @Override
  public RecipeSerializer<?> m_7707_() {
    return BlackTechRecipes.VOID_PRINT_SERIALIZER.get();
  }
}
