// Stand-in for Minecraft's `Connection` (host): only the members this mod calls.
package net.minecraft.network;

public class Connection {
}
