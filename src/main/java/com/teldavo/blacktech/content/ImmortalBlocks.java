/*
 * Reads and writes the record of an immortal block: upgrade ranks, counters, owner and access
 * list, and item bays. It works on whichever host carries the record: a block entity, the server
 * level's ledger, or an item stack. Callers get a Holder from of() or at(), read the tag through
 * data(), change it, and call changed() so the host is saved. record() and write() turn the tag
 * into an ImmortalRules.Record and back. Ownership and access checks turn the tag's fields into
 * the flags that ImmortalRules combines.
 */
package com.teldavo.blacktech.content;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Access to the record of an immortal block.
 *
 * The record lives either in a block entity's persistent data (reached through
 * a Holder), in a level's ImmortalLedger for blocks without an entity, or on
 * an item stack while the block is carried.
 */
public final class ImmortalBlocks {
    private ImmortalBlocks() {}

    // === block queries ===============================================

    private static final Map<Block, Boolean> KNOWN = new ConcurrentHashMap<>();

    /**
     * Any block of this mod whose registry path starts with "immortal_".
     * The answer is cached per block.
     */
    public static boolean isImmortal(Block block) {
        if (block == null) return false;
        return KNOWN.computeIfAbsent(block, block_ -> {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block_);
            // A block with no registry key yields false, and that false is cached like any other
            // answer.
            return id != null && "teldavo_black_tech".equals(id.m_135827_())
                    && id.m_135815_().startsWith("immortal_");
        });
    }

    public static boolean isImmortal(BlockState state) {
        return state != null && isImmortal(state.m_60734_());
    }

    public static boolean isImmortal(ItemStack stack) {
        // The stack must be non-empty and its item must be a BlockItem whose block is immortal.
        return stack != null && !stack.m_41619_()
                && stack.m_41720_() instanceof BlockItem item && isImmortal(item.m_40614_());
    }

    // === hardness ====================================================

    /**
     * Only grade 4 is changed: very high explosion resistance and blocking
     * pushes by pistons.
     */
    public static BlockBehaviour.Properties guarded(BlockBehaviour.Properties properties, int rank) {
        // Every rank other than 4 returns the same properties object unchanged.
        if (rank != 4) return properties;
        return properties
                .m_155956_(3.6E06F)
                .m_278166_(PushReaction.BLOCK)
                .m_280606_();
    }

    // === wrapping a Holder around whichever host is at hand =========

    /** The host is the block entity's persistent-data tag. */
    public static Holder of(BlockEntity entity) {
        // Every call makes a new wrapper, but key() returns the entity itself, so ImmortalBays
        // finds one shared cache entry for all wrappers of that entity.
        return new Holder() {
            @Override
            public CompoundTag data() {
                CompoundTag own = entity.getPersistentData();
                // Type 10 is a compound tag. A missing record, or one stored as another type, is
                // replaced by an empty compound, so data() always adds a record; peek() reads
                // without doing that.
                if (!own.m_128425_(KEY, 10)) {
                    own.m_128365_(KEY, new CompoundTag());
                }
                return own.m_128469_(KEY);
            }

            @Override
            public void changed() {
                // Marks the block entity changed so its persistent data is saved.
                entity.m_6596_();
            }

            @Override
            public BlockEntity entity() {
                return entity;
            }

            @Override
            public Object key() {
                return entity;
            }
        };
    }

    /**
     * The host of a placed immortal block: its block entity if it has one,
     * otherwise the server level's ImmortalLedger. Null on the client for
     * blocks without an entity.
     */
    public static Holder at(Level level, BlockPos pos) {
        // The immortal check runs first, so a position holding another block gives null even if it
        // has a block entity.
        if (level == null || pos == null || !isImmortal(level.m_8055_(pos))) return null;
        BlockEntity entity = level.m_7702_(pos);
        if (entity != null) return of(entity);
        // Blocks without an entity are reached through the ledger only on a server level.
        return level instanceof ServerLevel server
                ? ImmortalLedger.of(server).holder(server, pos)
                : null;
    }

    /** Key of a block entity's persistent data inside its saved tag. */
    public static final String FORGE_DATA = "ForgeData";

    // === reading ourselves off a host ==============================

    /** Reads the record without creating an empty one. */
    public static CompoundTag peek(BlockEntity entity) {
        if (entity == null) return null;
        CompoundTag own = entity.getPersistentData();
        return own.m_128425_(KEY, 10) ? own.m_128469_(KEY) : null;
    }

    public static int rank(CompoundTag data, String family) {
        // A missing record or rank gives 0, and negative values are clamped to 0. Unlike record(),
        // this does not cap the rank at the family's maximum.
        return data == null ? 0 : Math.max(0, data.m_128469_(RANKS).m_128451_(family));
    }

    public static int rank(BlockEntity entity, String family) {
        return rank(peek(entity), family);
    }

    /** The base capacity raised by the deep_store rank, or the base when there is none. */
    public static long deepStore(BlockEntity entity, long base) {
        int rank = rank(entity, "deep_store");
        // With no deep_store rank the base is returned unchanged, so deepStore(entity, 1000) gives
        // 1000 on such a block.
        return rank <= 0 ? base : ImmortalRules.deepStore(base, rank);
    }

    // === record I/O ==================================================

    public static ImmortalRules.Record record(CompoundTag data) {
        ImmortalRules.Record out = new ImmortalRules.Record();
        // A null tag yields a record with default values, so callers need no null check.
        if (data == null) return out;
        // Negative stored counters are read as 0.
        out.level = Math.max(0, data.m_128454_("Level"));
        out.progress = Math.max(0, data.m_128454_("Progress"));
        out.purse = Math.max(0, data.m_128454_("Purse"));
        out.earned = Math.max(0, data.m_128454_("Earned"));
        CompoundTag ranks = data.m_128469_(RANKS);
        for (String name : ranks.m_128431_()) {
            ImmortalRules.Family family = ImmortalRules.family(name);
            int r = ranks.m_128451_(name);
            // Unknown family names and ranks of 0 or below are dropped, and ranks above the
            // family's maximum are cut to it. Because write() replaces RANKS whole, a read and
            // write removes such entries from the tag.
            if (family != null && r > 0) out.ranks.put(name, Math.min(r, family.ranks));
        }
        return out;
    }

    public static void write(CompoundTag data, ImmortalRules.Record record) {
        data.m_128356_("Level", record.level);
        data.m_128356_("Progress", record.progress);
        data.m_128356_("Purse", record.purse);
        data.m_128356_("Earned", record.earned);
        // Only ranks held in the record survive. Other keys in the tag, such as owner or bays, are
        // left untouched.
        CompoundTag ranks = new CompoundTag();
        for (Map.Entry<String, Integer> entry : record.ranks.entrySet()) {
            ranks.m_128405_(entry.getKey(), entry.getValue());
        }
        data.m_128365_(RANKS, ranks);
    }

    /** Adds what the well rank earns over the given number of seconds. */
    public static void earn(Holder holder, long seconds) {
        if (holder == null || seconds <= 0) return;
        CompoundTag data = holder.data();
        ImmortalRules.Record record = record(data);
        // Earnings are the per-second amount for the well rank multiplied by seconds through
        // ImmortalRules.times. The tag is re-read, updated and written back in one call.
        record.gain(ImmortalRules.times(
                ImmortalRules.earnedPerSecond(record.rank("well")), seconds));
        write(data, record);
        holder.changed();
    }

    // === identity ===================================================

    public static void bind(Holder holder, Player player) {
        if (holder == null) return;
        CompoundTag data = holder.data();
        // The Id is assigned once. The owner is set only on the first call with a player, so later
        // binds never change the owner.
        if (!data.m_128403_(ID)) data.m_128362_(ID, UUID.randomUUID());
        if (!data.m_128403_(OWNER) && player != null) {
            data.m_128362_(OWNER, player.m_20148_());
            data.m_128359_(OWNER_NAME, player.m_36316_().getName());
        }
        // changed() is called even when nothing new was written.
        holder.changed();
    }

    public static boolean isOwner(CompoundTag data, Player player) {
        if (player == null) return false;
        // A record with no data or no owner treats every player as owner, and a null player is
        // never owner.
        return data == null || !data.m_128403_(OWNER) || data.m_128342_(OWNER).equals(player.m_20148_());
    }

    public static boolean isNamed(CompoundTag data, Player player) {
        if (data == null || player == null) return false;
        // Type 8 is a string list. Names are stored lowercased by name(), so the player's name is
        // lowercased before comparing.
        String name = player.m_36316_().getName().toLowerCase(Locale.ROOT);
        ListTag named = data.m_128437_(NAMED, 8);
        for (int i = 0; i < named.size(); i++) {
            if (named.m_128778_(i).equals(name)) return true;
        }
        return false;
    }

    public static boolean isOpen(CompoundTag data) {
        return data != null && data.m_128471_(OPEN);
    }

    public static boolean mayMine(CompoundTag data, Player player) {
        // Combines the three access answers with one extra flag read from the player; a null
        // player gives false for that flag.
        return ImmortalRules.mayMine(isOwner(data, player), isNamed(data, player), isOpen(data),
                player != null && player.m_7500_());
    }

    public static boolean maySpend(CompoundTag data, Player player) {
        return ImmortalRules.maySpend(isOwner(data, player), isNamed(data, player), isOpen(data));
    }

    public static String ownerName(CompoundTag data) {
        return data == null ? "" : data.m_128461_(OWNER_NAME);
    }

    /**
     * Adds or removes a player name on the access list; the list size is
     * capped by the fellowship rank.
     */
    public static boolean name(CompoundTag data, String raw, boolean add) {
        if (data == null || raw == null) return false;
        String name = raw.trim().toLowerCase(Locale.ROOT);
        // For example, " Steve_1 " becomes "steve_1" and is accepted. "a-b", an empty string and
        // names over 16 characters are rejected.
        if (name.isEmpty() || name.length() > NAME_LONGEST || !name.matches("[a-z0-9_]+")) return false;
        ListTag named = data.m_128437_(NAMED, 8);
        int at = -1;
        for (int i = 0; i < named.size(); i++) {
            // Keeps the index of the last match. add never stores a duplicate, so at most one
            // match exists when names are added only here.
            if (named.m_128778_(i).equals(name)) at = i;
        }
        if (add) {
            // Adding fails on a duplicate or when the list is full. If the fellowship rank allows
            // 3 names and 3 are stored, a fourth add returns false.
            if (at >= 0 || named.size() >= ImmortalRules.namedAllowed(rank(data, "fellowship"))) return false;
            named.add(StringTag.m_129297_(name));
        } else {
            if (at < 0) return false;
            named.remove(at);
        }
        // The list is stored back so the change is kept even when no list was stored before.
        data.m_128365_(NAMED, named);
        return true;
    }

    // === the record carried on items =================================

    /** The record carried by an item stack, or null. */
    public static CompoundTag carriedBy(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        return carriedIn(stack.m_41783_());
    }

    /**
     * The record in an item tag: either directly under KEY, or inside the
     * block entity data saved with the item.
     */
    public static CompoundTag carriedIn(CompoundTag tag) {
        if (tag == null) return null;
        // A record stored directly under KEY wins over one saved inside the block entity data.
        if (tag.m_128425_(KEY, 10)) return tag.m_128469_(KEY);
        // BlockEntityTag then ForgeData then KEY is where a block entity's persistent record sits
        // when its data is saved with the item.
        CompoundTag placed = tag.m_128469_("BlockEntityTag").m_128469_(FORGE_DATA);
        return placed.m_128425_(KEY, 10) ? placed.m_128469_(KEY) : null;
    }

    /** Write-once: an item that already carries a record keeps it. */
    public static void carry(ItemStack stack, CompoundTag data) {
        // Null or empty records are never carried.
        if (stack == null || stack.m_41619_() || data == null || data.m_128456_()) return;
        if (carriedBy(stack) != null) return;
        // A copy goes under KEY in the item's tag, so later changes to the source record do not
        // reach the item.
        stack.m_41784_().m_128365_(KEY, data.m_6426_());
    }

    // === cheap reads ================================================

    /** The owner's id, or null when there is none. */
    public static UUID owner(CompoundTag data) {
        return data != null && data.m_128403_(OWNER) ? data.m_128342_(OWNER) : null;
    }

    // === for copying out to other hosts =============================

    /** A copy of the record without its item bays. */
    public static CompoundTag shown(CompoundTag data) {
        // Works on a copy, so the source record keeps its bays; a null record gives an empty
        // compound.
        CompoundTag out = data == null ? new CompoundTag() : data.m_6426_();
        out.m_128473_(BAY_IN);
        out.m_128473_(BAY_OUT);
        out.m_128473_(SATCHEL);
        return out;
    }

    public static long packed(BlockPos pos) {
        // The packed long is the same position form that the conduit passes to Grid.gives.
        return pos.m_121878_();
    }

    // === keys ========================================================

    public static final String KEY = "BlackTechImmortal";

    public static final String OWNER = "Owner";
    public static final String OWNER_NAME = "OwnerName";
    public static final String NAMED = "Named";
    public static final String OPEN = "Open";
    public static final String RANKS = "Ranks";
    public static final String COLOUR = "Colour";
    public static final String FACE = "Face";
    public static final String POINT_NAME = "PointName";
    public static final String ID = "Id";
    public static final String BAY_IN = "BayIn";
    public static final String BAY_OUT = "BayOut";
    public static final String SATCHEL = "Satchel";
    public static final String BANK = "Bank";
    public static final String WORKED = "Worked";
    /**
     * Longest access-list name that name() accepts.
     */
    public static final int NAME_LONGEST = 16;

    /** One host of a record. */
    public interface Holder {
        /**
         * Must return the live record tag, since callers write into it and then call changed().
         */
        CompoundTag data();

        void changed();

        /** The entity this host is, or null for a ledger-held host. */
        BlockEntity entity();

        /** Cache key for this host. */
        Object key();
    }
}
