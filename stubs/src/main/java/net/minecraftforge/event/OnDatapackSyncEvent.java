// Stand-in for Forge's `OnDatapackSyncEvent` (host): data is sent to one joining player (player set) or to all after a reload (player null).
package net.minecraftforge.event;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final ServerPlayer player;
    private final List<ServerPlayer> players;

    /** players: who gets the data (the one player, or everyone on the list). */
    public OnDatapackSyncEvent(PlayerList playerList, ServerPlayer player, List<ServerPlayer> players) {
        this.playerList = playerList;
        this.player = player;
        this.players = players;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
