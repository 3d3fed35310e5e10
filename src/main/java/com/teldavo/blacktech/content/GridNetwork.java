/*
 * Registers a client-to-server channel for one message, a rename request carrying a block
 * position, a flag and the typed text. The server applies it on the main thread, and only when the
 * sender's open menu is an OverseerMenu at that same position and still passes its check for the
 * player.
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

/**
 * <p>储能器网络的上行频道</p>
 *
 * <p>客户端改一个网络的名字，走这里到服务器</p>
 */
public final class GridNetwork {

    public static final String SPOKEN = "grid";

    private GridNetwork() {}

    /**
     * Both sides must report exactly "grid" as the protocol version, or the connection rejects the
     * channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("teldavo_black_tech", SPOKEN),
            () -> SPOKEN,
            SPOKEN::equals,
            SPOKEN::equals);

    private static boolean registered;

    public static void register() {
        // Guards against adding message id 0 twice if register is called again.
        if (registered) {
            return;
        }
        registered = true;
        // 改名
        CHANNEL.messageBuilder(Name.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Name::write)
                .decoder(Name::read)
                .consumerMainThread(Name::arrive)
                .add();
    }

    /** 改一个网络的名字 */
    public static final class Name {

        final BlockPos pos;
        final boolean rename;
        final String typed;

        public Name(BlockPos pos, boolean rename, String typed) {
            this.pos = pos;
            this.rename = rename;
            // A null name becomes empty, so `write` never receives null.
            this.typed = typed == null ? "" : typed;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130064_(pos);
            buffer.writeBoolean(rename);
            // The 80-character limit here must match the one in `read`.
            buffer.m_130072_(typed, 80);
        }

        static Name read(FriendlyByteBuf buffer) {
            return new Name(buffer.m_130135_(), buffer.readBoolean(), buffer.m_130136_(80));
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // The position must match the menu the sender has open, so a request cannot reach
            // another overseer.
            if (player != null && player.f_36096_ instanceof OverseerMenu menu
                    && pos.equals(menu.pos()) && menu.overseer() != null && menu.m_6875_(player)) {
                menu.overseer().name(player, rename, typed);
            }
            // Marked handled even when the request is ignored.
            context.get().setPacketHandled(true);
        }
    }
}
