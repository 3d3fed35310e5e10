// Stand-in for Minecraft's `WorldGenLevel` (host): only the members this mod calls.
package net.minecraft.world.level;

public class WorldGenLevel {
}
