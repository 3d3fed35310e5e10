// Stand-in for Minecraft's `ShapedRecipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipe {
}
