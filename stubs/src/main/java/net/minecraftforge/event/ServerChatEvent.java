// Stand-in for Forge's `ServerChatEvent` (host): only the members this mod calls.
package net.minecraftforge.event;

public class ServerChatEvent {
}
