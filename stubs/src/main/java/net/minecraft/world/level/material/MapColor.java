// Stand-in for Minecraft's `MapColor` (host): only the members this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
}
