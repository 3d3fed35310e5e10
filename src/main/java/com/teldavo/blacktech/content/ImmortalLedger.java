/*
 * Keeps server-wide immortal block data as one SavedData in the overworld's data storage. Loose
 * data sits under "dimension|packedPos" string keys and is handed out through Holder objects,
 * taken on break or listed per level. Points are kept by id and can be replaced, marked gone or
 * removed. Every change calls m_77762_ so the data is saved, and m_7176_ and load convert both
 * maps to and from the "Loose" and "Points" tags.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data of immortal blocks, stored with the overworld. It holds <b>loose</b> data of
 * immortal blocks without a block entity, keyed by dimension and position, and <b>points</b>,
 * keyed by id.
 */
public final class ImmortalLedger extends SavedData {

    /**
     * Name under which the overworld's data storage keeps this ledger.
     */
    public static final String NAME = "teldavo_black_tech_immortal";

    /** Loose block data, keyed by dimension id and packed position. */
    private final Map<String, CompoundTag> loose = new LinkedHashMap<>();

    /**
     * A point keeps its world as a dimension id string and its position packed into a long; place
     * unpacks it back into a BlockPos.
     */
    public record Point(UUID id, UUID owner, String world, long pos, String name, boolean gone) {
        public BlockPos place() {
            return BlockPos.m_122022_(pos);
        }
    }

    /** Points by id. */
    private final Map<UUID, Point> points = new LinkedHashMap<>();

    /**
     * Every level resolves to the same server-wide ledger.
     */
    public static ImmortalLedger of(ServerLevel level) {
        return of(level.m_7654_());
    }

    /** The server-wide ledger, kept in the overworld's data storage. */
    public static ImmortalLedger of(net.minecraft.server.MinecraftServer server) {
        // Loads the ledger through load if it is stored, or else creates an empty one, under NAME.
        return server.m_129783_().m_8895_().m_164861_(
                ImmortalLedger::load, ImmortalLedger::new, NAME);
    }

    /**
     * Keys look like the dimension id, "|", then the packed position; looseIn and ImmortalGuard
     * build the same format.
     */
    private static String key(ServerLevel level, BlockPos pos) {
        return level.m_46472_().m_135782_() + "|" + pos.m_121878_();
    }

    /** A holder for the loose data at a position; the data is created on first access. */
    public ImmortalBlocks.Holder holder(ServerLevel level, BlockPos pos) {
        final String key = key(level, pos);
        // The key is computed once; data() adds an empty tag on first read, so even a bare read
        // leaves an entry in the map.
        return new ImmortalBlocks.Holder() {
            @Override
            public CompoundTag data() {
                return loose.computeIfAbsent(key, k -> new CompoundTag());
            }

            @Override
            public void changed() {
                // Reading or editing data() does not mark the ledger dirty; callers call changed()
                // for their edits to be saved.
                ImmortalLedger.this.m_77762_();
            }

            @Override
            public net.minecraft.world.level.block.entity.BlockEntity entity() {
                // A null entity marks the holder as loose data.
                return null;
            }

            @Override
            public Object key() {
                return key;
            }
        };
    }

    /** Removes and returns the loose data at a position, or null if there is none. */
    public CompoundTag take(ServerLevel level, BlockPos pos) {
        // The ledger is marked dirty only when something was actually removed.
        final CompoundTag out = loose.remove(key(level, pos));
        if (out != null) {
            m_77762_();
        }
        return out;
    }

    /** Stores a copy of the data as the loose data at a position. */
    public void put(ServerLevel level, BlockPos pos, CompoundTag data) {
        // A copy is stored so the caller's later edits do not reach the ledger.
        loose.put(key(level, pos), data.m_6426_());
        m_77762_();
    }

    /** The positions with loose data in the given level. */
    public List<BlockPos> looseIn(ServerLevel level) {
        // The trailing "|" keeps one dimension id from matching another that only starts with it.
        final String prefix = level.m_46472_().m_135782_() + "|";
        final List<BlockPos> out = new java.util.ArrayList<>();
        for (final String key : loose.keySet()) {
            if (key.startsWith(prefix)) {
                // The text after the prefix is the packed position, parsed back into a BlockPos.
                out.add(BlockPos.m_122022_(Long.parseLong(key.substring(prefix.length()))));
            }
        }
        return out;
    }

    /** Records a point; ignored when the id, owner or world is missing. */
    public void point(java.util.UUID id, java.util.UUID owner, ServerLevel level, BlockPos pos, String name) {
        point(id, owner, level.m_46472_().m_135782_().toString(), pos.m_121878_(), name);
    }

    public void point(java.util.UUID id, java.util.UUID owner, String world, long pos, String name) {
        // A missing id, owner or world drops the call silently.
        if (id == null || owner == null || world == null) {
            return;
        }
        // A null name is stored as empty text, gone starts false, and an existing point with the
        // same id is replaced.
        points.put(id, new Point(id, owner, world, pos, name == null ? "" : name, false));
        m_77762_();
    }

    public void unpoint(java.util.UUID id) {
        // A null id or an unknown id changes nothing and does not mark the ledger dirty.
        if (id != null && points.remove(id) != null) {
            m_77762_();
        }
    }

    /** Marks a point as gone. */
    public void gone(java.util.UUID id) {
        final Point p = points.get(id);
        // An unknown or already gone point is left as it is; otherwise the record is replaced with
        // gone set to true.
        if (p != null && !p.gone()) {
            points.put(id, new Point(p.id(), p.owner(), p.world(), p.pos(), p.name(), true));
            m_77762_();
        }
    }

    /** The points listed for an owner, as decided by {@link ImmortalRules#listFor}. */
    public List<Point> pointsOf(java.util.UUID owner, java.util.UUID self) {
        // A null owner gives an empty list without asking ImmortalRules.
        if (owner == null) {
            return new ArrayList<>();
        }
        // ImmortalRules.listFor gets a copy of the points and string forms of owner, id and self;
        // self may be null.
        return ImmortalRules.listFor(new ArrayList<>(points.values()), p -> p.owner().toString(),
                p -> p.id().toString(), owner.toString(), self == null ? null : self.toString());
    }

    public Point point(java.util.UUID id) {
        return id == null ? null : points.get(id);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each loose tag is copied under its string key into one "Loose" compound.
        final CompoundTag kept = new CompoundTag();
        for (final Map.Entry<String, CompoundTag> entry : loose.entrySet()) {
            kept.m_128365_(entry.getKey(), entry.getValue().m_6426_());
        }
        tag.m_128365_("Loose", kept);
        // Points are written as a list of compounds in insertion order.
        final net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (final Point p : points.values()) {
            final CompoundTag one = new CompoundTag();
            one.m_128362_("Id", p.id());
            one.m_128362_("Owner", p.owner());
            one.m_128359_("World", p.world());
            one.m_128356_("Pos", p.pos());
            one.m_128359_("Name", p.name());
            one.m_128379_("Gone", p.gone());
            list.add(one);
        }
        tag.m_128365_("Points", list);
        return tag;
    }

    public static ImmortalLedger load(CompoundTag tag) {
        final ImmortalLedger book = new ImmortalLedger();
        final CompoundTag kept = tag.m_128469_("Loose");
        for (final String key : kept.m_128431_()) {
            // Tags read from disk go into the map as they are, without a copy.
            book.loose.put(key, kept.m_128469_(key));
        }
        // 10 is the compound tag type.
        final net.minecraft.nbt.ListTag list = tag.m_128437_("Points", 10);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag one = list.m_128728_(i);
            if (!one.m_128403_("Id") || !one.m_128403_("Owner")) {
                continue; // entries without id or owner are skipped
            }
            // A missing World or Name reads as empty text, a missing Pos as 0 and a missing Gone
            // as false.
            final Point p = new Point(one.m_128342_("Id"), one.m_128342_("Owner"),
                    one.m_128461_("World"), one.m_128454_("Pos"), one.m_128461_("Name"),
                    one.m_128471_("Gone"));
            book.points.put(p.id(), p);
        }
        return book;
    }
}
