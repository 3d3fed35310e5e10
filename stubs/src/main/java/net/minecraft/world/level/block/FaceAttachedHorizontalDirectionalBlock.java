// Stand-in for Minecraft's `FaceAttachedHorizontalDirectionalBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class FaceAttachedHorizontalDirectionalBlock {
}
