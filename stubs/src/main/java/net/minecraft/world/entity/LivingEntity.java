// Stand-in for Minecraft's `LivingEntity` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class LivingEntity {
}
