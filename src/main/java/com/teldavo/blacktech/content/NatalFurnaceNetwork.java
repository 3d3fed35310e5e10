/*
 * Carries a single empty message on a Forge SimpleChannel that makes the server open the sending
 * player's natal furnace. register must run before any message is sent, and the handler runs on
 * the server main thread through consumerMainThread.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** The natal furnace's channel: one client-to-server message that opens the sender's furnace. */
public final class NatalFurnaceNetwork {
    private NatalFurnaceNetwork() {
    }

    /**
     * Serves as both the channel path and its protocol version; both sides accept only this exact
     * string.
     */
    public static final String SPOKEN = "natal_furnace";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("teldavo_black_tech", SPOKEN),
            () -> SPOKEN,
            SPOKEN::equals,
            SPOKEN::equals);

    /**
     * Guards register against adding message index 0 twice.
     */
    private static boolean registered;

    /** Registers the messages once; later calls do nothing. */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.messageBuilder(Open.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Open::write)
                .decoder(Open::read)
                .consumerMainThread(Open::arrive)
                .add();
    }

    /** client → server: open MY furnace. Nothing rides along — the owner is always the sender,
     *  which is all NatalFurnace.open trusts and all it needs. */
    public static final class Open {
        /**
         * Empty payload: nothing is written, and read builds a fresh instance without reading
         * anything.
         */
        void write(FriendlyByteBuf buffer) {
        }

        static Open read(FriendlyByteBuf buffer) {
            return new Open();
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // Null when the message did not come from a player.
            if (player != null) {
                NatalFurnace.open(player);
            }
            // No sender: drop the message.
        }
    }
}
