// Stand-in for Minecraft's `LegacyRandomSource` (host): only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource {
}
