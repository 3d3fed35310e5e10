// Stand-in for Minecraft's `BlockBehaviour` (host): only the members this mod calls.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class Properties {
    }
}
