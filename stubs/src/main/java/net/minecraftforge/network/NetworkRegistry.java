// Stand-in for Forge's `NetworkRegistry` (host): makes the mod's channels; the host tells it who the local client's
// player is, whether a client runs, and which executor is the main thread.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static volatile Executor mainThread = Runnable::run;
    private static volatile Supplier<ServerPlayer> localPlayer = () -> null;
    private static volatile boolean clientPresent = true;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        boolean accepted = clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
        SimpleChannel channel = new SimpleChannel(name, version, accepted);
        if (CHANNELS.putIfAbsent(name, channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " already registered.");
        }
        return channel;
    }

    public static Map<ResourceLocation, SimpleChannel> channels() {
        return Map.copyOf(CHANNELS);
    }

    /** Host side: where main-thread work runs (default: at once, on the calling thread). */
    public static void setMainThread(Executor executor) {
        mainThread = executor;
    }

    public static Executor mainThread() {
        return mainThread;
    }

    /** Host side: the server-side player of the local client (the sender of client-to-server messages). */
    public static void setLocalPlayer(Supplier<ServerPlayer> player) {
        localPlayer = player;
    }

    public static ServerPlayer localPlayer() {
        return localPlayer.get();
    }

    /** Host side: whether a client runs in this process to receive server-to-client messages. */
    public static void setClientPresent(boolean present) {
        clientPresent = present;
    }

    public static boolean clientPresent() {
        return clientPresent;
    }
}
