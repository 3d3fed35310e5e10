// Stand-in for Minecraft's `SpawnEggItem` (host): only the members this mod calls.
package net.minecraft.world.item;

public class SpawnEggItem {
}
