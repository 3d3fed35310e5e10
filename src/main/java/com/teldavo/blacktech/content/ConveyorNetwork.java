/*
 * Sets up a network channel for conveyor blocks and one client-to-server packet, Tune, which
 * carries a block position and typed text. A player can send Tune while a port menu is open. Tune
 * is acted on only if the open menu is a PortMenu at that position, still has a port and passes
 * m_6875_ for the sender. The port then receives the text through tune.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ConveyorNetwork {
    private ConveyorNetwork() {
    }

    public static final String SPOKEN = "conveyors";
    /**
     * Both sides must report exactly the version string "conveyors", or the connection check
     * fails.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("teldavo_black_tech", "conveyors"), () -> SPOKEN, SPOKEN::equals, SPOKEN::equals);

    private static boolean registered;

    /**
     * Guarded by a flag, so repeat calls do not add message id 0 a second time.
     */
    public static void register() {
        if (registered)
            return;
        registered = true;
        CHANNEL.messageBuilder(Tune.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder(Tune::write).decoder(Tune::read).consumerMainThread(Tune::arrive).add();
    }

    public static final class Tune {
        final BlockPos pos;
        final String typed;

        public Tune(BlockPos pos, String typed) {
            this.pos = pos;
            // Null text becomes empty so write() always has a string to send.
            this.typed = typed == null ? "" : typed;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130064_(pos);
            // The 80-character cap must match the limit in read(), or decoding fails on longer
            // text.
            buffer.m_130072_(typed, 80);
        }

        static Tune read(FriendlyByteBuf buffer) {
            return new Tune(buffer.m_130135_(), buffer.m_130136_(80));
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // The sender must have the matching PortMenu open at the packet's position, with a
            // non-null port, and pass m_6875_. A packet for any other position or menu is dropped.
            if (player != null && player.f_36096_ instanceof PortMenu menu && pos.equals(menu.pos()) && menu.port() != null && menu.m_6875_(player))
                menu.port().tune(player, typed);
            // Marked handled even when the checks fail, so ignored packets count as handled.
            context.get().setPacketHandled(true);
        }
    }
}
