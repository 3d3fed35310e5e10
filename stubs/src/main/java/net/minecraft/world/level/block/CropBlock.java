// Stand-in for Minecraft's `CropBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class CropBlock {
}
