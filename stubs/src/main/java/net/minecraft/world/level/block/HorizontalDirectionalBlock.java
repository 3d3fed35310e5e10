// Stand-in for Minecraft's `HorizontalDirectionalBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class HorizontalDirectionalBlock {
}
