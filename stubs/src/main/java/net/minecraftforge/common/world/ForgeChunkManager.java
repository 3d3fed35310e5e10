// Stand-in for Forge's `ForgeChunkManager` (host): chunks a mod keeps loaded, by owner block, per level. The
// stand-in levels keep every chunk they hold, so a ticket is bookkeeping the mod reads back; at server start the
// host runs each mod's validation callback (validateTickets) so stale tickets can be removed.
package net.minecraftforge.common.world;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ForgeChunkManager {
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new LinkedHashMap<>();
    /** level -> mod id -> owner -> tickets. */
    private static final Map<ServerLevel, Map<String, Map<BlockPos, Tickets>>> TICKETS = new WeakHashMap<>();

    public static synchronized void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    /** Adds (add true) or removes the ticket of owner for chunk (chunkX, chunkZ); true when that changed anything. */
    public static synchronized boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        Map<BlockPos, Tickets> byOwner = TICKETS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(modId, m -> new LinkedHashMap<>());
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        if (add) {
            Tickets tickets = byOwner.computeIfAbsent(owner.m_7949_(), o -> new Tickets(new LongOpenHashSet(), new LongOpenHashSet()));
            return (ticking ? tickets.ticking() : tickets.nonTicking()).add(chunk);
        }
        Tickets tickets = byOwner.get(owner);
        if (tickets == null) return false;
        boolean removed = (ticking ? tickets.ticking() : tickets.nonTicking()).remove(chunk);
        if (tickets.isEmpty()) byOwner.remove(owner);
        return removed;
    }

    /** Whether some ticket keeps this chunk of the level loaded. */
    public static synchronized boolean isForced(ServerLevel level, int chunkX, int chunkZ) {
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ);
        for (Map<BlockPos, Tickets> byOwner : TICKETS.getOrDefault(level, Map.of()).values()) {
            for (Tickets t : byOwner.values()) if (t.ticking().contains(chunk) || t.nonTicking().contains(chunk)) return true;
        }
        return false;
    }

    /** Host side: runs every mod's callback with that mod's tickets in this level. */
    public static void validateTickets(ServerLevel level) {
        Map<String, LoadingValidationCallback> callbacks;
        synchronized (ForgeChunkManager.class) {
            callbacks = new LinkedHashMap<>(CALLBACKS);
        }
        callbacks.forEach((modId, callback) -> callback.validateTickets(level, new TicketHelper(level, modId)));
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** The two chunk sets of one owner: chunks loaded without ticking and chunks kept ticking. */
    public record Tickets(LongSet nonTicking, LongSet ticking) {
        boolean isEmpty() {
            return nonTicking.isEmpty() && ticking.isEmpty();
        }
    }

    public static class TicketHelper {
        private final ServerLevel level;
        private final String modId;

        TicketHelper(ServerLevel level, String modId) {
            this.level = level;
            this.modId = modId;
        }

        /** The owners of this mod's block tickets in the level, with their chunks. */
        public Map<BlockPos, Tickets> getBlockTickets() {
            synchronized (ForgeChunkManager.class) {
                Map<BlockPos, Tickets> held = TICKETS.getOrDefault(level, Map.of()).getOrDefault(modId, Map.of());
                return Collections.unmodifiableMap(new LinkedHashMap<>(held));
            }
        }

        public void removeAllTickets(BlockPos owner) {
            synchronized (ForgeChunkManager.class) {
                Map<BlockPos, Tickets> held = TICKETS.getOrDefault(level, Map.of()).get(modId);
                if (held != null) held.remove(owner);
            }
        }

        public void removeTicket(BlockPos owner, long chunk, boolean ticking) {
            synchronized (ForgeChunkManager.class) {
                Map<BlockPos, Tickets> held = TICKETS.getOrDefault(level, Map.of()).get(modId);
                Tickets t = held == null ? null : held.get(owner);
                if (t == null) return;
                (ticking ? t.ticking() : t.nonTicking()).remove(chunk);
                if (t.isEmpty()) held.remove(owner);
            }
        }
    }
}
