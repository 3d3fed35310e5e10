// Stand-in for Minecraft's `ServerLevelAccessor` (host): only the members this mod calls.
package net.minecraft.world.level;

/** A changeable world on the server. */
public interface ServerLevelAccessor extends LevelAccessor {
}
