// Stand-in for Minecraft's `ChunkStatus` (host): only the members this mod calls.
package net.minecraft.world.level.chunk;

/** How far a chunk is generated. */
public class ChunkStatus {
    public static final ChunkStatus f_62326_ = new ChunkStatus("full"); // FULL

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
