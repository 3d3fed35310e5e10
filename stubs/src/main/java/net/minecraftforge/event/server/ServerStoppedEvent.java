// Stand-in for Forge's `ServerStoppedEvent` (host): only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppedEvent {
}
