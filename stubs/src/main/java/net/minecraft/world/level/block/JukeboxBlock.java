// Stand-in for Minecraft's `JukeboxBlock` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class JukeboxBlock {
}
