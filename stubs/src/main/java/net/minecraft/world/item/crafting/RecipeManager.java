// Stand-in for Minecraft's `RecipeManager` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
