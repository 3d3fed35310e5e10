// Stand-in for Forge's `ServerStoppingEvent` (host): only the members this mod calls.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
