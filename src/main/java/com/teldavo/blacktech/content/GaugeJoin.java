/*
 * Regroups a wall of neighbouring detectors into rectangular screens on the server. A
 * breadth-first fill from one detector collects every alike detector in the plane set by its
 * facing, keyed by (u, v) offsets from it, up to 400 cells. GaugeRules.join splits those cells
 * into rectangles, and joined gives each detector its offset and the size of its rectangle. after
 * is the entry point for a changed block: it starts around from each alike neighbour and skips
 * neighbours that an earlier call in the same loop already covered.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Joins neighbouring oxygen detectors into screens: finds the wall of alike
 * detectors, lets {@link GaugeRules#join} split it into rectangles, and tells
 * each detector its place in its rectangle.
 */
public final class GaugeJoin {

    private GaugeJoin() {}

    /** The four sides the join spreads over, as {@code (u, v)} steps. */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * The direction of increasing {@code u} for a facing: counter-clockwise of
     * a horizontal facing, east otherwise.
     */
    public static Direction right(Direction facing) {
        return facing.m_122434_().m_122479_() ? facing.m_122428_() : Direction.EAST;
    }

    /** The block a screen cell lives at, for a detector at {@code origin}. */
    static BlockPos step(BlockPos origin, Direction right, int u, int v) {
        return origin.m_5484_(right, u).m_5484_(Direction.DOWN, v);
    }

    /** The live detector at a position, or null when there is none or its chunk is not loaded. */
    static OxygenDetectorBlockEntity at(Level level, BlockPos pos) {
        if (level == null || !level.m_46749_(pos)) return null;
        return level.m_7702_(pos) instanceof OxygenDetectorBlockEntity detector
                && !detector.m_58901_() ? detector : null;
    }

    /** Two detectors belong on one screen when they are the same block
     *  facing the same way. */
    static boolean alike(BlockState a, BlockState b) {
        // Both must be OxygenDetectorBlock and the same block, so two different detector blocks
        // never share a screen even when they face the same way.
        return a.m_60734_() == b.m_60734_()
                && a.m_60734_() instanceof OxygenDetectorBlock
                && FacingMachineBlock.front(a) == FacingMachineBlock.front(b);
    }

    /**
     * Rejoins the wall of alike detectors around {@code origin} and returns
     * the positions of every detector that was looked at, itself included.
     */
    static Set<BlockPos> around(ServerLevel level, BlockPos origin) {
        OxygenDetectorBlockEntity first = at(level, origin);
        if (first == null) return Set.of();
        BlockState state = first.m_58900_();
        // The plane comes from the first detector's facing, and alike also requires that facing,
        // so every cell found lies in this one plane.
        Direction right = right(FacingMachineBlock.front(state));
        // Flood-fill the wall of alike detectors, up to 400 cells.
        Map<ScreenRules.Cell, OxygenDetectorBlockEntity> wall = new HashMap<>();
        ArrayDeque<ScreenRules.Cell> queue = new ArrayDeque<>();
        // All cells are offsets from origin, so cell (0, 0) is always the detector the call
        // started from.
        ScreenRules.Cell start = new ScreenRules.Cell(0, 0);
        wall.put(start, first);
        queue.add(start);
        boolean capped = false;
        while (!queue.isEmpty()) {
            ScreenRules.Cell cell = queue.poll();
            for (int[] d : SIDES) {
                ScreenRules.Cell next = new ScreenRules.Cell(cell.u() + d[0], cell.v() + d[1]);
                // Cells already in the map are skipped, so each cell is looked up once and the
                // fill ends.
                if (wall.containsKey(next)) continue;
                OxygenDetectorBlockEntity there = at(level, step(origin, right, next.u(), next.v()));
                if (there == null || !alike(state, there.m_58900_())) continue;
                // Once 400 cells are held, further alike neighbours only set capped. The queue
                // still empties, so the wall stops at exactly 400 cells.
                if (wall.size() >= 400) {
                    capped = true;
                    continue;
                }
                wall.put(next, there);
                queue.add(next);
            }
        }
        // When the wall was cut off, leave out every screen that was only
        // partly reached, so no existing screen gets split.
        if (capped) {
            Set<ScreenRules.Cell> cut = new HashSet<>();
            for (var entry : wall.entrySet()) {
                // group rebuilds the screen each detector last belonged to from its stored join.
                // Example: a detector at cell (5, 3) with join offset (1, 0) and size 3 by 2
                // covers u 4 to 6 and v 3 to 4, and if any of those six cells is missing from the
                // wall, all six are dropped.
                var run = group(entry.getKey(), entry.getValue());
                if (!wall.keySet().containsAll(run)) cut.addAll(run);
            }
            // Removing from the key set removes the entries from the map, so dropped detectors are
            // neither rejoined below nor returned.
            wall.keySet().removeAll(cut);
        }
        List<ScreenRules.Rect> rects = GaugeRules.join(wall.keySet());
        Set<BlockPos> listening = new HashSet<>();
        for (var entry : wall.entrySet()) {
            ScreenRules.Cell cell = entry.getKey();
            listening.add(entry.getValue().m_58899_());
            // A detector whose cell no rectangle covers keeps its old join.
            ScreenRules.Rect in = ScreenRules.rectOf(rects, cell.u(), cell.v());
            if (in != null) {
                entry.getValue().joined(
                        cell.u() - in.u(), cell.v() - in.v(), in.width(), in.height());
            }
        }
        return listening;
    }

    /** The cells of the screen a detector currently belongs to. */
    private static List<ScreenRules.Cell> group(ScreenRules.Cell cell,
            OxygenDetectorBlockEntity detector) {
        // A detector whose join width or height is 0 yields no cells, and the wall always contains
        // an empty list, so such a detector is never cut.
        int origU = cell.u() - detector.joinU();
        int origV = cell.v() - detector.joinV();
        ScreenRules.Cell[] run =
                new ScreenRules.Cell[detector.joinWidth() * detector.joinHeight()];
        int i = 0;
        for (int y = 0; y < detector.joinHeight(); y++)
            for (int x = 0; x < detector.joinWidth(); x++)
                run[i++] = new ScreenRules.Cell(origU + x, origV + y);
        return List.of(run);
    }

    /** Rejoins the screens beside a position whose detector ({@code was}) changed. */
    static void after(ServerLevel level, BlockPos pos, BlockState was) {
        // Only a changed detector block starts a rejoin; any other block state returns at once.
        if (!(was.m_60734_() instanceof OxygenDetectorBlock)) return;
        Direction right = right(FacingMachineBlock.front(was));
        // Each wall is rejoined only once, even if several sides touch it.
        Set<BlockPos> done = new HashSet<>();
        for (int[] d : SIDES) {
            BlockPos there = step(pos, right, d[0], d[1]);
            // A neighbour already reached by an earlier around call in this loop is not rejoined a
            // second time.
            if (done.contains(there)) continue;
            OxygenDetectorBlockEntity detector = at(level, there);
            // The neighbour is compared with the old state, so only neighbours alike to what stood
            // here are rejoined.
            if (detector != null && alike(was, detector.m_58900_()))
                done.addAll(around(level, there));
        }
    }
}
