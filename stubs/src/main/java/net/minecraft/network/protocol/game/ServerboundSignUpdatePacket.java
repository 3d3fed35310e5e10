// Stand-in for Minecraft's `ServerboundSignUpdatePacket` (host): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** Sign text typed by a player, for the server. */
public class ServerboundSignUpdatePacket implements Packet<ServerGamePacketListener> {
    private final BlockPos pos;
    private final boolean front;
    private final String[] lines;

    public ServerboundSignUpdatePacket(BlockPos pos, boolean front, String line1, String line2, String line3, String line4) {
        this.pos = pos;
        this.front = front;
        this.lines = new String[]{line1, line2, line3, line4};
    }

    public BlockPos m_134652_() { return pos; } // getPos
    public boolean m_276915_() { return front; } // isFrontText
    public String[] m_134660_() { return lines; } // getLines
}
