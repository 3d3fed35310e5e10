// Stand-in for Forge's `PacketDistributor` (host): who a server-to-client message goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("player", NetworkDirection.PLAY_TO_CLIENT);
    /** Every player. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>("all", NetworkDirection.PLAY_TO_CLIENT);
    /** The server (from the client). */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>("server", NetworkDirection.PLAY_TO_SERVER);

    private final String name;
    private final NetworkDirection direction;

    private PacketDistributor(String name, NetworkDirection direction) {
        this.name = name;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(this, input.get());
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    public NetworkDirection getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return name;
    }

    /** A distributor with its argument. */
    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object argument;

        PacketTarget(PacketDistributor<?> distributor, Object argument) {
            this.distributor = distributor;
            this.argument = argument;
        }

        public PacketDistributor<?> getDistributor() {
            return distributor;
        }

        public NetworkDirection getDirection() {
            return distributor.direction;
        }

        /** Whether a message to this target reaches the client of this player. */
        public boolean reaches(ServerPlayer clientPlayer) {
            // With a PLAYER target, this stub reaches the local client for any non-null player
            // whenever no local player is set. Forge sends only to the given player's own
            // connection.
            if (distributor == PLAYER) return argument != null && (clientPlayer == null || argument == clientPlayer);
            return distributor == ALL;
        }
    }
}
