// Stand-in for Minecraft's `Team` (host): only the members this mod calls.
package net.minecraft.world.scores;

public class Team {
}
