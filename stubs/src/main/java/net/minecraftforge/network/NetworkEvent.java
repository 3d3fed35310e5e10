// Stand-in for Forge's `NetworkEvent` (host): only the members this mod calls.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
    }
}
