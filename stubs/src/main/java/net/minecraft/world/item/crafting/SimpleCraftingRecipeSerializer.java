// Stand-in for Minecraft's `SimpleCraftingRecipeSerializer` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class SimpleCraftingRecipeSerializer {
}
