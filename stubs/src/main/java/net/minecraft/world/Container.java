// Stand-in for Minecraft's `Container` (host): only the members this mod calls.
package net.minecraft.world;

public interface Container {
}
