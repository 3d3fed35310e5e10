// Stand-in for Minecraft's `Inventory` (host): only the members this mod calls.
package net.minecraft.world.entity.player;

public class Inventory {
}
