// Stand-in for Forge's `ClientChatReceivedEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class ClientChatReceivedEvent {
    public static class System {
    }
}
