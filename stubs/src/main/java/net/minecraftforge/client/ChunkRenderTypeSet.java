// Stand-in for Forge's `ChunkRenderTypeSet` (host): only the members this mod calls.
package net.minecraftforge.client;

public class ChunkRenderTypeSet {
}
