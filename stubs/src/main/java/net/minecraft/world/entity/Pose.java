// Stand-in for Minecraft's `Pose` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class Pose {
}
