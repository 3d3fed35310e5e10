// Stand-in for Minecraft's `Mirror` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class Mirror {
}
