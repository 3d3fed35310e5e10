package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rules for the Qi-link network, kept free of Minecraft types. The links are a map from switch to
 * its targets (packed block positions), plus a set of switches currently on — a target's charge
 * follows from its switches' states, so this is all a save needs.
 */
public final class QiLinkRules {

    public static final int RANGE = 100;        // blocks
    public static final int MAX_TARGETS = 100;  // per switch

    public static final int LINKED = 1;
    public static final int UNLINKED = 0;
    public static final int FULL = -1;

    private QiLinkRules() {}

    /** Whether the offset lies within {@link #RANGE} blocks (straight-line distance). */
    public static boolean inReach(long dx, long dy, long dz) {
        return dx * dx + dy * dy + dz * dz <= (long) RANGE * RANGE;
    }

    public static long distance(long dx, long dy, long dz) {
        return (long) Math.ceil(Math.sqrt((double) (dx * dx + dy * dy + dz * dz)));
    }

    /**
     * Toggle {@code target} on {@code sw}'s link, reporting what actually happened.
     * Mutates {@code links} in place; emptied inner sets are dropped.
     */
    public static int toggle(Map<Long, Set<Long>> links, long sw, long target) {
        Set<Long> targets = links.get(sw);
        if (targets != null && targets.remove(target)) {
            if (targets.isEmpty()) links.remove(sw);
            return UNLINKED;
        }
        if (targets != null && targets.size() >= MAX_TARGETS) return FULL;
        links.computeIfAbsent(sw, k -> new LinkedHashSet<>()).add(target);
        return LINKED;
    }

    /** Forget {@code target} everywhere. Returns {@code true} iff anything changed. */
    public static boolean dropTarget(Map<Long, Set<Long>> links, long target) {
        boolean changed = false;
        var it = links.entrySet().iterator();
        while (it.hasNext()) {
            Set<Long> targets = it.next().getValue();
            changed |= targets.remove(target);
            if (targets.isEmpty()) it.remove();
        }
        return changed;
    }

    /** Remove {@code sw}'s whole link and its on-state. Returns {@code true} iff anything changed. */
    public static boolean dropSwitch(Map<Long, Set<Long>> links, Set<Long> on, long sw) {
        boolean changed = links.remove(sw) != null;
        return on.remove(sw) || changed;
    }

    public static List<Long> targets(Map<Long, Set<Long>> links, long sw) {
        Set<Long> targets = links.get(sw);
        return targets == null ? List.of() : new ArrayList<>(targets);
    }

    /**
     * Is {@code target} charged — does it belong to any link whose switch is on? Only the switches
     * that are on are visited.
     */
    public static boolean signalled(Map<Long, Set<Long>> links, Set<Long> on, long target) {
        for (long sw : on) {
            Set<Long> targets = links.get(sw);
            if (targets != null && targets.contains(target)) return true;
        }
        return false;
    }

    /** Flatten to {@code [sw, on, n, t1..tn]} runs for the saved data. */
    public static long[] save(Map<Long, Set<Long>> links, Set<Long> on) {
        List<Long> out = new ArrayList<>();
        // Union of linked switches and switches that are on without any link.
        Set<Long> switches = new LinkedHashSet<>(links.keySet());
        switches.addAll(on);
        for (long sw : switches) {
            Set<Long> targets = links.getOrDefault(sw, Set.of());
            out.add(sw);
            out.add(on.contains(sw) ? 1L : 0L);
            out.add((long) targets.size());
            out.addAll(targets);
        }
        long[] run = new long[out.size()];
        for (int i = 0; i < run.length; i++) run[i] = out.get(i);
        return run;
    }

    /** Rebuild from {@link #save}'s runs, refilling {@code links} and {@code on} in place. */
    public static void load(long[] run, Map<Long, Set<Long>> links, Set<Long> on) {
        links.clear();
        on.clear();
        if (run == null) return;
        int i = 0;
        while (i + 3 <= run.length) {
            long sw = run[i];
            boolean lit = run[i + 1] != 0;
            long count = run[i + 2];
            i += 3;
            if (count < 0 || count > MAX_TARGETS) return;  // corrupt — keep what we have
            Set<Long> targets = new LinkedHashSet<>();
            for (long k = 0; k < count && i < run.length; k++) targets.add(run[i++]);
            if (!targets.isEmpty()) links.put(sw, targets);
            if (lit) on.add(sw);
        }
    }

    /**
     * The mode a machine takes when it is linked: a mode whose redstone mode is 0 becomes mode 1,
     * any other mode stays as it is.
     */
    public static int modeWhenLinked(int mode) {
        int answer = MachineRules.redstoneMode(mode);
        return answer == 0 ? 1 : mode;
    }
}
