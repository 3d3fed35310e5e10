/*
 * Keeps a static per-level registry of projector block entities and a per-level table of digs in
 * progress, and sends block and click events to the projectors whose hold covers the affected
 * position. Projectors join through loaded and leave through gone. The event handlers find their
 * targets with around, which filters the registry by m_58901_() and holds. Dig tracking is shared
 * state: onHoloLeftClick records start times, onHoloBreak and STOP/ABORT clicks remove them, and
 * breaking reads them with a 600-tick cutoff. Both maps are keyed by Level identity and are
 * dropped together when that level unloads.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps track of the loaded projectors per server level and tells them when a block they hold
 * may have changed:
 * <ul>
 *   <li>{@link BlockEvent.NeighborNotifyEvent} at a held position;</li>
 *   <li>{@link BlockEvent.BreakEvent} at a position where a dig was in progress;</li>
 *   <li>{@link PlayerInteractEvent.LeftClickBlock} start, and stop/abort of a tracked dig.</li>
 * </ul>
 * Each touch only reaches the projectors {@linkplain #around holding} the position and is noted
 * through {@link HoloProjectorBlockEntity#touched}.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HoloWatch {
    private HoloWatch() {}

    /** Loaded projectors per server level, in insertion order. */
    private static final Map<Level, Set<HoloProjectorBlockEntity>> LOADED = new IdentityHashMap<>();
    /** Digs in progress per level: packed pos &rarr; game time of the start click. */
    private static final Map<Level, Map<Long, Long>> BREAKING = new IdentityHashMap<>();

    /** A projector loaded on the server. */
    static void loaded(HoloProjectorBlockEntity projector) {
        // Registers only when m_58904_() is a Level and m_5776_() is false; otherwise the call
        // does nothing. Because the set is a LinkedHashSet, adding the same projector again is a
        // no-op, and iteration follows the order of first registration.
        Level level = projector.m_58904_();
        if (level == null || level.m_5776_()) return;
        LOADED.computeIfAbsent(level, l -> new LinkedHashSet<>()).add(projector);
    }

    /** A projector went away. Keeps {@link #LOADED} from holding stale refs. */
    static void gone(HoloProjectorBlockEntity projector) {
        // Unlike loaded, there is no m_5776_() check here. Removing from a level that has no set,
        // or a projector that is not in the set, does nothing.
        Level level = projector.m_58904_();
        if (level == null) return;
        Set<HoloProjectorBlockEntity> set = LOADED.get(level);
        if (set != null) set.remove(projector);
    }

    /** Loaded projectors whose hold contains {@code pos} in {@code level}. */
    static List<HoloProjectorBlockEntity> around(Level level, BlockPos pos) {
        // An absent or empty set returns the immutable List.of(). Otherwise the result is a new
        // list, so callers act on the projectors without iterating the registry set itself.
        Set<HoloProjectorBlockEntity> set = LOADED.get(level);
        if (set == null || set.isEmpty()) return List.of();
        List<HoloProjectorBlockEntity> out = new ArrayList<>();
        for (HoloProjectorBlockEntity projector : set) {
            // Projectors for which m_58901_() is true are skipped even while still registered.
            if (!projector.m_58901_() && projector.holds(pos)) out.add(projector);
        }
        return out;
    }

    /** Every loaded projector in {@code level}. */
    static List<HoloProjectorBlockEntity> loadedIn(Level level) {
        Set<HoloProjectorBlockEntity> set = LOADED.get(level);
        // Copies the set, so the returned list does not change when projectors later load or go.
        return set == null ? List.of() : new ArrayList<>(set);
    }

    /** Loaded projectors in {@code level} within {@code reach} of {@code at}, nearest first. */
    static List<HoloProjectorBlockEntity> near(Level level, net.minecraft.world.phys.Vec3 at, double reach) {
        Set<HoloProjectorBlockEntity> set = LOADED.get(level);
        if (set == null || set.isEmpty()) return List.of();
        List<HoloProjectorBlockEntity> out = new ArrayList<>();
        for (HoloProjectorBlockEntity projector : set) {
            if (projector.m_58901_()) continue;
            // Distances are compared squared, so no square root is taken. A reach of 20 admits
            // squared distances up to 400.0, with the boundary included.
            if (net.minecraft.world.phys.Vec3.m_82512_(projector.m_58899_()).m_82557_(at) <= reach * reach) {
                out.add(projector);
            }
        }
        // The sort recomputes each distance. Projectors at equal distance keep the set's insertion
        // order, because List.sort is stable.
        out.sort(java.util.Comparator.comparingDouble(
                p -> net.minecraft.world.phys.Vec3.m_82512_(p.m_58899_()).m_82557_(at)));
        return out;
    }

    /** {@code true} if a dig is in progress on {@code pos} &mdash; a {@code START} was observed
     *  with no later {@code STOP}/{@code ABORT}, at most 600 ticks ago. */
    static boolean breaking(Level level, BlockPos pos) {
        Map<Long, Long> map = BREAKING.get(level);
        if (map == null) return false;
        // Positions are keyed by their packed m_121878_() long, the same key that onHoloLeftClick
        // and onHoloBreak use. For example, a dig started at game time 1000 still counts at 1600
        // but not at 1601.
        Long since = map.get(pos.m_121878_());
        // A dig left unfinished counts as over after 600 ticks.
        return since != null && level.m_46467_() - since <= 600L;
    }

    /** Tells every loaded projector holding {@code pos} that it was touched (server only). */
    private static void touched(LevelAccessor accessor, BlockPos pos) {
        // Accessors that are not a ServerLevel are ignored, so projectors are only told on the
        // server.
        if (!(accessor instanceof ServerLevel level)) return;
        for (HoloProjectorBlockEntity projector : around(level, pos)) projector.touched(pos);
    }

    /** Something changed next to a position &rarr; touch it. */
    @SubscribeEvent
    public static void onHoloNeighbourNotify(BlockEvent.NeighborNotifyEvent event) {
        // Every neighbour notification is passed on, whether or not a dig was tracked there.
        touched(event.getLevel(), event.getPos());
    }

    /** A block was broken where a dig was in progress &rarr; clear the dig and touch it. */
    @SubscribeEvent
    public static void onHoloBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The map is absent if no left click has been seen in this level, and then nothing is
        // touched.
        Map<Long, Long> map = BREAKING.get(level);
        // remove()'s return doubles as the guard ŌĆö touch only when a break was actually in progress.
        if (map != null && map.remove(event.getPos().m_121878_()) != null) touched(level, event.getPos());
    }

    /** Dig start, or stop/abort of a tracked dig &rarr; touch it. */
    @SubscribeEvent
    public static void onHoloLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        PlayerInteractEvent.LeftClickBlock.Action action = event.getAction();
        // The level's dig map is created on any left click, including one whose action is then
        // ignored.
        Map<Long, Long> map = BREAKING.computeIfAbsent(level, l -> new HashMap<>());
        if (action == PlayerInteractEvent.LeftClickBlock.Action.START) {
            // Note when the dig started so stale ones time out.
            map.put(pos.m_121878_(), level.m_46467_());
        } else if (action == PlayerInteractEvent.LeftClickBlock.Action.STOP
                || action == PlayerInteractEvent.LeftClickBlock.Action.ABORT) {
            // A STOP or ABORT at a position with no recorded start returns early without touching
            // anything, the same guard onHoloBreak uses.
            if (map.remove(pos.m_121878_()) == null) return;
        } else {
            return;
        }
        // Reached for every START, including a repeated START that overwrites the earlier time,
        // and for a STOP/ABORT that cleared a tracked dig.
        touched(level, pos);
    }

    /** Drop a level's registry when it unloads so a re-entered dimension starts clean. */
    @SubscribeEvent
    public static void onHoloLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof Level level)) return;
        // Both maps are identity-keyed, so this drops exactly this Level instance's projectors and
        // digs; the projectors are not told.
        LOADED.remove(level);
        BREAKING.remove(level);
    }
}
