// Stand-in for Minecraft's `EntityHitResult` (host): only the members this mod calls.
package net.minecraft.world.phys;

public class EntityHitResult {
}
