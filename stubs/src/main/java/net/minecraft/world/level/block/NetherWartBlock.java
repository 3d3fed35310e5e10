// Stand-in for Minecraft's `NetherWartBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class NetherWartBlock {
}
