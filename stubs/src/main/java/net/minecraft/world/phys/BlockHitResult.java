// Stand-in for Minecraft's `BlockHitResult` (host): only the members this mod calls.
package net.minecraft.world.phys;

public class BlockHitResult {
}
