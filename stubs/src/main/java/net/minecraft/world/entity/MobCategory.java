// Stand-in for Minecraft's `MobCategory` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class MobCategory {
}
