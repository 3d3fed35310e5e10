// Stand-in for Minecraft's `Packet` (host): only the members this mod calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
