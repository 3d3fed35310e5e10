// Stand-in for Minecraft's `CraftingContainer` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public class CraftingContainer {
}
