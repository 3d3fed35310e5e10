// Stand-in for Minecraft's `Packet` (host): only the members this mod calls.
package net.minecraft.network.protocol;

/** A message for the other side (nothing is sent over a network here). */
public interface Packet<T extends PacketListener> {
}
