// Stand-in for Minecraft's `ClickType` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public class ClickType {
}
