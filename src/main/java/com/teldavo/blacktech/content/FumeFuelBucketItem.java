/*
 * The bucket of fume fuel. It is an ordinary fluid bucket of the FUME_FUEL source, and it also
 * burns in a furnace: one bucket lasts FumeRules.bucketFurnaceTicks(), the burn of the coal its
 * fuel stands for (4 × 1,600 = 6,400 ticks). The empty bucket is handed back as the crafting
 * remainder set on its properties.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluid;

/** A fume fuel bucket: a fluid bucket that is also furnace fuel. */
public class FumeFuelBucketItem extends BucketItem {

    public FumeFuelBucketItem(Supplier<? extends Fluid> fluid, Item.Properties properties) {
        super(fluid, properties);
    }

    @Override
    public int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        return FumeRules.bucketFurnaceTicks();
    }
}
