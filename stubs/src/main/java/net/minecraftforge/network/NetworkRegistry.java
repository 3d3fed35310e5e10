// Stand-in for Forge's `NetworkRegistry` (host): only the members this mod calls.
package net.minecraftforge.network;

public class NetworkRegistry {
}
