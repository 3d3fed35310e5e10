// Stand-in for Minecraft's `Recipe` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
