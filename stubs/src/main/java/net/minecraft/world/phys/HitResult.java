// Stand-in for Minecraft's `HitResult` (host): only the members this mod calls.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type {
    }
}
