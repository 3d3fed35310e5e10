// Stand-in for Minecraft's `DeadBushBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class DeadBushBlock {
}
