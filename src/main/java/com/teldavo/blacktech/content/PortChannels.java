/*
 * Keeps one process-wide map from channel keys to the ports on each channel. Ports join and leave
 * by the key that key(owner, channel) builds. on hands back a snapshot list, and the whole map is
 * wiped when the server stops. A port must leave with the same key it joined under, or it stays
 * listed on the old channel.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * Which {@link ItemPortBlockEntity ports} share a channel. A channel belongs to its owner:
 * two owners' channels of the same name are two channels.
 */
public final class PortChannels {

    private PortChannels() {}

    /** channel key -> the ports on it, in the order they joined. */
    private static final Map<String, Set<ItemPortBlockEntity>> CHANNELS = new HashMap<>();

    /**
     * The key of an owner's named channel; {@code null} when the owner or the name is missing,
     * which names no channel.
     */
    static String key(UUID owner, String channel) {
        // The key is the owner's UUID text, a slash, then the name. For example, two owners'
        // channels both named "a" get different keys.
        return owner == null || channel == null ? null : owner + "/" + channel;
    }

    /** Puts a port on a channel; a {@code null} key does nothing. */
    static void join(ItemPortBlockEntity port, String key) {
        if (key != null) {
            // A set, so a port that joins twice is listed once; LinkedHashSet keeps the join order
            // that on returns.
            CHANNELS.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(port);
        }
    }

    /** Takes a port off a channel, dropping the channel once it is empty. */
    static void leave(ItemPortBlockEntity port, String key) {
        if (key == null) {
            return;
        }
        Set<ItemPortBlockEntity> on = CHANNELS.get(key);
        if (on == null) {
            return;
        }
        on.remove(port);
        if (on.isEmpty()) {
            // Empty channels are dropped so the map holds only channels that have ports.
            CHANNELS.remove(key);
        }
    }

    /** A copy of the ports on a channel; empty for a {@code null} or unknown key. */
    static List<ItemPortBlockEntity> on(String key) {
        Set<ItemPortBlockEntity> on = key == null ? null : CHANNELS.get(key);
        // Returns a copy, so callers can join or leave while walking the list.
        return on == null ? List.of() : new ArrayList<>(on);
    }

    public static void onConveyorChannelsStopping(ServerStoppingEvent event) {
        // Forget every channel so none carries over into the next world.
        CHANNELS.clear();
    }
}
