/*
 * Sends the lines a helper speaks from the server to a single client, and queues them there until
 * they are shown. register() adds the one message type, Speak, to the channel. speak() builds a
 * Speak and sends it to one player. On arrival, the client checks the line, adds it to the shared
 * Heard.WAITING queue, and drops it when the queue is full. The encoder and the decoder must read
 * and write the fields in the same order.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The wire back: lines the helper speaks, sent from the server to one client.
 */
public final class HelperNetwork {
    public static final String SPOKEN = "helper";

    private HelperNetwork() {
    }

    /**
     * The version string and both acceptance checks use the same word, so each side must report
     * exactly that version to connect.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("teldavo_black_tech", SPOKEN),
            () -> SPOKEN, SPOKEN::equals, SPOKEN::equals);

    private static boolean registered;

    /**
     * The guard makes repeated calls harmless, because message id 0 must be registered only once.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        CHANNEL.messageBuilder(Speak.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Speak::write)
                .decoder(Speak::read)
                .consumerMainThread(Speak::arrive)
                .add();
    }

    /** Sends one player a spoken line. */
    static void speak(ServerPlayer player, BlockPos at, int voice, int line, int loudness) {
        // Each line goes to this one player only, not to everyone nearby.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Speak(at, voice, line, loudness));
    }

    /**
     * Lines received on the client and waiting to be shown.
     */
    public static final class Heard {
        private Heard() {
        }

        /** The most lines that wait at once; past it, new ones are dropped. */
        public static final int MOST_WAITING = 10;

        /**
         * The client drains this queue elsewhere, so every access must hold its lock, as arrive
         * does.
         */
        public static final Queue<Speak> WAITING = new ArrayDeque<>();
    }

    /** One spoken line: where, in which voice, which line, and how loud. */
    public static final class Speak {
        public final BlockPos at;
        public final int voice;
        public final int line;
        public final int loudness;

        public Speak(BlockPos at, int voice, int line, int loudness) {
            this.at = at;
            this.voice = voice;
            this.line = line;
            this.loudness = loudness;
        }

        /**
         * The order is position, then voice, line and loudness, and read must follow it exactly.
         */
        void write(FriendlyByteBuf buffer) {
            buffer.m_130064_(at);
            buffer.m_130130_(voice);
            buffer.m_130130_(line);
            buffer.m_130130_(loudness);
        }

        static Speak read(FriendlyByteBuf buffer) {
            // Java evaluates arguments left to right, so the three ints come back as voice, line
            // and loudness in the order they were written.
            return new Speak(buffer.m_130135_(),
                    buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            synchronized (Heard.WAITING) {
                // A line is added only while fewer than MOST_WAITING lines wait and
                // HelperRules.line accepts it with a value of zero or more; otherwise it is
                // silently dropped.
                if (Heard.WAITING.size() < Heard.MOST_WAITING && HelperRules.line(line) >= 0) Heard.WAITING.add(this);
            }
            // The packet is marked handled even when the line was dropped.
            context.get().setPacketHandled(true);
        }
    }
}
