// Stand-in for Minecraft's `Mob` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class Mob {
}
