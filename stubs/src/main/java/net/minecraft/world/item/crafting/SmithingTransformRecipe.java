// Stand-in for Minecraft's `SmithingTransformRecipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class SmithingTransformRecipe {
}
