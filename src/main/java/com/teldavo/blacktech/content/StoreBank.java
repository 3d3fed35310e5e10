/*
 * Keeps one store's view of the bank it belongs to: how many banking stores of the same block form
 * its connected row, what the row holds, and what it can hold. Every store calls the static tick.
 * Every 20 calls on the server, it evens holdings with each higher-positioned neighbour of the
 * same cap. Once the cached totals are 20 game ticks old, it floods across the row to recount
 * them. The flood writes the same figures into every store it reaches, so one store's read serves
 * the whole row.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The store bank: identical stores standing side by side work as one account. Once a second each store
 * levels what it holds with its higher neighbours of the same cap, and the row's totals are read again
 * once they are a second old.
 */
public final class StoreBank {

    /**
     * Starts at 1, so a store that has never been read counts as lone.
     */
    private int stores = 1;
    private long held;
    private long most;
    /**
     * Starts 20 below zero so the first read is not held back by the age check at game time 0.
     */
    private long readAt = -20;
    /**
     * Per-store call counter; it resets to 0 each time it reaches 20.
     */
    private int clock;

    public int stores() {
        return stores;
    }

    public boolean inBank() {
        return stores > 1;
    }

    /** What the whole row holds. */
    public long held() {
        return held;
    }

    /** What the whole row can hold. */
    public long most() {
        return most;
    }

    /** The tier line for a row of {@code stores}, or null for a lone store.
     *
     *  @param stores the row count
     *  @return the tier line, or null for the unbanked one */
    public static Component line(long stores) {
        if (stores <= 1) return null;
        // Clamps the count to int range before choosing the tier word and the keep. For example, 9
        // stores give the grand key with arguments 9 and keeps(9).
        int n = (int) Math.min(Integer.MAX_VALUE, stores);
        return Component.m_237110_("window.teldavo_black_tech.store_bank."
                + StoreBankRules.TIER_WORDS.get(StoreBankRules.tier(n)), new Object[] {n, StoreBankRules.keeps(n)});
    }

    /** Kept from a toll paying {@code taken}: the whole toll if unbanked, the bank's keep otherwise. */
    public long kept(long taken) {
        return inBank() ? StoreBankRules.kept(taken, stores) : taken;
    }

    /** Levels the store with its neighbours and rereads the row, once a second, on the server only.
     *
     *  @param store the calling Store */
    public static <T extends BlockEntity & Banked> void tick(T store) {
        StoreBank bank = store.bank();
        // The counter belongs to each store, so stores placed at different times act on different
        // ticks.
        if (++bank.clock < 20) return;
        bank.clock = 0;
        Level level = store.m_58904_();
        // On the client, or with no level, the counter resets but nothing else happens.
        if (level == null || level.f_46443_) return;
        if (!store.banks()) {
            // A store that does not bank stands alone.
            bank.stores = 1;
            bank.held = store.bankHeld();
            bank.most = store.bankMost();
            bank.readAt = level.m_46467_();
            return;
        }
        BlockPos pos = store.m_58899_();
        for (var dir : net.minecraft.core.Direction.values()) {
            BlockPos other = pos.m_121945_(dir);
            if (other.compareTo(pos) <= 0) continue; // only the lower position answers for the pair
            Banked n = neighbour(level, store, other);
            // Only neighbours with the same cap share their holdings evenly.
            if (n == null || n.bankMost() != store.bankMost()) continue;
            // The pair's total is split with the calling store taking the odd unit, so holdings 7
            // and 2 become 5 and 4. Repeated cycles spread holdings along a row a step at a time.
            long[] merged = StoreBankRules.even(store.bankHeld(), n.bankHeld());
            store.bankHold(merged[0]);
            n.bankHold(merged[1]);
        }
        // Every store in a row shares the readAt a flood wrote, so a row is usually flooded about
        // once per 20 game ticks in total, not once per store.
        if (level.m_46467_() - bank.readAt < 20) return;
        read(level, store);
    }

    private static Banked neighbour(Level level, BlockEntity self, BlockPos pos) {
        if (!level.m_46749_(pos)) return null;
        BlockEntity got = level.m_7702_(pos);
        // A neighbour must be a Banked entity of exactly the caller's block.
        if (!(got instanceof Banked n) || !got.m_58900_().m_60713_(self.m_58900_().m_60734_())) return null;
        return n.banks() ? n : null; // a store that does not bank sits in no row
    }

    private static <T extends BlockEntity & Banked> void read(Level level, T store) {
        java.util.ArrayDeque<BlockEntity> queue = new java.util.ArrayDeque<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        java.util.List<Banked> live = new java.util.ArrayList<>();
        queue.add(store);
        seen.add(store.m_58899_());
        // Flood over neighbouring stores, up to the largest bank.
        while (!queue.isEmpty() && live.size() < StoreBankRules.MOST) {
            BlockEntity at = queue.poll();
            live.add((Banked) at);
            for (Direction dir : Direction.values()) {
                BlockPos next = at.m_58899_().m_121945_(dir);
                // seen blocks a position from being checked twice; the start is added up front for
                // the same reason.
                if (seen.add(next)) {
                    Banked n = neighbour(level, store, next);
                    if (n != null) queue.add((BlockEntity) n);
                }
            }
        }
        long pooledHeld = 0, pooledMost = 0;
        for (Banked n : live) {
            // Saturating sums keep a very large row from wrapping to a negative total.
            pooledHeld = StoreBankRules.plus(pooledHeld, n.bankHeld());
            pooledMost = StoreBankRules.plus(pooledMost, n.bankMost());
        }
        long now = level.m_46467_();
        for (Banked n : live) {
            StoreBank nb = n.bank();
            // Only stores the flood reached are updated; stores beyond the cap keep their older
            // figures.
            nb.stores = live.size();
            nb.held = pooledHeld;
            nb.most = pooledMost;
            nb.readAt = now;
        }
    }

    /** What a store needs from itself for the bank to read it. */
    public interface Banked {
        long bankHeld();
        long bankMost();
        /**
         * Sets this store's own holding; the evening step writes both halves of a pair through it.
         */
        void bankHold(long held);
        /**
         * A store answering false is read alone and never joins or bridges a row.
         */
        boolean banks();

        StoreBank bank();
    }
}
