// Stand-in for Minecraft's `ThrowableItemProjectile` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile {
}
