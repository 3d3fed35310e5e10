// Stand-in for Minecraft's `DoorBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class DoorBlock {
}
