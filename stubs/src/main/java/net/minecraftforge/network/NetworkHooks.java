// Stand-in for Forge's `NetworkHooks` (host): only the members this mod calls.
package net.minecraftforge.network;

public class NetworkHooks {
}
