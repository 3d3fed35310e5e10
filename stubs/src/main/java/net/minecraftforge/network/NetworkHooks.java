// Stand-in for Forge's `NetworkHooks` (host): opens a menu on the server with extra data for the client. The
// server menu is made and set as the player's open menu; the client half (the MenuType builds the client menu
// from the extra data, MenuScreens opens its screen) runs through the opener the client side sets.
package net.minecraftforge.network;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;

public class NetworkHooks {
    private static final Map<ServerPlayer, Integer> COUNTERS = new WeakHashMap<>();
    private static volatile ClientOpener clientOpener;

    /** The client half of opening a menu. */
    @FunctionalInterface
    public interface ClientOpener {
        /** Build the client menu of this type from the extra data and show its screen. */
        void open(int windowId, MenuType<?> type, Component title, FriendlyByteBuf extraData);
    }

    /** Host side (client): what opens the client menu and screen; null when no client runs. */
    public static void setClientOpener(ClientOpener opener) {
        clientOpener = opener;
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {});
    }

    /** The block position is the extra data. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().m_5776_()) return;
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        int windowId = nextWindowId(player);
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        AbstractContainerMenu menu = containerSupplier.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));
        ClientOpener opener = clientOpener;
        if (opener != null && NetworkRegistry.clientPresent() && typed(menu)) {
            byte[] bytes = new byte[extraData.readableBytes()];
            extraData.readBytes(bytes);
            opener.open(windowId, menu.m_6772_(), containerSupplier.m_5446_(), new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
        }
    }

    /** A vanilla menu built with no type (the furnace's here) has no client copy to build. */
    private static boolean typed(AbstractContainerMenu menu) {
        try {
            return menu.m_6772_() != null;
        } catch (UnsupportedOperationException untyped) {
            return false;
        }
    }

    /** Window ids run 1..100 per player, as the game's container counter does. */
    private static synchronized int nextWindowId(ServerPlayer player) {
        int next = COUNTERS.getOrDefault(player, 0) % 100 + 1;
        COUNTERS.put(player, next);
        return next;
    }
}
