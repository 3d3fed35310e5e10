// Stand-in for Minecraft's `LevelReader` (host): only the members this mod calls.
package net.minecraft.world.level;

public class LevelReader {
}
