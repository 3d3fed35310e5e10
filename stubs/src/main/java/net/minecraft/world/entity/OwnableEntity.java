// Stand-in for Minecraft's `OwnableEntity` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class OwnableEntity {
}
