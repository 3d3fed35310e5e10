// Stand-in for Minecraft's `ServerboundSignUpdatePacket` (host): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundSignUpdatePacket {
}
