// Stand-in for Minecraft's `Slot` (host): only the members this mod calls.
package net.minecraft.world.inventory;

public class Slot {
}
