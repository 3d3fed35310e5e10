// Stand-in for Minecraft's `MushroomBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class MushroomBlock {
}
