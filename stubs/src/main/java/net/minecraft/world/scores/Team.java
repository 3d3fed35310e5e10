// Stand-in for Minecraft's `Team` (host): only the members this mod calls.
package net.minecraft.world.scores;

import java.util.Collection;

/** A team of players. */
public abstract class Team {
    public abstract String m_5758_(); // getName

    public abstract Collection<String> m_6809_(); // getPlayers

    /** isAlliedTo: the same team. */
    public boolean m_83536_(Team other) { return other != null && this == other; }
}
