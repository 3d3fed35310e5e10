// Stand-in for Forge's `ClientPlayerNetworkEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut {
    }
}
