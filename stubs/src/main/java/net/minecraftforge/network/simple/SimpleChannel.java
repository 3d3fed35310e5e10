// Stand-in for Forge's `SimpleChannel` (host): a channel of indexed message classes. A message sent is encoded into
// a FriendlyByteBuf, decoded again and handed to its handler on the receiving side, all in this process.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private final ResourceLocation name;
    private final String version;
    private final boolean accepted;
    private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String version, boolean accepted) {
        this.name = name;
        this.version = version;
        this.accepted = accepted;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, null);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        add(new Message<>(index, messageType, encoder, decoder, messageConsumer, null));
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> direction) {
        add(new Message<>(index, messageType, encoder, decoder, messageConsumer, direction.orElse(null)));
    }

    private void add(Message<?> message) {
        if (byIndex.putIfAbsent(message.index, message) != null) {
            throw new IllegalArgumentException("Message index " + message.index + " is already used on channel " + name);
        }
        byClass.put(message.type, message);
    }

    /** From the local client to the server: handled with the local player as sender. */
    public <M> void sendToServer(M message) {
        // Forge sends the message over the connection to the server, but this stub encodes,
        // decodes and calls the handler right away on the calling thread, with the local player as
        // sender.
        deliver(message, NetworkDirection.PLAY_TO_SERVER, NetworkRegistry.localPlayer());
    }

    /** From the server to the clients the target reaches (the local client, when it is reached). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        if (!NetworkRegistry.clientPresent() || !target.reaches(NetworkRegistry.localPlayer())) return;
        deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** Encodes and decodes a message as sending would, returning the decoded copy. */
    @SuppressWarnings("unchecked")
    public <M> M roundTrip(M message) {
        Message<M> registered = (Message<M>) byClass.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        if (registered.encoder != null) registered.encoder.accept(message, buffer);
        return registered.decoder == null ? message : registered.decoder.apply(buffer);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) byClass.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        // The stub checks once, when the channel is made, whether its own version passes both
        // predicates, and drops every message if it does not. Forge compares the two sides'
        // versions during the connection handshake.
        if (!accepted) {
            LOGGER.warn("Channel {} refused its own version {}; message {} dropped", name, version, message.getClass().getSimpleName());
            return;
        }
        if (registered.direction != null && registered.direction != direction) {
            LOGGER.warn("Message {} on channel {} is for {}, not {}; dropped", message.getClass().getSimpleName(), name, registered.direction, direction);
            return;
        }
        if (direction == NetworkDirection.PLAY_TO_SERVER && sender == null) {
            LOGGER.warn("Message {} on channel {} has no server to go to; dropped", message.getClass().getSimpleName(), name);
            return;
        }
        M received = roundTrip(message);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        if (registered.consumer != null) registered.consumer.accept(received, () -> context);
    }

    private static final class Message<M> {
        final int index;
        final Class<M> type;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        final NetworkDirection direction;

        Message(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                BiConsumer<M, Supplier<NetworkEvent.Context>> consumer, NetworkDirection direction) {
            this.index = index;
            this.type = type;
            this.encoder = encoder;
            this.decoder = decoder;
            this.consumer = consumer;
            this.direction = direction;
        }
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs as is and marks the message handled itself. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        /** The handler runs on the main thread; the message counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.add(new Message<>(id, type, encoder, decoder, consumer, direction));
        }
    }
}
