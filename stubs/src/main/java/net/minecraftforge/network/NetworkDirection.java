// Stand-in for Forge's `NetworkDirection` (host): only the members this mod calls.
package net.minecraftforge.network;

public class NetworkDirection {
}
