// Stand-in for Forge's `ChunkEvent` (host): only the members this mod calls.
package net.minecraftforge.event.level;

public class ChunkEvent {
}
