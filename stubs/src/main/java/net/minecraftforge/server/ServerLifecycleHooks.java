// Stand-in for Forge's `ServerLifecycleHooks` (host): the running server, set by the start.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host side: the server now running (null once it stops). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
