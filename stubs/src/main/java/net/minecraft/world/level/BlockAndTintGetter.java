// Stand-in for Minecraft's `BlockAndTintGetter` (host): only the members this mod calls.
package net.minecraft.world.level;

public class BlockAndTintGetter {
}
