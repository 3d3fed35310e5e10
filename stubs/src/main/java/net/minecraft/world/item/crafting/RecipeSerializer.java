// Stand-in for Minecraft's `RecipeSerializer` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
