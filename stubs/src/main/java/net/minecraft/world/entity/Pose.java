// Stand-in for Minecraft's `Pose` (host): only the members this mod calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    FALL_FLYING,
    SLEEPING,
    SWIMMING,
    SPIN_ATTACK,
    CROUCHING,
    LONG_JUMPING,
    DYING
}
