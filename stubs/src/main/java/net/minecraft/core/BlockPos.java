// Stand-in for Minecraft's `BlockPos` (host): only the members this mod calls.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
