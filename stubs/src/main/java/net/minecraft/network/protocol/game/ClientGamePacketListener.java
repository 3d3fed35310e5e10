// Stand-in for Minecraft's `ClientGamePacketListener` (host): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.PacketListener;

/** The client's handler of game packets. */
public interface ClientGamePacketListener extends PacketListener {
}
