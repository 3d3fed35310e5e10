// Stand-in for Minecraft's `PlayerList` (host): only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** Host side: a player joins (added to its level and the profile cache). */
    public void join(ServerPlayer player) {
        players.add(player);
        server.m_129927_().m_10991_(player.m_36316_());
        player.m_284548_().addPlayer(player);
    }

    public MinecraftServer m_7873_() { return server; } // getServer

    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); } // getPlayers

    public int m_11309_() { return players.size(); } // getPlayerCount

    public ServerPlayer m_11259_(UUID id) { // getPlayer
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** broadcastSystemMessage: every player gets the message. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.m_5661_(message, overlay);
    }
}
