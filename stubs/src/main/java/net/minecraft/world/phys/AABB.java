// Stand-in for Minecraft's `AABB` (host): only the members this mod calls.
package net.minecraft.world.phys;

public class AABB {
}
