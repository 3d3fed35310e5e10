// Stand-in for Minecraft's `ProjectileUtil` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
