/*
 * Keeps, per level, a set of networks that each belong to a core position, plus a map from packed
 * places to the network id each one joins. Every mutation goes through changed(), which raises an
 * in-memory version. places() compares against that version to decide when to rebuild its
 * per-network index. Networks, memberships and the next id are written and read back through the
 * tag methods. Ledgers are made on demand, dropped with their network, and never written to the
 * tag.
 */
package com.teldavo.blacktech.content;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Every core with its networks, and which place belongs to which. */
public final class OverseerData extends SavedData {
    /**
     * Key handed to the level's storage lookup in of(ServerLevel), so every caller on one level
     * gets the same instance.
     */
    static final String NAME = "teldavo_black_tech_overseer";

    /** One network: the core it belongs to, what it is called, and its settings. */
    public static final class Net {
        public final int id;
        public final long core;
        String name;
        String first;
        /**
         * Passed through NetworkRules.mode on load and in setMode, so stored values always come
         * from that rule.
         */
        int mode = 0;
        int cap;
        /**
         * -1 means it draws from no network; remove() resets to -1 any network that drew from the
         * removed id.
         */
        int draw = -1;

        Net(final int id, final long core, final String name, final String first) {
            this.id = id;
            this.core = core;
            this.name = name;
            this.first = first;
        }

        public String name() { return this.name; }
        public String first() { return this.first; }
        public int mode() { return this.mode; }
        public int cap() { return this.cap; }
        /** The figure of its cap level. */
        public long capFigure() { return NetworkRules.CAPS[NetworkRules.cap(this.cap)]; }
        public int draw() { return this.draw; }
    }

    private static final String TAG_NETWORKS = "Networks";
    private static final String TAG_ID = "Id";
    private static final String TAG_CORE = "Core";
    private static final String TAG_NAME = "Name";
    private static final String TAG_FIRST = "First";
    private static final String TAG_MODE = "Mode";
    private static final String TAG_CAP = "Cap";
    private static final String TAG_DRAW = "Draw";
    private static final String TAG_PLACES = "Places";
    private static final String TAG_OF = "Of";
    private static final String TAG_NEXT = "Next";

    /**
     * Insertion order is kept, so of(core) and idsOf list a core's networks in creation order, and
     * they are saved in that order.
     */
    private final Map<Integer, Net> networks = new LinkedHashMap<>();
    /**
     * Keys are packed places and values are network ids. The constructor sets the default return
     * to -1, which networkOf and leave rely on to mean "in no network".
     */
    private final Long2IntOpenHashMap members = new Long2IntOpenHashMap();
    /**
     * Only ever grows while running, so a removed id is not handed out again until load recomputes
     * it.
     */
    private int next = 1;
    /**
     * Not saved: it restarts at 0 after load, while placesAt starts at -1, so the first places()
     * call after load always rebuilds.
     */
    private long version;

    private final Map<Integer, NetworkRules.Ledger> ledgers = new HashMap<>();
    private Map<Integer, List<Long>> placesOf = new HashMap<>();
    private long placesAt = -1L;

    public OverseerData() {
        this.members.defaultReturnValue(-1);
    }

    public static OverseerData of(final ServerLevel level) {
        return level.m_8895_().m_164861_(OverseerData::load, OverseerData::new, NAME);
    }

    static OverseerData load(final CompoundTag tag) {
        final OverseerData out = new OverseerData();

        // Reads only compound entries (type 10) from the list.
        final ListTag list = tag.m_128437_(TAG_NETWORKS, 10);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag one = list.m_128728_(i);
            final Net net = new Net(one.m_128451_(TAG_ID), one.m_128454_(TAG_CORE), one.m_128461_(TAG_NAME), one.m_128461_(TAG_FIRST));
            net.mode = NetworkRules.mode(one.m_128451_(TAG_MODE));
            net.cap = NetworkRules.cap(one.m_128451_(TAG_CAP));
            // Draw is always written by m_7176_; a tag without it yields -1, the "draws from
            // nothing" value.
            net.draw = one.m_128441_(TAG_DRAW) ? one.m_128451_(TAG_DRAW) : -1;
            out.networks.put(net.id, net);
        }

        final long[] places = tag.m_128467_(TAG_PLACES);
        final int[] of = tag.m_128465_(TAG_OF);
        // places and of are parallel arrays paired by index; if their lengths differ, the extra
        // tail of the longer one is ignored.
        for (int i = 0; i < places.length && i < of.length; i++) {
            /* A member of a network that is gone joins nothing — it stays out. */
            if (out.networks.containsKey(of[i])) out.members.put(places[i], of[i]);
        }

        // Keeps next above every loaded id even if the stored Next is stale, e.g. stored 3 with
        // network 7 present gives next 8.
        out.next = Math.max(1, tag.m_128451_(TAG_NEXT));
        for (final int id : out.networks.keySet()) out.next = Math.max(out.next, id + 1);
        return out;
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        final ListTag list = new ListTag();
        for (final Net net : this.networks.values()) {
            final CompoundTag one = new CompoundTag();
            one.m_128405_(TAG_ID, net.id);
            one.m_128356_(TAG_CORE, net.core);
            // Null names and first words are written as empty strings.
            one.m_128359_(TAG_NAME, net.name == null ? "" : net.name);
            one.m_128359_(TAG_FIRST, net.first == null ? "" : net.first);
            one.m_128405_(TAG_MODE, net.mode);
            one.m_128405_(TAG_CAP, net.cap);
            one.m_128405_(TAG_DRAW, net.draw);
            list.add(one);
        }
        tag.m_128365_(TAG_NETWORKS, list);

        // Both arrays are filled in the same pass, so places[i] belongs to of[i], the pairing load
        // expects.
        final long[] places = new long[this.members.size()];
        final int[] of = new int[this.members.size()];
        int at = 0;
        for (final Long2IntMap.Entry entry : this.members.long2IntEntrySet()) {
            places[at] = entry.getLongKey();
            of[at] = entry.getIntValue();
            at++;
        }
        tag.m_128388_(TAG_PLACES, places);
        tag.m_128385_(TAG_OF, of);
        tag.m_128405_(TAG_NEXT, this.next);
        return tag;
    }

    private void changed() {
        // Bumping the version is what makes places() drop its cached index.
        this.version++;
        this.m_77762_();
    }

    public long version() {
        return this.version;
    }

    public Net network(final int id) {
        return this.networks.get(id);
    }

    public int networkOf(final long place) {
        return this.members.get(place);
    }

    public boolean any() {
        return !this.members.isEmpty();
    }

    /**
     * Scans every network and compares packed positions, so the cost grows with the total network
     * count. create and firstFor call this on each use.
     */
    public List<Net> of(final BlockPos core) {
        final long at = core.m_121878_();
        final List<Net> out = new ArrayList<>();
        for (final Net net : this.networks.values()) if (net.core == at) out.add(net);
        return out;
    }

    /** The networks of this core, as ids. */
    public int[] idsOf(final BlockPos core) {
        final List<Net> nets = this.of(core);
        final int[] out = new int[nets.size()];
        for (int i = 0; i < out.length; i++) out[i] = nets.get(i).id;
        return out;
    }

    /** A core's first networks — made the first time anyone asks. */
    public void firstFor(final BlockPos core) {
        // Runs only while the core has no networks, so later calls do nothing. create's limit of
        // 10 can stop it early.
        if (!this.of(core).isEmpty()) return;
        for (final String word : NetworkRules.FIRST_NAMES) this.create(core, "", word);
    }

    public Net create(final BlockPos core, final String name, final String first) {
        // A core holds at most 10 networks; past that it returns null without changing anything.
        if (this.of(core).size() >= 10) return null;
        final Net net = new Net(this.next++, core.m_121878_(), name, first);
        this.networks.put(net.id, net);
        this.changed();
        return net;
    }

    public boolean rename(final int id, final String name) {
        final Net net = this.networks.get(id);
        final String kept = NetworkRules.named(name);
        // NetworkRules.named decides the kept name; a null result rejects the rename with no
        // change.
        if (net == null || kept == null) return false;
        net.name = kept;
        // Clears the first word, so the network is known by its new name from then on.
        net.first = "";
        this.changed();
        return true;
    }

    public boolean remove(final int id) {
        if (this.networks.remove(id) == null) return false;
        /* Its places do not leave the world — they only stop belonging to anything. */
        final List<Long> gone = new ArrayList<>();
        for (final Long2IntMap.Entry entry : this.members.long2IntEntrySet()) {
            if (entry.getIntValue() == id) gone.add(entry.getLongKey());
        }
        for (final long place : gone) this.members.remove(place);
        /* Networks that drew from it now draw from nothing. */
        for (final Net net : this.networks.values()) if (net.draw == id) net.draw = -1;
        this.ledgers.remove(id);
        this.changed();
        return true;
    }

    /** Drops every network of a core, with its bookkeeping. */
    public void forgetCore(final BlockPos core) {
        // idsOf returns a fresh array, so removing networks inside this loop does not disturb the
        // iteration.
        for (final int id : this.idsOf(core)) this.remove(id);
    }

    public void setMode(final int id, final int mode) {
        final Net net = this.networks.get(id);
        // Compares against the normalised mode; an unchanged mode returns early without bumping
        // the version.
        if (net == null || net.mode == NetworkRules.mode(mode)) return;
        net.mode = NetworkRules.mode(mode);
        this.changed();
    }

    public void nextCap(final int id) {
        final Net net = this.networks.get(id);
        if (net == null) return;
        // Unlike setMode, this always bumps the version, even when the next cap equals the current
        // one.
        net.cap = NetworkRules.nextCap(net.cap);
        this.changed();
    }

    public void nextDraw(final int id) {
        final Net net = this.networks.get(id);
        if (net == null) return;
        // Only networks of the same core are offered as draw sources; the core's position is
        // rebuilt from the packed net.core.
        net.draw = NetworkRules.nextDraw(id, net.draw, this.idsOf(BlockPos.m_122022_(net.core)));
        this.changed();
    }

    /** A place joins a network; false if the network is unknown or the place is already in it. */
    public boolean join(final long place, final int id) {
        // A place already in another network is moved by the put, since a place maps to one id
        // only.
        if (!this.networks.containsKey(id) || this.members.get(place) == id) return false;
        this.members.put(place, id);
        this.changed();
        return true;
    }

    /** A place stops belonging to anything. */
    public boolean leave(final long place) {
        // remove returns the -1 default for a place that was in no network, so nothing changes in
        // that case.
        if (this.members.remove(place) == -1) return false;
        this.changed();
        return true;
    }

    /** Every place in this network, cached until the data changes. */
    public List<Long> places(final int id) {
        // One rebuild groups every member by id, e.g. {A→1, B→1, C→2} becomes {1:[A,B], 2:[C]}.
        // Calls without an intervening change reuse the same lists.
        if (this.placesAt != this.version) {
            final Map<Integer, List<Long>> out = new HashMap<>();
            for (final Long2IntMap.Entry entry : this.members.long2IntEntrySet()) {
                out.computeIfAbsent(entry.getIntValue(), k -> new ArrayList<>()).add(entry.getLongKey());
            }
            this.placesOf = out;
            this.placesAt = this.version;
        }
        // An id with no places, or an unknown one, gets an immutable empty list.
        return this.placesOf.getOrDefault(id, List.of());
    }

    public NetworkRules.Ledger ledger(final int id) {
        // Created on first request for any id, even one that has no network.
        return this.ledgers.computeIfAbsent(id, k -> new NetworkRules.Ledger());
    }
}
