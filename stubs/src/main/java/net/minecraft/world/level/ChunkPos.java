// Stand-in for Minecraft's `ChunkPos` (host): only the members this mod calls.
package net.minecraft.world.level;

public class ChunkPos {
}
