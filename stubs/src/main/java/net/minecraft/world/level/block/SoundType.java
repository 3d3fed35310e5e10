// Stand-in for Minecraft's `SoundType` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class SoundType {
}
