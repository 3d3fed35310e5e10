/*
 * The void printer: the tool VoidPrintRecipe looks for in the crafting grid. One printer beside
 * two to eight void modules prints them all with one shared void mark; the recipe reads the grid
 * and makes the result, so the item itself carries nothing beyond its type.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.item.Item;

/** The void printer, recognised by {@link VoidPrintRecipe}. */
public class VoidPrinterItem extends Item {

    public VoidPrinterItem(Item.Properties properties) {
        super(properties);
    }
}
