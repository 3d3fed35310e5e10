// Stand-in for Minecraft's `EntityDataAccessor` (host): only the members this mod calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
