// Stand-in for Minecraft's `CustomRecipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class CustomRecipe {
}
