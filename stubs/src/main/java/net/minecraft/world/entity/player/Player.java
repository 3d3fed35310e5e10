// Stand-in for Minecraft's `Player` (host): only the members this mod calls.
package net.minecraft.world.entity.player;

public class Player {
}
