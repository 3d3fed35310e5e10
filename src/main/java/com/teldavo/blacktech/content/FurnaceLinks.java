/*
 * Persists, per level, which store blocks each target block may draw from, keyed by the target's
 * position as a long and kept in link order. linkMarked is the only path that adds links. It
 * checks the item's mark, the world, the store block, the distance, duplicates and the per-target
 * limit, then records the link with the player's UUID and calls m_77762_. clear and unlinkAll
 * remove a target's whole list, and linksOf hands readers a copy. load and m_7176_ convert the map
 * to and from a list of compounds, each holding a target, a long array of sources and a parallel
 * list of owner UUIDs.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.BroadbandConfig;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The stores a cultivation furnace may take its fuel and its stock from.
 *
 * <p>Each link carries who made it, so the furnace can tell whose stores it
 * is offered.
 */
public class FurnaceLinks extends SavedData {
    /**
     * The key under which of() finds or creates the level's data. Changing it means links already
     * saved are no longer found.
     */
    public static final String NAME = "teldavo_black_tech_furnace_links";

    private static final String TAG_LINKS = "Links";
    private static final String TAG_TARGET = "Target";
    private static final String TAG_SOURCES = "Sources";
    private static final String TAG_BY = "By";

    /** One stores block, and who linked it. */
    public record Link(BlockPos source, UUID by) {}

    /** Target block -> the stores it may take from, in the order they were linked. */
    private final Map<Long, List<Link>> links = new LinkedHashMap<>();

    public static FurnaceLinks of(ServerLevel level) {
        // Each ServerLevel gets its own instance, either read through load or created empty with
        // the no-argument constructor.
        return level.m_8895_().m_164861_(FurnaceLinks::load,
                FurnaceLinks::new, NAME);
    }

    static FurnaceLinks load(CompoundTag tag) {
        FurnaceLinks out = new FurnaceLinks();
        // 10 = compound tags, 11 = int arrays (UUIDs)
        ListTag list = tag.m_128437_(TAG_LINKS, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            long[] sources = one.m_128467_(TAG_SOURCES);
            ListTag by = one.m_128437_(TAG_BY, 11);
            List<Link> each = new ArrayList<>();
            for (int s = 0; s < sources.length; s++) {
                // Sources and owners are paired by index. A source with no owner entry still
                // loads, with the UUID built here as its owner.
                UUID who = s < by.size()
                        ? NbtUtils.m_129233_(by.get(s))
                        : new UUID(0, 0);
                each.add(new Link(BlockPos.m_122022_(sources[s]), who));
            }
            // Targets with an empty source list are dropped on load, so an empty list left in the
            // map does not survive a reload.
            if (!each.isEmpty()) {
                out.links.put(one.m_128454_(TAG_TARGET), each);
            }
        }
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, List<Link>> e : links.entrySet()) {
            CompoundTag one = new CompoundTag();
            one.m_128356_(TAG_TARGET, e.getKey());
            long[] sources = new long[e.getValue().size()];
            ListTag by = new ListTag();
            for (int s = 0; s < sources.length; s++) {
                // Both lists are written at the same index for each link, so load can pair them
                // again.
                sources[s] = e.getValue().get(s).source().m_121878_();
                by.add(NbtUtils.m_129226_(e.getValue().get(s).by()));
            }
            one.m_128388_(TAG_SOURCES, sources);
            one.m_128365_(TAG_BY, by);
            list.add(one);
        }
        tag.m_128365_(TAG_LINKS, list);
        return tag;
    }

    /** Every stores block {@code target} may take from. */
    public List<Link> linksOf(BlockPos target) {
        // The key must be the same long form used when saving and linking. List.copyOf gives an
        // unmodifiable copy, so callers cannot change the stored list.
        return List.copyOf(links.getOrDefault(target.m_121878_(),
                List.of()));
    }

    /** Cuts every link of {@code target} and reports how many. */
    int clear(BlockPos target) {
        // Only an actual removal calls m_77762_. Clearing a target with no links reports 0 and
        // leaves the data unmarked.
        List<Link> gone = links.remove(target.m_121878_());
        if (gone != null) {
            m_77762_();
        }
        return gone == null ? 0 : gone.size();
    }

    /** Whether a block is one stores can be linked to. */
    public static boolean target(BlockEntity entity) {
        return entity instanceof AlchemyCoreBlockEntity
                || entity instanceof RefiningCoreBlockEntity
                || entity instanceof FormationCorePlateBlockEntity
                || entity instanceof StorageCoreBlockEntity
                || entity instanceof MeridianUplinkBlockEntity;
    }

    /**
     * @return whether the item carries a mark other than the target itself,
     *         in which case the click was taken as a link attempt.
     */
    static boolean linkMarked(ItemStack stack, ServerLevel level, BlockPos target,
                              Player player) {
        String ns = "teldavo_black_tech";
        String world = SignalLinkItem.markedWorld(stack);
        // An item with no marked world is not a link attempt, so the click falls through to the
        // caller. The same holds when the mark is the target itself.
        if (world.isEmpty()) {
            return false;
        }
        BlockPos source = SignalLinkItem.markedPlace(stack);
        if (source.equals(target)) {
            return false;
        }
        // From here on, every failure tells the player and returns true, so the click counts as
        // handled. The mark's world must equal this level's key as a string.
        if (!world.equals(level.m_46472_().m_135782_().toString())) {
            say(player, Component.m_237115_(
                    "message." + ns + ".signal_link.other_world"));
            return true;
        }
        // The source must be loaded and accepted by StoreGroups.inventory.
        if (!level.m_46749_(source)
                || !StoreGroups.inventory(level, source)) {
            say(player, Component.m_237115_(
                    "message." + ns + ".signal_link.furnace_not_inventory"));
            return true;
        }
        // The block now at the source must still have the registry id recorded in the mark, so a
        // block replaced since marking is refused.
        ResourceLocation there = ForgeRegistries.BLOCKS.getKey(
                level.m_8055_(source).m_60734_());
        if (there == null
                || !there.toString().equals(SignalLinkItem.markedBlock(stack))) {
            say(player, Component.m_237115_(
                    "message." + ns + ".signal_link.gone"));
            return true;
        }
        long dx = source.m_123341_() - target.m_123341_();
        long dy = source.m_123342_() - target.m_123342_();
        long dz = source.m_123343_() - target.m_123343_();
        int reach = BroadbandConfig.linkReach();
        // BroadbandRules.linkHolds judges the offset against linkReach(). The same test in
        // FurnaceStorage later decides which group members count.
        if (!BroadbandRules.linkHolds(dx, dy, dz, reach)) {
            // The reported distance is the straight-line length rounded up: offsets 3, 4, 0 show
            // 5, and 1, 1, 1 show 2.
            say(player, Component.m_237110_(
                    "message." + ns + ".signal_link.furnace_far",
                    ScreenRules.figure((long) Math.ceil(
                            Math.sqrt(dx * (double) dx + dy * (double) dy
                                    + dz * (double) dz))),
                    ScreenRules.figure(reach)));
            return true;
        }
        FurnaceLinks all = FurnaceLinks.of(level);
        // The target's list is created before the duplicate and limit checks. A refused link can
        // therefore leave an empty list, which saving writes and load discards.
        List<Link> mine = all.links.computeIfAbsent(target.m_121878_(),
                k -> new ArrayList<>());
        Component furnace = level.m_8055_(target).m_60734_().m_49954_();
        Component name = level.m_8055_(source).m_60734_().m_49954_();
        for (Link link : mine) {
            if (link.source().equals(source)) {
                say(player, Component.m_237110_(
                        "message." + ns + ".signal_link.furnace_already",
                        name, furnace));
                return true;
            }
        }
        // This check comes after the duplicate test, so re-linking a known store on a full target
        // reports the duplicate instead.
        if (mine.size() >= BroadbandConfig.links()) {
            say(player, Component.m_237110_(
                    "message." + ns + ".signal_link.furnace_full",
                    furnace,
                    ScreenRules.figure(BroadbandConfig.links())));
            return true;
        }
        // The player's UUID becomes the link's owner. player must be non-null here, because it is
        // used without the check that say makes.
        mine.add(new Link(source.m_7949_(), player.m_20148_()));
        all.m_77762_();
        // On success the player is told the new link count; failures go through say instead.
        player.m_5661_(Component.m_237110_(
                "message." + ns + ".signal_link.furnace_linked",
                furnace, name, ScreenRules.figure(mine.size())),
                false);
        return true;
    }

    /** Cuts every link of {@code target} and tells the player how many went. */
    static void unlinkAll(ServerLevel level, BlockPos target,
                          Player player) {
        // clear's count is reported even when it is 0. player is used directly here, so it must be
        // non-null.
        int gone = FurnaceLinks.of(level).clear(target);
        Component furnace = level.m_8055_(target).m_60734_().m_49954_();
        player.m_5661_(Component.m_237110_(
                "message.teldavo_black_tech.signal_link.furnace_unlinked",
                furnace, ScreenRules.figure(gone)), false);
    }

    private static void say(Player player, Component line) {
        if (player != null) {
            player.m_5661_(line, true);
        }
    }
}
