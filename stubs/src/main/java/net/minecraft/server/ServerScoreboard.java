// Stand-in for Minecraft's `ServerScoreboard` (host): only the members this mod calls.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's scoreboard. */
public class ServerScoreboard extends Scoreboard {
}
