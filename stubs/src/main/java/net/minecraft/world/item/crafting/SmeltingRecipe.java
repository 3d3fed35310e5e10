// Stand-in for Minecraft's `SmeltingRecipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class SmeltingRecipe {
}
