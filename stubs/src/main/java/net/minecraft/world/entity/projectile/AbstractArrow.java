// Stand-in for Minecraft's `AbstractArrow` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
}
