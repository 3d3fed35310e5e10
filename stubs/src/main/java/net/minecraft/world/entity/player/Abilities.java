// Stand-in for Minecraft's `Abilities` (host): only the members this mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
}
