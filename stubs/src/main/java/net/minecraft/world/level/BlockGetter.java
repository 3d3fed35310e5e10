// Stand-in for Minecraft's `BlockGetter` (host): only the members this mod calls.
package net.minecraft.world.level;

public class BlockGetter {
}
