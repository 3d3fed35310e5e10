// Stand-in for Forge's `ServerStoppedEvent` (host): posted on the game bus at that step of the server's life.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
