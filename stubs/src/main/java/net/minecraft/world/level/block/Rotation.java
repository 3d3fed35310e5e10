// Stand-in for Minecraft's `Rotation` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class Rotation {
}
