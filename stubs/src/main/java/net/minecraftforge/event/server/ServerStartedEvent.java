// Stand-in for Forge's `ServerStartedEvent` (host): only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStartedEvent {
}
