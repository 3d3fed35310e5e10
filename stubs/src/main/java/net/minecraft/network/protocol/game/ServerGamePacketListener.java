// Stand-in for Minecraft's `ServerGamePacketListener` (host): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

/** The server's handler of game packets. */
public interface ServerGamePacketListener extends PacketListener {
}
