// Stand-in for Minecraft's `PacketListener` (host): only the members this mod calls.
package net.minecraft.network.protocol;

/** Receives packets. */
public interface PacketListener {
}
