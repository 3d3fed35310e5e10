// Stand-in for Forge's `ServerLifecycleHooks` (host): only the members this mod calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
