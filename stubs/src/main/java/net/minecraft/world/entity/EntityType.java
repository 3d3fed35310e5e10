// Stand-in for Minecraft's `EntityType` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder<T, U> {
    }
}
