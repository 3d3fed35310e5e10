// Stand-in for Minecraft's `CraftingBookCategory` (host): only the members this mod calls.
package net.minecraft.world.item.crafting;

public class CraftingBookCategory {
}
