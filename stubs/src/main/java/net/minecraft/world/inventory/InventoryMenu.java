// Stand-in for Minecraft's `InventoryMenu` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public class InventoryMenu {
}
