// Stand-in for Minecraft's `PlayerTeam` (host): only the members this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A named team on a scoreboard. */
public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override public String m_5758_() { return name; } // getName
    @Override public Collection<String> m_6809_() { return Collections.unmodifiableSet(players); } // getPlayers

    Set<String> members() { return players; }
}
