// Stand-in for Minecraft's `Scoreboard` (host): only the members this mod calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

/** Teams by name and the team of each player name. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOfPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String teamName) { return teams.get(teamName); } // getPlayerTeam

    /** addPlayerTeam: a new empty team under the name. */
    public PlayerTeam m_83492_(String teamName) {
        if (teams.containsKey(teamName)) throw new IllegalArgumentException("A team with the name '" + teamName + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, teamName);
        teams.put(teamName, team);
        return team;
    }

    /** addPlayerToTeam: moves a player (by name) into the team. */
    public boolean m_6546_(String player, PlayerTeam team) {
        PlayerTeam old = teamOfPlayer.put(player, team);
        if (old != null) old.members().remove(player);
        team.members().add(player);
        return true;
    }

    public PlayerTeam m_83500_(String player) { return teamOfPlayer.get(player); } // getPlayersTeam
}
