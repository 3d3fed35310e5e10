// Stand-in for Minecraft's `EntityDataAccessor` (host): only the members this mod calls.
package net.minecraft.network.syncher;

/** The key of one synced entity value. */
public record EntityDataAccessor<T>(int f_135010_, EntityDataSerializer<T> f_135011_) { // id, serializer
}
