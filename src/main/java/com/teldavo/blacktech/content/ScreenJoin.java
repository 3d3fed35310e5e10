/*
 * Groups screens on one flat plane into rectangles. around does a breadth-first walk from one
 * screen across its four in-plane neighbours, recording each alike screen as a (u, v) cell, where
 * u counts along right() and v along down(). ScreenRules.join splits those cells into rectangles,
 * and each screen gets its offset in its rectangle and that rectangle's size through joined. after
 * runs around from every alike neighbour of a changed position, using the state and turn from
 * before the change so that it searches the old plane. A search stops taking cells at MAX_CELLS,
 * and then drops cells whose current groups would be split, so those groups keep their old join.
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
 * Joins neighbouring screens of the same block and facing into rectangles.
 * <p>
 * This class walks the world to find the wall; the rectangle arithmetic is in {@link ScreenRules}.
 * Each wall has its own right and its own downward, worked out from the facing and,
 * on floors and ceilings, from the turn stored on the block entity.
 */
public final class ScreenJoin {
    private ScreenJoin() {
    }

    /**
     * Unit steps in (u, v): one to the right, one to the left, one down and one up along the wall.
     */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    // ---- reading the wall ---------------------------------------------------

    /** The direction to the wall's right, as a player stood facing it reads it. */
    public static Direction right(Direction facing, Direction turn) {
        // On a wall, right follows the facing; on a floor or ceiling, it follows the turn.
        return facing.m_122434_().m_122479_()
            ? facing.m_122428_()
            : turn.m_122427_();
    }

    /** The direction to the wall's lower edge, as a player stood facing it reads it. */
    public static Direction down(Direction facing, Direction turn) {
        // On a wall, down is down; on a floor or ceiling, it comes from the turn.
        if (facing.m_122434_().m_122479_()) {
            return Direction.DOWN;
        }
        // For the same turn, a floor and a ceiling screen read down in opposite directions.
        return facing == Direction.UP ? turn.m_122424_() : turn;
    }

    static BlockPos step(BlockPos from, Direction right, Direction down, int across, int downward) {
        // A negative across moves left, and a negative downward moves up; for example, (-1, 2)
        // means one block left and two blocks down.
        return from.m_5484_(right, across).m_5484_(down, downward);
    }

    // ---- finding the wall ---------------------------------------------------

    /** The screen at a position, if the position is loaded and the screen is not removed. */
    static ScreenBlockEntity at(Level level, BlockPos pos) {
        // Positions where level.m_46749_ is false count as empty, so a walk stops at them.
        if (level == null || !level.m_46749_(pos)) {
            return null;
        }
        // A block entity for which m_58901_() is true also counts as empty.
        return level.m_7702_(pos) instanceof ScreenBlockEntity s && !s.m_58901_() ? s : null;
    }

    /** Whether two blocks can join into one screen side by side. */
    static boolean alike(BlockState a, Direction turnA, BlockState b, Direction turnB) {
        // Both states must be the same Block object, so screens of different blocks never join.
        if (a.m_60734_() != b.m_60734_() || !(a.m_60734_() instanceof ScreenBlock)) {
            return false;
        }
        Direction facing = a.m_61143_(ScreenBlock.FACING);
        if (facing != b.m_61143_(ScreenBlock.FACING)) {
            return false;
        }
        // On a wall the turn doesn't matter; on a floor or ceiling both must share it.
        return facing.m_122434_().m_122479_() || turnA == turnB;
    }

    /** The most screens one search takes into a wall. */
    private static final int MAX_CELLS = 400;

    /**
     * Joins the wall the screen at the given position stands in, tells every screen on it
     * where it sits, and returns the positions it looked at.
     */
    static Set<BlockPos> around(ServerLevel level, BlockPos pos) {
        ScreenBlockEntity start = at(level, pos);
        if (start == null) {
            return Set.of();
        }

        BlockState state = start.m_58900_();
        Direction facing = state.m_61143_(ScreenBlock.FACING);
        Direction turn = start.turn();
        // The frame comes from the start screen alone; this holds because every screen taken into
        // the wall shares its facing and, on floors and ceilings, its turn.
        Direction right = right(facing, turn);
        Direction down = down(facing, turn);

        Map<ScreenRules.Cell, ScreenBlockEntity> wall = new HashMap<>();
        ArrayDeque<ScreenRules.Cell> queue = new ArrayDeque<>();
        // The start is cell (0, 0), so cells to its left or above have negative coordinates.
        ScreenRules.Cell first = new ScreenRules.Cell(0, 0);
        wall.put(first, start);
        queue.add(first);

        boolean cut = false;
        while (!queue.isEmpty()) {
            ScreenRules.Cell cell = queue.poll();
            for (int[] side : SIDES) {
                ScreenRules.Cell next = new ScreenRules.Cell(cell.u() + side[0], cell.v() + side[1]);
                // Cells already in the wall are skipped before any lookup in the world, so each
                // cell is visited once.
                if (wall.containsKey(next)) {
                    continue;
                }
                // Positions are always measured from pos, the start, not from the block the
                // current cell belongs to.
                ScreenBlockEntity other = at(level, step(pos, right, down, next.u(), next.v()));
                if (other != null && alike(state, turn, other.m_58900_(), other.turn())) {
                    // Once 400 cells are taken, alike neighbours are only noted by setting cut,
                    // and the queue keeps draining without growing.
                    if (wall.size() >= MAX_CELLS) {
                        cut = true;
                        continue;
                    }
                    wall.put(next, other);
                    queue.add(next);
                }
            }
        }

        // When the search was cut short, drop every screen whose current group lies only partly in the wall.
        if (cut) {
            // kept collects the whole current group of every screen whose group reaches outside
            // the wall, and all of those cells then leave the wall; for example, a cell (5, 0)
            // with join offset (1, 0) and width 3 covers cells 4 to 6, so if (6, 0) was not taken,
            // all three are dropped and keep their old join.
            Set<ScreenRules.Cell> kept = new HashSet<>();
            for (Map.Entry<ScreenRules.Cell, ScreenBlockEntity> entry : wall.entrySet()) {
                List<ScreenRules.Cell> group = group(entry.getKey(), entry.getValue());
                if (!wall.keySet().containsAll(group)) {
                    kept.addAll(group);
                }
            }
            wall.keySet().removeAll(kept);
        }

        List<ScreenRules.Rect> rects = ScreenRules.join(wall.keySet());
        Set<BlockPos> looked = new HashSet<>();
        for (Map.Entry<ScreenRules.Cell, ScreenBlockEntity> entry : wall.entrySet()) {
            ScreenRules.Cell cell = entry.getKey();
            BlockPos at = entry.getValue().m_58899_();
            looked.add(at);
            // The offset is the cell minus the rectangle's corner; for example, cell (3, 2) in a 4
            // by 2 rectangle at (1, 1) gets joined(2, 1, 4, 2), and a screen with no rectangle is
            // left unchanged.
            ScreenRules.Rect rect = ScreenRules.rectOf(rects, cell.u(), cell.v());
            if (rect != null) {
                entry.getValue().joined(cell.u() - rect.u(), cell.v() - rect.v(), rect.width(), rect.height());
            }
        }
        // Only positions still in the wall are returned, and after uses them to skip neighbours
        // that one search has already covered.
        return looked;
    }

    /** Every cell of the group a screen is currently joined into. */
    private static List<ScreenRules.Cell> group(ScreenRules.Cell cell, ScreenBlockEntity screen) {
        // The group's corner is the cell minus the stored join offset, and cells are listed row by
        // row; a stored width or height of 0 gives an empty list, which the caller treats as fully
        // inside the wall.
        int u0 = cell.u() - screen.joinU();
        int v0 = cell.v() - screen.joinV();
        ScreenRules.Cell[] out = new ScreenRules.Cell[screen.joinWidth() * screen.joinHeight()];
        int i = 0;
        for (int dv = 0; dv < screen.joinHeight(); dv++) {
            for (int du = 0; du < screen.joinWidth(); du++) {
                out[i++] = new ScreenRules.Cell(u0 + du, v0 + dv);
            }
        }
        return List.of(out);
    }

    /**
     * Rejoins the walls next to a screen that has gone or turned, as it was before the change.
     */
    static void after(ServerLevel level, BlockPos pos, BlockState was, Direction turn) {
        // Returns at once if the old state was not a screen.
        if (!(was.m_60734_() instanceof ScreenBlock)) {
            return;
        }
        Direction facing = was.m_61143_(ScreenBlock.FACING);
        // The frame is rebuilt from the old facing and the turn passed in, so the steps below land
        // in the plane the screen used to be part of.
        Direction right = right(facing, turn);
        Direction down = down(facing, turn);

        Set<BlockPos> done = new HashSet<>();
        for (int[] side : SIDES) {
            BlockPos next = step(pos, right, down, side[0], side[1]);
            // A neighbour reached by an earlier search is skipped, so a wall that touches the
            // changed position on two sides is joined once, while pieces that are now separate
            // each get their own search.
            if (done.contains(next)) {
                continue;
            }
            ScreenBlockEntity other = at(level, next);
            if (other != null && alike(was, turn, other.m_58900_(), other.turn())) {
                done.addAll(around(level, next));
            }
        }
    }
}
