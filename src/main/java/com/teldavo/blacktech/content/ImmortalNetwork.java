/*
 * Registers one Forge SimpleChannel carrying five packets, and keeps the client's last received
 * state. The server sends Flag and Word to a single player; their handlers only store a position
 * or word, with its window id, in Seen. The client sends Ask to open the Catalog, Name to name
 * a point and Press for a button id past a byte; all hand the work to ImmortalMenu, which does the checks. register must run before any
 * send, and later calls return at once.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The Catalog's channel: the server's words and flags to the client, the client's asks and names back. */
public final class ImmortalNetwork {
    public static final String SPOKEN = "immortal";

    private ImmortalNetwork() {}

    /**
     * The version supplier and both acceptors use the same literal, so a peer reporting another
     * version string is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("teldavo_black_tech", "immortal"), () -> "immortal",
            // both sides must speak the same version of this channel
            "immortal"::equals, "immortal"::equals);

    /**
     * Guards register, so a second call does not add the same message ids twice.
     */
    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;

        // Ids 0 and 1 go to the client, 2 to 4 to the server; ids and directions must be the same
        // on both sides.
        CHANNEL.messageBuilder(Flag.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Flag::write).decoder(Flag::read).consumerMainThread(Flag::arrive).add();
        CHANNEL.messageBuilder(Word.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Word::write).decoder(Word::read).consumerMainThread(Word::arrive).add();
        CHANNEL.messageBuilder(Ask.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Ask::write).decoder(Ask::read).consumerMainThread(Ask::arrive).add();
        CHANNEL.messageBuilder(Name.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Name::write).decoder(Name::read).consumerMainThread(Name::arrive).add();
        CHANNEL.messageBuilder(Press.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Press::write).decoder(Press::read).consumerMainThread(Press::arrive).add();
    }

    static void flag(ServerPlayer player, int containerId, BlockPos pos) {
        // Sent to this one player only, never broadcast.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Flag(containerId, pos));
    }

    static void state(ServerPlayer player, int containerId, CompoundTag word) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Word(containerId, word));
    }


    /** What the client saw last, each tagged with the window it was meant for. Volatile, as it is written
     * and read from different threads. */
    public static final class Seen {
        private Seen() {}

        /**
         * Both window ids stay -1 until their first packet arrives.
         */
        public static volatile int flaggedWindow = -1;
        public static volatile BlockPos flaggedPos;
        public static volatile int wordWindow = -1;
        public static volatile CompoundTag word;
    }

    /** Marks a position for a window on the client. */
    public static final class Flag {
        final int containerId;
        final BlockPos pos;

        Flag(int containerId, BlockPos pos) {
            this.containerId = containerId;
            this.pos = pos;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(containerId);
            buffer.m_130064_(pos);
        }

        static Flag read(FriendlyByteBuf buffer) {
            // Reads in the order write wrote: window id, then position.
            return new Flag(buffer.m_130242_(), buffer.m_130135_());
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            // The position is stored before the window id; with both volatile, a thread that sees
            // the new window id and then reads the position sees this one.
            Seen.flaggedPos = pos;
            Seen.flaggedWindow = containerId;
            context.get().setPacketHandled(true);
        }
    }

    /** A new word for an open Catalog. */
    public static final class Word {
        final int containerId;
        final CompoundTag word;

        Word(int containerId, CompoundTag word) {
            this.containerId = containerId;
            this.word = word;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(containerId);
            buffer.m_130079_(word);
        }

        static Word read(FriendlyByteBuf buffer) {
            return new Word(buffer.m_130242_(), buffer.m_130260_());
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            // The word is stored before the window id, for the same reason as in Flag.
            Seen.word = word;
            Seen.wordWindow = containerId;
            context.get().setPacketHandled(true);
        }
    }

    /** Asks the server to open the Catalog on a block; ImmortalMenu.open does the checks. */
    public static final class Ask {
        final BlockPos pos;

        public Ask(BlockPos pos) {
            this.pos = pos;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130064_(pos);
        }

        static Ask read(FriendlyByteBuf buffer) {
            return new Ask(buffer.m_130135_());
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // The sender is null when the packet did not come from a player, and then nothing
            // opens.
            if (player != null) ImmortalMenu.open(player, pos);
            context.get().setPacketHandled(true);
        }
    }

    /** A name written on the Points tab. It acts only through the sender's open Catalog, under the checks
     * in ImmortalMenu.name. */
    public static final class Name {
        final String name;
        final boolean add;

        public Name(String name, boolean add) {
            this.name = name;
            this.add = add;
        }

        void write(FriendlyByteBuf buffer) {
            // 16 bounds the name length both here and in read.
            buffer.m_130072_(name, 16);
            buffer.writeBoolean(add);
        }

        static Name read(FriendlyByteBuf buffer) {
            return new Name(buffer.m_130136_(16), buffer.readBoolean());
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();

            // Acts only when the sender's open menu is an ImmortalMenu; otherwise the name is
            // dropped without a reply.
            if (player != null && player.f_36096_ instanceof ImmortalMenu menu)
                menu.name(player, name, add);
            context.get().setPacketHandled(true);
        }
    }

    /** A Catalog button whose id does not fit the game's one-byte button press (buy, jump, unname); the
     * sender's open Catalog handles it as a button press. */
    public static final class Press {
        final int button;

        public Press(int button) {
            this.button = button;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(button);
        }

        static Press read(FriendlyByteBuf buffer) {
            return new Press(buffer.m_130242_());
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            if (player != null && player.f_36096_ instanceof ImmortalMenu menu)
                menu.m_6366_(player, button);
            context.get().setPacketHandled(true);
        }
    }

}
