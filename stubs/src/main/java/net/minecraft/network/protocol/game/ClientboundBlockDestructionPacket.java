// Stand-in for Minecraft's `ClientboundBlockDestructionPacket` (host): only the members this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

/** Crack overlay progress of a block for the client. */
public class ClientboundBlockDestructionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final BlockPos pos;
    private final int progress;

    public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
        this.id = id;
        this.pos = pos;
        this.progress = progress;
    }

    public int m_131684_() { return id; } // getId
    public BlockPos m_131688_() { return pos; } // getPos
    public int m_131689_() { return progress; } // getProgress
}
