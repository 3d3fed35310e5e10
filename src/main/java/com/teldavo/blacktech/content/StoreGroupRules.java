/*
 * Holds groups of packed positions in a map from each group's main position to its member list,
 * with the main always first in its list. Finding a position's group scans every list, so the cost
 * grows with the total member count. tie and untie edit the map in place and report a code. save
 * and load flatten it to a long array and back, dropping any group of fewer than two.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The group's arithmetic, without Minecraft. Groups are keyed by their main position and list their
 * members as packed positions; a position belongs to at most one group.
 */
public final class StoreGroupRules {

    private StoreGroupRules() {
    }

    /** How far, in blocks, a tie reaches. */
    public static final int REACH = 30;

    /** The most members one group holds. */
    public static final int MOST_TIED = 100;

    /** Codes. */
    public static final int TIED = 1, ALREADY = 2, FULL = -1, FAR = -2, OTHER_GROUP = -3, SAME = -4,
            UNTIED = 3, NOT_TIED = -5;

    public static boolean inReach(long dx, long dy, long dz) {
        // Compares squared distance so no square root is needed. The reach is inclusive: exactly
        // 30 blocks along one axis is in reach.
        return dx * dx + dy * dy + dz * dz <= REACH * (long) REACH;
    }

    /** The real gap for the refusal to quote (Euclid, rounded up). */
    public static long distance(long dx, long dy, long dz) {
        // An offset of 3, 4, 0 quotes 5; 30.1 blocks is quoted as 31.
        return (long) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    /** The main of the group holding {@code pos}, or {@code null} for a block on its own. */
    public static Long mainOf(Map<Long, List<Long>> groups, long pos) {
        for (var entry : groups.entrySet()) if (entry.getValue().contains(pos)) return entry.getKey();
        return null;
    }

    public static List<Long> members(Map<Long, List<Long>> groups, long pos) {
        Long main = mainOf(groups, pos);
        // A lone position counts as a group of one. Groups get a copy, so callers cannot edit the
        // stored list.
        return main == null ? List.of(pos) : List.copyOf(groups.get(main));
    }

    /** The key a position is charged under: its group's main if it has one, its own otherwise. */
    public static long anchor(Map<Long, List<Long>> groups, long pos) {
        Long main = mainOf(groups, pos);
        return main == null ? pos : main;
    }

    /** Tie {@code other} to the group {@code anchor} is in. {@link #TIED} or {@link #ALREADY} on success,
     *  negative = refused. */
    public static int tie(Map<Long, List<Long>> groups, long anchor, long other, boolean inReach) {
        // Checks run in a fixed order: same position, then whether other already has a group, then
        // reach. So a block already in the anchor's group answers ALREADY even when out of reach.
        if (anchor == other) return SAME;
        Long markedMain = mainOf(groups, anchor);
        Long otherMain = mainOf(groups, other);
        // A member of another group is never taken over.
        if (otherMain != null) return otherMain.equals(markedMain) ? ALREADY : OTHER_GROUP;
        if (!inReach) return FAR;
        // An anchor in no group founds a new one keyed by itself, with itself listed first.
        if (markedMain == null) {
            List<Long> fresh = new ArrayList<>();
            fresh.add(anchor);
            fresh.add(other);
            groups.put(anchor, fresh);
            return TIED;
        }
        List<Long> ring = groups.get(markedMain);
        // The cap counts the main too, so a group of 100 refuses another member.
        if (ring.size() >= MOST_TIED) return FULL;
        ring.add(other);
        return TIED;
    }

    /** Drop {@code pos} from its group: the rest forms a new group if two or more remain, dissolves
     *  otherwise. Returns {@link #UNTIED}, or {@link #NOT_TIED} if {@code pos} was in no group. */
    public static int untie(Map<Long, List<Long>> groups, long pos) {
        Long main = mainOf(groups, pos);
        if (main == null) return NOT_TIED;
        // The list is copied before the edit. Passing the long pos boxes it, so remove takes out
        // that value, not an index.
        List<Long> ring = new ArrayList<>(groups.remove(main));
        ring.remove(pos);
        // Removing the main re-keys the rest: [A, B, C] losing A becomes key B with [B, C]. A pair
        // losing either member dissolves entirely.
        if (ring.size() >= 2) groups.put(ring.get(0), ring); // the first one left becomes the main
        return UNTIED;
    }

    public static int size(Map<Long, List<Long>> groups, long pos) {
        Long main = mainOf(groups, pos);
        // Gives 0 for an ungrouped position, whereas members lists a lone position by itself.
        return main == null ? 0 : groups.get(main).size();
    }

    /** The groups as one run: for each group of two or more, its size, then that many members. */
    public static long[] save(Map<Long, List<Long>> groups) {
        List<Long> out = new ArrayList<>();
        // Groups {A:[A,B], C:[C,D,E]} save as [2, A, B, 3, C, D, E].
        for (List<Long> ring : groups.values()) { if (ring.size() < 2) continue; out.add((long) ring.size()); out.addAll(ring); }
        long[] array = new long[out.size()];
        for (int i = 0; i < array.length; i++) array[i] = out.get(i);
        return array;
    }

    public static void load(long[] saved, Map<Long, List<Long>> groups) {
        groups.clear();
        if (saved == null) return;
        // Reads count-prefixed runs; a truncated final run keeps only the members actually
        // present.
        for (int i = 0; i < saved.length; ) {
            long count = saved[i++];
            if (count < 0 || count > MOST_TIED) return; // a corrupt run loses the rest
            List<Long> ring = new ArrayList<>();
            for (long c = 0; c < count && i < saved.length; c++) {
                long member = saved[i++];
                // Duplicates, and positions already placed in an earlier group, are dropped, so
                // each position stays in at most one group.
                if (!ring.contains(member) && mainOf(groups, member) == null) ring.add(member);
            }
            // A run left with fewer than two members is dropped, but reading continues with the
            // next run.
            if (ring.size() >= 2) groups.put(ring.get(0), ring);
        }
    }
}
