// Stand-in for Forge's `ServerChatEvent` (host): a player sent a chat line (cancel to drop it).
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String username;
    private final String rawText;
    private Component message;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        // getUsername gives null after this constructor, unlike Forge, which takes the name from
        // the player's profile.
        this(player, null, rawText, message);
    }

    public ServerChatEvent(ServerPlayer player, String username, String rawText, Component message) {
        this.player = player;
        this.username = username;
        this.rawText = rawText;
        this.message = message;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getUsername() {
        return username;
    }

    public String getRawText() {
        return rawText;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }
}
