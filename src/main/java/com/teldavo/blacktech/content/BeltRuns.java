/*
 * Keeps, per server level, the set of live conveyor belts and groups them into runs, chains linked
 * through each belt's next pointer, then moves every run once per tick. join, leave and changed
 * only mark the level's runs stale. The tick handler rebuilds them through read, which links each
 * belt with readNext and take and gathers runs backward from their heads, and then calls move.
 * move sums the run's energy and upkeep, charges it through pay, updates the stall state with show
 * and advances each carrying belt; a belt's front load is passed on by handOn. Belts share state
 * only through the static WORLDS map and the Run objects they point at.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

/**
 * Every belt of a world, wired up: each belt knows the belt it hands its load
 * to, and unbroken chains of belts move together as one <b>run</b>.
 *
 * <p>Runs are moved from a level tick handler that loops over all of their members in a
 * single pass. They are rebuilt only when a belt joins, leaves, or its surroundings change.
 *
 * <p>The belts of a run share their energy: the upkeep of the run is paid out of what its
 * members hold.
 *
 * <p>Everything which touches this class runs on the server thread, so it needs no locking.
 */
public final class BeltRuns {

    /**
     * No instances; everything is static and keyed by level.
     */
    private BeltRuns() {}

    /** A chain of belts which move together. */
    public static final class Run {
        /** Head first, tail last. */
        final List<ConveyorBeltBlockEntity> order = new ArrayList<>();
        /** Do not move before this game time (back-off after a jammed step). */
        long restUntil;
        /** The last moment the run had power. */
        long poweredAt = NEVER;
        /** Whether it is rendered as not running (null = not decided yet). */
        Boolean shown;

        /** Move again at once, ending the back-off. */
        void wake() {
            // Zero is at or below any game time, so the check at the top of move passes on the
            // next tick.
            restUntil = 0L;
        }
    }

    /** A game time standing for "never". */
    static final long NEVER = Long.MIN_VALUE / 2;

    /**
     * Per-level bookkeeping: belts is the only input, and runs is derived from it and rebuilt
     * whenever stale is set.
     */
    private static final class World {
        /** Every belt loaded in this level. */
        final Set<ConveyorBeltBlockEntity> belts = new LinkedHashSet<>();
        /** The runs built from {@link #belts}. Only valid while {@code stale} is false. */
        final List<Run> runs = new ArrayList<>();
        /** Whether {@code runs} is out of date and must be rebuilt before use. */
        boolean stale = true;
    }

    /**
     * Keyed by object identity, so each Level instance gets its own World whatever its equals
     * says; onConveyorServerStopping clears it.
     */
    private static final Map<net.minecraft.world.level.Level, World> WORLDS =
            new IdentityHashMap<>();

    /**
     * Creates the World on first use; only join calls this, so leave, changed and the tick handler
     * never create one.
     */
    private static World of(net.minecraft.world.level.Level level) {
        return WORLDS.computeIfAbsent(level, l -> new World());
    }

    // ---- belts joining and leaving ----

    /** A belt came to life: wire it in and remember to rebuild the runs. */
    static void join(net.minecraft.server.level.ServerLevel level, ConveyorBeltBlockEntity belt) {
        World world = of(level);
        // Set add returns false for a belt already present, so a repeated join does not force a
        // rebuild.
        if (world.belts.add(belt)) world.stale = true;
    }

    /** A belt went away: drop it from the runs and unhook its wiring. */
    static void leave(net.minecraft.server.level.ServerLevel level, ConveyorBeltBlockEntity belt) {
        // Uses get rather than of, so a leave for a level with no belts creates nothing.
        World world = WORLDS.get(level);
        if (world == null) return;
        if (world.belts.remove(belt)) world.stale = true;
        // The links are cleared even when the belt was not registered, so a departed belt keeps no
        // pointer into a run.
        belt.run = null;
        belt.next = null;
    }

    /** Something around a belt changed: the runs must be rebuilt. */
    static void changed(net.minecraft.world.level.Level level) {
        // Ignored when level.m_5776_() is true, and only levels that already hold belts are
        // marked.
        if (level == null || level.m_5776_()) return;
        World world = WORLDS.get(level);
        if (world != null) world.stale = true;
    }

    // ---- moving, every game tick ----

    /** Once per game tick and level, move every run of that level. */
    public static void onConveyorLevelTick(net.minecraftforge.event.TickEvent.LevelTickEvent event) {
        // Only the END phase is handled, so belts step once per tick rather than once per phase.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (!(event.level instanceof net.minecraft.server.level.ServerLevel level)) return;
        World world = WORLDS.get(level);
        if (world == null || world.belts.isEmpty()) return;
        // The rebuild is lazy: any number of join, leave or changed calls within one tick cost a
        // single read.
        if (world.stale) read(level, world);
        long now = level.m_46467_();
        // Every run is offered a step; move itself returns early for runs still backing off.
        for (Run run : world.runs) move(level, run, now);
    }

    /** Drop everything at server stop so nothing leaks into the next world. */
    public static void onConveyorServerStopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
        WORLDS.clear();
    }

    // ---- wiring ----

    /** Where this belt's load goes. */
    private static void readNext(net.minecraft.server.level.ServerLevel level,
            ConveyorBeltBlockEntity belt) {
        // Reset first, so a belt whose search finds nothing keeps no link or nextTakes from an
        // earlier read.
        belt.next = null;
        belt.nextTakes = -1;
        net.minecraft.core.Direction facing = belt.facing();
        int shape = belt.shape();
        net.minecraft.core.BlockPos pos = belt.m_58899_();
        // A shape 3 belt looks only at the position ahead shifted by m_7494_, passed as height 1;
        // other shapes never check that position.
        if (shape == 3) {
            take(level, belt, pos.m_121945_(facing).m_7494_(), facing, 1);
            return;
        }
        net.minecraft.core.BlockPos ahead = pos.m_121945_(facing);
        // The position ahead at height 0 wins; the one below it, height -1, is tried only when the
        // first is refused.
        if (take(level, belt, ahead, facing, 0)) return;
        take(level, belt, ahead.m_7495_(), facing, -1);
    }

    private static boolean take(net.minecraft.server.level.ServerLevel level,
            ConveyorBeltBlockEntity belt, net.minecraft.core.BlockPos at,
            net.minecraft.core.Direction facing, int height) {
        // A position for which m_46749_ is false is never linked, so the belt has no next until a
        // later rebuild.
        if (!level.m_46749_(at)) return false;
        // Only a belt block entity whose m_58901_ is false can receive a load.
        if (!(level.m_7702_(at) instanceof ConveyorBeltBlockEntity there) || there.m_58901_()) {
            return false;
        }
        net.minecraft.core.Direction theirs = there.facing();
        // from relates this belt's facing to the receiver's: 0 for the same direction, 1 when it
        // equals theirs.m_122427_(), 2 when it equals theirs.m_122428_(). Any other facing, such
        // as the opposite one, gives -1 and no link.
        int from = facing == theirs ? 0
                : facing == theirs.m_122427_() ? 1
                : facing == theirs.m_122428_() ? 2 : -1;
        if (from < 0) return false;
        // BeltRules.takes decides from the receiver's shape, the side and the height whether it
        // accepts. -1 refuses; any other value is kept as nextTakes, and handOn later turns it
        // into an entry point with BeltRules.entry.
        int takes = BeltRules.takes(there.shape(), from, height);
        if (takes == -1) return false;
        belt.next = there;
        belt.nextTakes = takes;
        return true;
    }

    /** Rebuild the run lists: a belt joins the run it points at, or heads one. */
    private static void read(net.minecraft.server.level.ServerLevel level, World world) {
        // Cleared at the start, so the level counts as rebuilt after this one pass.
        world.stale = false;
        world.runs.clear();

        // Belts whose m_58901_ is true are pruned through the iterator, so the set can shrink
        // while it is being walked.
        for (java.util.Iterator<ConveyorBeltBlockEntity> it = world.belts.iterator(); it.hasNext();) {
            if (it.next().m_58901_()) it.remove();
        }

        Map<ConveyorBeltBlockEntity, List<ConveyorBeltBlockEntity>> feeders = new HashMap<>();
        for (ConveyorBeltBlockEntity belt : world.belts) {
            readNext(level, belt);
            // A link to a belt outside this level's set is dropped, so runs never reach
            // unregistered belts.
            if (belt.next != null && !world.belts.contains(belt.next)) belt.next = null;
            if (belt.next != null) {
                // feeders is the reverse of next: for each belt, the list of belts that hand it
                // their load. gather uses it to walk upstream.
                feeders.computeIfAbsent(belt.next, b -> new ArrayList<>()).add(belt);
            }
        }

        Set<ConveyorBeltBlockEntity> placed = new HashSet<>();
        for (ConveyorBeltBlockEntity belt : world.belts) {
            // A belt with no next is the downstream end of a chain, so it heads a run of
            // everything upstream of it.
            if (belt.next == null) world.runs.add(gather(belt, feeders, placed));
        }
        // Belts left over lie on a loop, lead into one, or were cut off a full run; a loop is
        // headed at its member with the lowest packed position.
        while (placed.size() < world.belts.size()) for (ConveyorBeltBlockEntity belt
                : world.belts) {
            if (placed.contains(belt)) continue;
            // Follows next from a leftover belt. The walk stops at a dead end, at a belt seen
            // twice in this walk or at a belt already placed.
            ConveyorBeltBlockEntity at = belt;
            Set<ConveyorBeltBlockEntity> walked = new HashSet<>();
            while (at != null && walked.add(at) && !placed.contains(at)) at = at.next;
            // If the walk stopped on a belt it had already seen, at lies on a loop that is not yet
            // placed.
            if (at == null || placed.contains(at)) {
                // The walk did not end on a loop of its own.
                world.runs.add(gather(belt, feeders, placed));
                continue;
            }
            // Picks the loop member with the smallest m_121878_ packed position, so a loop gets
            // the same head on every rebuild. For a loop A, B, C with packed values 5, 2 and 9,
            // the head is B.
            ConveyorBeltBlockEntity head = at;
            for (ConveyorBeltBlockEntity ring = at.next; ring != null && ring != at;
                    ring = ring.next) {
                if (ring.m_58899_().m_121878_() < head.m_58899_().m_121878_()) head = ring;
            }
            // Gathering from the loop head places the loop and every branch feeding into it, so
            // its other members are skipped as placed later on.
            world.runs.add(gather(head, feeders, placed));
        }
    }

    /** Walk a run from its head back up every belt that feeds into one of its members. */
    private static Run gather(ConveyorBeltBlockEntity head,
            Map<ConveyorBeltBlockEntity, List<ConveyorBeltBlockEntity>> feeders,
            Set<ConveyorBeltBlockEntity> placed) {
        // A breadth-first walk against the flow: the head, then its feeders, then theirs. This
        // gives order its head-first arrangement.
        Run run = new Run();
        java.util.ArrayDeque<ConveyorBeltBlockEntity> queue = new java.util.ArrayDeque<>();
        queue.add(head);
        // placed is shared by every gather of one read, so no belt ends up in two runs, and a
        // loop's walk stops when it comes back round to the head.
        placed.add(head);
        // The walk stops once the run holds 1000 belts; belts still queued are unplaced again so
        // they head runs of their own.
        while (!queue.isEmpty() && run.order.size() < 1000) {
            ConveyorBeltBlockEntity at = queue.poll();
            run.order.add(at);
            // Keep the latest power time of the runs the members used to belong to.
            if (at.run != null && at.run != run) {
                // A fresh Run starts at NEVER, so taking the maximum keeps a rebuild from making a
                // recently powered run look stalled.
                run.poweredAt = Math.max(run.poweredAt, at.run.poweredAt);
            }
            at.run = run;
            for (ConveyorBeltBlockEntity feeder : feeders.getOrDefault(at,
                    java.util.List.of())) {
                // Set add returns false for a belt already placed, which stops revisits on loops
                // and where chains merge.
                if (placed.add(feeder)) queue.add(feeder);
            }
        }
        placed.removeAll(queue);
        return run;
    }

    // ---- moving ----

    private static void move(net.minecraft.server.level.ServerLevel level, Run run, long now) {
        // A run still backing off after a jammed step does nothing this tick; it neither pays
        // upkeep nor updates its display.
        if (now < run.restUntil) return;

        // What the run needs this step (upkeep of the belts carrying) and what it holds.
        long due = 0L;
        // held counts every live member's energy. due counts only members that are not held and
        // that BeltRules.carrying reports as carrying, judged from their loads and bodyAt, so idle
        // belts cost nothing.
        long held = 0L;
        for (ConveyorBeltBlockEntity belt : run.order) {
            if (belt.m_58901_()) continue;
            held = BeltRules.plus(held, belt.energy);
            if (!belt.held() && BeltRules.carrying(!belt.loads.isEmpty(), now, belt.bodyAt)) {
                due = BeltRules.plus(due, BeltRules.draw(belt.grade()));
            }
        }

        // The whole due amount is taken or none of it. If the run cannot afford it, no energy is
        // spent and no belt advances this tick.
        boolean paid = BeltRules.affords(held, due);
        if (paid && due > 0L) {
            pay(run, due);
        }

        // A stalled run shows as not running.
        if (BeltRules.powered(held, due)) run.poweredAt = now;
        // poweredAt advances only while BeltRules.powered holds, so BeltRules.stalled judges by
        // the last tick the run had power, not by this tick alone.
        show(level, run, BeltRules.stalled(now, run.poweredAt));

        boolean carrying = false;
        boolean moved = false;
        // Every belt with loads is told whether to halt; it advances only when upkeep was paid and
        // the belt is not held.
        for (ConveyorBeltBlockEntity belt : run.order) {
            if (belt.loads.isEmpty() || belt.m_58901_()) continue;
            carrying = true;
            // Without power the belt halts.
            belt.halt(!paid);
            // A held belt does not advance.
            if (paid && !belt.held()) {
                moved |= advance(level, belt);
            }
        }
        // tell runs for every member, empty or not, after all moves of the run. Then a run that
        // carried but moved nothing sets restUntil ten ticks ahead, and retries only after that or
        // after wake.
        for (ConveyorBeltBlockEntity belt : run.order) belt.tell();

        // Carrying, but nothing moved: back off for a while.
        if (carrying && !moved) run.restUntil = now + 10L;
    }

    /** Take the run's upkeep, spread over the members which have any spare. */
    private static void pay(Run run, long due) {
        // Snapshot of member energy, indexed like order; members whose m_58901_ is true count as
        // empty, so nothing is charged to them.
        long[] stores = new long[run.order.size()];
        for (int i = 0; i < stores.length; i++) {
            ConveyorBeltBlockEntity belt = run.order.get(i);
            stores[i] = belt.m_58901_() ? 0L : belt.energy;
        }
        // BeltRules.pay returns the stores after the charge, in the same order.
        long[] after = BeltRules.pay(due, stores);
        for (int i = 0; i < after.length; i++) {
            // Only members whose energy changed are written back and marked with m_6596_.
            if (after[i] != stores[i]) {
                ConveyorBeltBlockEntity belt = run.order.get(i);
                belt.energy = after[i];
                belt.m_6596_();
            }
        }
    }

    /** Flip every member of the run only when its rendered state has to change. */
    private static void show(net.minecraft.server.level.ServerLevel level, Run run, boolean stalled) {
        // shown caches the last state applied. It is null on a new Run, so after a rebuild the
        // first call always checks every member.
        if (run.shown != null && run.shown == stalled) return;
        run.shown = stalled;
        for (ConveyorBeltBlockEntity belt : run.order) {
            // Belts already in the wanted state, or whose block state lacks STALLED, are left
            // alone, so only real changes reach the level.
            if (belt.m_58901_() || belt.stalled() == stalled) continue;
            net.minecraft.world.level.block.state.BlockState state = belt.m_58900_();
            if (!state.m_61138_(ConveyorBeltBlock.STALLED)) continue;
            level.m_7731_(belt.m_58899_(),
                    state.m_61124_(ConveyorBeltBlock.STALLED, stalled), 18);
        }
    }

    /**
     * The belt's run at a glance: the number of belts, the energy they hold and their
     * upkeep a second; {@code [belts, stored, upkeepPerSecond]}.
     */
    static long[] figures(ConveyorBeltBlockEntity belt) {
        // A belt not yet in a run reports on itself alone.
        Run run = belt.run;
        List<ConveyorBeltBlockEntity> belts = run == null
                ? List.of(belt) : run.order;
        long held = 0L;
        long draws = 0L;
        for (ConveyorBeltBlockEntity one : belts) {
            if (one.m_58901_()) continue;
            held = BeltRules.plus(held, one.energy);
            draws = BeltRules.plus(draws, BeltRules.drawASecond(one.grade()));
        }
        // The count is the list size, including members whose m_58901_ is true, while held and
        // draws skip those members.
        return new long[]{belts.size(), held, draws};
    }

    /**
     * Move one belt's loads, the front one first, so each stops behind the one ahead.
     *
     * @return whether any load actually moved
     */
    private static boolean advance(net.minecraft.server.level.ServerLevel level,
            ConveyorBeltBlockEntity belt) {
        // Loads are kept front first, so ahead holds the position of the load just moved and
        // BeltRules.moved keeps each later load behind it.
        int speed = BeltRules.speed(belt.grade());
        boolean moved = false;
        int ahead = -1; // no load ahead of the first
        for (int i = 0; i < belt.loads.size(); i++) {
            ConveyorBeltBlockEntity.Load load = belt.loads.get(i);
            int was = load.at;
            load.at = BeltRules.moved(load.at, speed, ahead);
            if (load.at != was) moved = true;
            // Only the front load, with no load ahead, can leave the belt, and only once its
            // position reaches 1000.
            if (ahead == -1 && load.at >= 1000) {
                int before = load.stack.m_41613_();
                // leftOver is the part of this step past the end, worked out from the position
                // before the move; handOn passes it to the next belt's arrive.
                if (handOn(level, belt, load, BeltRules.leftOver(was, speed))) {
                    // After a removal, i steps back and ahead is not updated, so the next load
                    // becomes the front with no load ahead and may also leave in this tick.
                    belt.loads.remove(i--);
                    belt.changed();
                    moved = true;
                    continue;
                }
                // Half-fed: the output took part of it; it stands by until the rest fits
                if (load.stack.m_41613_() != before) {
                    // A partly taken stack still counts as movement, so the run does not back off
                    // while an output drains it.
                    belt.changed();
                    moved = true;
                }
            }
            // A front load that could not leave stays at 1000 or beyond and becomes the limit for
            // the loads behind it.
            ahead = load.at;
        }
        if (moved) belt.m_6596_();
        return moved;
    }

    /**
     * Hand a load at the end of a belt over to whatever comes next: the belt in front
     * of it, an inventory, or an item entity dropped over the edge.
     */
    private static boolean handOn(net.minecraft.server.level.ServerLevel level,
            ConveyorBeltBlockEntity belt, ConveyorBeltBlockEntity.Load load, int leftOver) {
        // The next belt, if it is still there.
        ConveyorBeltBlockEntity next = belt.next;
        // When the linked belt is present, its arrive alone decides; nothing is dropped or
        // inserted elsewhere even if it refuses.
        if (next != null && !next.m_58901_()) {
            return next.arrive(
                    load.stack, BeltRules.entry(belt.nextTakes), leftOver);
        }
        net.minecraft.core.Direction facing = belt.facing();
        net.minecraft.core.BlockPos end = belt.m_58899_().m_121945_(facing);
        // Mirrors readNext: a shape 3 belt hands on to the position ahead shifted by m_7494_.
        if (belt.shape() == 3) end = end.m_7494_();
        if (!level.m_46749_(end)) return false; // unloaded chunk: wait until it comes back

        // A container catches the drop.
        net.minecraft.world.level.block.entity.BlockEntity there = level.m_7702_(end);
        // Belts are excluded here, so a belt ahead that refused the link gets nothing, and the
        // load waits because nothing is dropped where a block entity stands.
        if (there != null && !(there instanceof ConveyorBeltBlockEntity)) {
            net.minecraftforge.items.IItemHandler taker = there
                    .getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER,
                            facing.m_122424_())
                    .orElse(null);
            if (taker != null) {
                // Inserted for real through the side facing back at the belt. The remainder
                // replaces the load's stack, which stays at the end until nothing is left.
                ItemStack rest = net.minecraftforge.items.ItemHandlerHelper.insertItem(taker, load.stack, false);
                load.stack = rest;
                return rest.m_41619_();
            }
        }

        // Open space ahead: drop the load as an item entity moving at the belt's speed.
        net.minecraft.world.level.block.state.BlockState block = level.m_8055_(end);
        // A drop needs no block entity at the end and m_83281_() true on the shape from m_60812_;
        // otherwise false keeps the load waiting.
        if (there == null && block.m_60812_(level, end).m_83281_()) {
            // Where the load leaves the belt, turned into world axes
            double[] laid = BeltRules.ride(belt.shape(), 1000);
            // ride gives the leaving point at position 1000 in belt-local coordinates. turned
            // rotates its first and third values by the facing's quarters into world x and z,
            // while the height laid[1] is used as it is.
            double[] turned = BeltRules.turned(laid[0], laid[2],
                    com.teldavo.blacktech.content.ConveyorBeltBlock.quarters(facing));
            net.minecraft.core.BlockPos pos = belt.m_58899_();
            // The belt's step per tick as a share of the 1000 units a load crosses; speed 50 gives
            // 0.05 along the facing's x and z.
            double pace = BeltRules.speed(belt.grade()) / 1000.0;
            // how far past the belt's end the item starts
            double clear = 4.0 / 16.0;
            net.minecraft.world.entity.item.ItemEntity dropped =
                    new net.minecraft.world.entity.item.ItemEntity(level,
                            pos.m_123341_() + turned[0] + facing.m_122429_() * clear,
                            pos.m_123342_() + laid[1] + 3.0 / 16.0,
                            pos.m_123343_() + turned[1] + facing.m_122431_() * clear,
                            load.stack, facing.m_122429_() * pace, 0.0, facing.m_122431_() * pace);
            dropped.m_32060_();
            level.m_7967_(dropped);
            // The load now belongs to the entity, so returning true makes advance remove it from
            // the belt.
            return true;
        }
        return false;
    }
}
