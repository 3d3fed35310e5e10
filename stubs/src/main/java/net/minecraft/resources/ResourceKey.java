// Stand-in for Minecraft's `ResourceKey` (host): only the members this mod calls.
package net.minecraft.resources;

public class ResourceKey<T> {
}
