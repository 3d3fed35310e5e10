/*
 * Defines a Forge network channel that carries storage listings from the server to one player's
 * client. There are two message types, one for item entries and one for liquid entries. register
 * adds both to CHANNEL once, with their encoders, decoders and main-thread handlers. The senders
 * split a listing into frames and send one message per frame, with only the first frame carrying
 * the caller's first flag. On the client each message is decoded, empty entries are dropped, and
 * the rest go to StoreListing or LiquidListing with the container id.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The channel that sends storage listings to clients: one message type for items, one for liquids.
 */
public final class LogisticsNetwork {
    public static final String SPOKEN = "logistics";

    private LogisticsNetwork() {
    }

    /**
     * The version string and both accepted versions are "logistics", so client and server accept
     * only a peer reporting exactly that string.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("teldavo_black_tech", "logistics"), () -> "logistics"
            , v -> "logistics".equals(v), v -> "logistics".equals(v));

    private static boolean registered;

    /** Registers the messages once; later calls do nothing. */
    public static void register() {
        // The flag makes repeated calls harmless; message ids 0 and 1 are fixed and must match on
        // both sides.
        if (registered) return;
        registered = true;
        CHANNEL.messageBuilder(StorePart.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StorePart::write).decoder(StorePart::read).consumerMainThread(StorePart::arrive).add();
        CHANNEL.messageBuilder(LiquidPart.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(LiquidPart::write).decoder(LiquidPart::read).consumerMainThread(LiquidPart::arrive).add();
    }

    /** Sends the liquid listing in frames of 500 entries; only the first frame carries the first flag. */
    static void sendLiquids(ServerPlayer player, int containerId, boolean first, List<LiquidListing.Entry> all) {
        if (player == null) return;
        // An empty listing still sends one empty message, so the client gets the update and its
        // first flag.
        if (all.isEmpty()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new LiquidPart(containerId, first, new ArrayList<>()));
            return;
        }
        // Frames of 500: 1200 entries go out as [0,500), [500,1000) and [1000,1200), and each
        // sublist view is copied into its own list before sending.
        for (int f = 0; f < all.size(); f += 500) {
            var frame = all.subList(f, Math.min(all.size(), f + 500));
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new LiquidPart(containerId, first && f == 0, new ArrayList<>(frame)));
        }
    }

    public static final class LiquidPart {
        final int containerId;
        final boolean first;
        final List<LiquidListing.Entry> entries;

        LiquidPart(int c, boolean f, List<LiquidListing.Entry> e) {
            containerId = c;
            first = f;
            entries = e;
        }

        void write(FriendlyByteBuf buf) {
            // The field order here (id, first flag, count, then liquid and amount per entry) must
            // match read exactly.
            buf.m_130130_(containerId);
            buf.writeBoolean(first);
            buf.m_130130_(entries.size());
            for (var entry : entries) {
                entry.liquid().writeToPacket(buf);
                // Negative amounts are sent as 0.
                buf.m_130103_(Math.max(0L, entry.amount()));
            }
        }

        static LiquidPart read(FriendlyByteBuf buf) {
            int id = buf.m_130242_();
            boolean f = buf.readBoolean();
            int rows = buf.m_130242_();
            // The row count from the buffer only sets the initial capacity, up to 500; the loop
            // still reads every row.
            var entries = new ArrayList<LiquidListing.Entry>(Math.min(rows, 500));
            for (int i = 0; i < rows; i++) {
                var liquid = FluidStack.readFromPacket(buf);
                long amount = buf.m_130258_();
                // Empty liquids are still read, which keeps the buffer aligned, but they are not
                // listed.
                if (!liquid.isEmpty()) entries.add(new LiquidListing.Entry(liquid, amount));
            }
            return new LiquidPart(id, f, entries);
        }

        void arrive(java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> context) {
            // Runs on the main thread through consumerMainThread and hands the flag and entries to
            // LiquidListing for this container.
            LiquidListing.arrived(containerId, first, entries);
            context.get().setPacketHandled(true);
        }
    }

    /** Splits the item listing into frames by the size of each item's tag. */
    static void send(ServerPlayer player, int containerId, boolean first, List<StoreListing.Entry> all) {
        if (player == null) return;
        // Each entry's size is the m_263179_ value of its stack's tag, or 0 without a tag;
        // DigitalRules.parts turns these sizes into frame boundaries.
        var sizes = new int[all.size()];
        for (int i = 0; i < sizes.length; i++) {
            var tag = all.get(i).stack().m_41783_();
            sizes[i] = tag == null ? 0 : tag.m_263179_();
        }
        var frames = DigitalRules.parts(sizes);
        // Fewer than two boundaries forms no frame, so one empty message is sent instead.
        if (frames.length < 2) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new StorePart(containerId, first, new ArrayList<>()));
            return;
        }
        // Consecutive boundaries enclose each frame: boundaries {0, 3, 7} send entries [0,3) and
        // [3,7).
        for (int f = 0; f + 1 < frames.length; f++) {
            var frame = all.subList(frames[f], frames[f + 1]);
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new StorePart(containerId, first && f == 0, new ArrayList<>(frame)));
        }
    }

    public static final class StorePart {
        final int containerId;
        final boolean first;
        final List<StoreListing.Entry> entries;

        StorePart(int c, boolean f, List<StoreListing.Entry> e) {
            containerId = c;
            first = f;
            entries = e;
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(containerId);
            buf.writeBoolean(first);
            buf.m_130130_(entries.size());
            for (var entry : entries) {
                // The stack is written as m_255036_(1), and the count travels separately, floored
                // at 0; the order must mirror read.
                buf.m_130055_(entry.stack().m_255036_(1));
                buf.m_130103_(Math.max(0L, entry.count()));
            }
        }

        static StorePart read(FriendlyByteBuf buf) {
            int id = buf.m_130242_();
            boolean f = buf.readBoolean();
            int rows = buf.m_130242_();
            var entries = new ArrayList<StoreListing.Entry>(Math.min(rows, 500));
            for (int i = 0; i < rows; i++) {
                var stack = buf.m_130267_();
                long count = buf.m_130258_();
                // Entries whose stack reports m_41619_ are read and then dropped.
                if (!stack.m_41619_()) entries.add(new StoreListing.Entry(stack, count));
            }
            return new StorePart(id, f, entries);
        }

        void arrive(java.util.function.Supplier<net.minecraftforge.network.NetworkEvent.Context> context) {
            StoreListing.arrived(containerId, first, entries);
            context.get().setPacketHandled(true);
        }
    }
}
