/*
 * The spirit charge banked on spirit conduits, per level and saved with it. Spirit wires are plain
 * blocks without block entities, so what a run could not hand on is kept here, keyed by the packed
 * position of the conduit it was banked at (SpiritRun banks at the first conduit of a run). take
 * empties a place, keep adds up to a store and says how much it kept, and broken lets a place's
 * charge out as sparks when its conduit goes. Client levels have no bank: of gives null there.
 */
package com.teldavo.blacktech.content;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Spirit charge held on conduits, one amount per conduit place, kept with the level.
 */
public final class WireCharges extends SavedData {

    /** The storage key, and the NBT keys of the two parallel arrays. */
    public static final String NAME = "teldavo_black_tech_wire_charges";
    static final String TAG_PLACES = "Places";
    static final String TAG_CHARGES = "Charges";

    /** Packed place to charge; only positive charges are kept. */
    private final Map<Long, Long> charges = new LinkedHashMap<>();

    public WireCharges() {
    }

    /** The bank of a server level, created on first use; null for a client level or none. */
    public static WireCharges of(Level level) {
        return level instanceof ServerLevel server
                ? server.m_8895_().m_164861_(WireCharges::load, WireCharges::new, NAME)
                : null;
    }

    static WireCharges load(CompoundTag tag) {
        WireCharges out = new WireCharges();
        long[] places = tag.m_128467_(TAG_PLACES);
        long[] amounts = tag.m_128467_(TAG_CHARGES);
        // The arrays pair by index; a shorter one ends the read, and non-positive amounts are dropped.
        for (int i = 0; i < places.length && i < amounts.length; i++) {
            if (amounts[i] > 0L) out.charges.put(places[i], amounts[i]);
        }
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        long[] places = new long[charges.size()];
        long[] amounts = new long[charges.size()];
        int i = 0;
        for (Map.Entry<Long, Long> e : charges.entrySet()) {
            places[i] = e.getKey();
            amounts[i] = e.getValue();
            i++;
        }
        tag.m_128388_(TAG_PLACES, places);
        tag.m_128388_(TAG_CHARGES, amounts);
        return tag;
    }

    /** The charge banked at a place; 0 when none. */
    public long charge(BlockPos pos) {
        if (pos == null) return 0L;
        Long held = charges.get(pos.m_121878_());
        return held == null ? 0L : held;
    }

    /** Empties a place and returns what it held. */
    public long take(BlockPos pos) {
        if (pos == null) return 0L;
        Long held = charges.remove(pos.m_121878_());
        if (held == null) return 0L;
        m_77762_();
        return Math.max(0L, held);
    }

    /**
     * Banks up to {@code amount} at a place beside what it holds, no further than {@code store};
     * returns how much was kept.
     */
    public long keep(BlockPos pos, long amount, long store) {
        if (pos == null) return 0L;
        long at = pos.m_121878_();
        long held = charge(pos);
        long kept = WireRules.kept(amount, held, store);
        if (kept <= 0L) return 0L;
        charges.put(at, held + kept);
        m_77762_();
        return kept;
    }

    /** How many places hold a charge. */
    public int count() {
        return charges.size();
    }

    /**
     * A spirit conduit of {@code grade} at {@code pos} is gone: its banked charge is lost, with
     * sparks sized against what a conduit of that grade holds. Does nothing off the server.
     */
    public static void broken(Level level, BlockPos pos, int grade) {
        WireCharges bank = of(level);
        if (bank == null || pos == null) return;
        long lost = bank.take(pos);
        if (lost > 0L) WireSparks.broken(level, pos, lost, WireRules.store(WireRules.SE, grade));
    }
}
