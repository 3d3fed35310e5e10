// Stand-in for Minecraft's `ClientboundBlockDestructionPacket` (host): only the members this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockDestructionPacket {
}
