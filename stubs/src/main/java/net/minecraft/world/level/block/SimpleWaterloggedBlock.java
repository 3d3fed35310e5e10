// Stand-in for Minecraft's `SimpleWaterloggedBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
