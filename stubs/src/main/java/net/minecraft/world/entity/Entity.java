// Stand-in for Minecraft's `Entity` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class Entity {
}
