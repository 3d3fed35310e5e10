// Stand-in for Minecraft's `Enemy` (host): only the members this mod calls.
package net.minecraft.world.entity.monster;

/** Marks hostile creatures. */
public interface Enemy {
}
