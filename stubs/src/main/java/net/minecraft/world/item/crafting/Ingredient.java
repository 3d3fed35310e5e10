// Stand-in for Minecraft's `Ingredient` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class Ingredient {
}
