// Stand-in for Minecraft's `LevelAccessor` (host): only the members this mod calls.
package net.minecraft.world.level;

public class LevelAccessor {
}
