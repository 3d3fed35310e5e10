// Stand-in for Minecraft's `Projectile` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
