// Stand-in for Minecraft's `BushBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class BushBlock {
}
