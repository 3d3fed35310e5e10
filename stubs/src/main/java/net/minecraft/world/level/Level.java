// Stand-in for Minecraft's `Level` (host): only the members this mod calls.
package net.minecraft.world.level;

public interface Level {
}
