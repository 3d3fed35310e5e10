// Stand-in for Minecraft's `PlayerTeam` (host): only the members this mod calls.
package net.minecraft.world.scores;

public class PlayerTeam {
}
