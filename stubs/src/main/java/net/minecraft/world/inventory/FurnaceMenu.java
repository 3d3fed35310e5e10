// Stand-in for Minecraft's `FurnaceMenu` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public class FurnaceMenu {
}
