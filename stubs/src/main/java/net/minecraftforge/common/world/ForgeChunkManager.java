// Stand-in for Forge's `ForgeChunkManager` (host): only the members this mod calls.
package net.minecraftforge.common.world;

public class ForgeChunkManager {
    public static class TicketHelper {
    }
}
