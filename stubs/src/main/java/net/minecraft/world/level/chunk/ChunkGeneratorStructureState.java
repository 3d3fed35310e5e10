// Stand-in for Minecraft's `ChunkGeneratorStructureState` (host): only the members this mod calls.
package net.minecraft.world.level.chunk;

public class ChunkGeneratorStructureState {
}
