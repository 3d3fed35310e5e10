// Stand-in for Minecraft's `ClientGamePacketListener` (host): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientGamePacketListener {
}
