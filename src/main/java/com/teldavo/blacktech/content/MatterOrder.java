/*
 * Carries a make request from client to server as a window id, an item id and a count, and acts on
 * it only after checking the sender's open menu. write and read keep the same three-field order.
 * arrive requires a MatterCompilerMenu with the named window id that still passes the menu's
 * validity check, and only then resolves the item and calls order.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * An order from the client: what to make, and how many.
 *
 * <p>The window is named, not found: the packet says which window the player is looking at, and
 * the server answers only if that window is still the player's open compiler menu and still valid
 * for them.  A packet arriving late orders nothing.
 */
public final class MatterOrder {

    final int window;
    final ResourceLocation item;
    final int count;

    public MatterOrder(int window, ResourceLocation item, int count) {
        this.window = window;
        this.item = item;
        this.count = count;
    }

    /** Sends an order to the server. */
    public static void send(int window, ResourceLocation item, int count) {
        MatterNetwork.CHANNEL.sendToServer(new MatterOrder(window, item, count));
    }

    void write(FriendlyByteBuf buf) {
        buf.m_130130_(window);
        buf.m_130085_(item);
        buf.m_130130_(count);
    }

    static MatterOrder read(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the fields come off in the order write put
        // them.
        return new MatterOrder(buf.m_130242_(), buf.m_130281_(), buf.m_130242_());
    }

    void arrive(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null
                && player.f_36096_ instanceof MatterCompilerMenu menu
                && menu.f_38840_ == window
                // still valid for this player — answer nothing when not
                && menu.m_6875_(player)) {
            // The count is passed on as sent, with no range check here, and the item is whatever
            // the server's registry returns for the id.
            Item what = ForgeRegistries.ITEMS.getValue(item);
            menu.order(what, count, player);
        }
        // Marked handled whether or not the order was carried out, so a stale or mismatched order
        // is dropped quietly.
        ctx.get().setPacketHandled(true);
    }
}
