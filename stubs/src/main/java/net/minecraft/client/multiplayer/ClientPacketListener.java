// Stand-in for Minecraft's `ClientPacketListener` (host): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/** The client's connection: packets sent go to the host's server side (and are kept). */
public class ClientPacketListener {
    private final List<Packet<?>> sent = new ArrayList<>();
    private Consumer<Packet<?>> toServer = packet -> { };

    /** Host: where sent packets go. */
    public void link(Consumer<Packet<?>> toServer) {
        this.toServer = toServer == null ? packet -> { } : toServer;
    }

    public void m_104955_(Packet<?> packet) { // send
        sent.add(packet);
        toServer.accept(packet);
    }

    /** Every packet sent so far. */
    public List<Packet<?>> sent() {
        return List.copyOf(sent);
    }
}
