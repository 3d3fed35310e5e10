/*
 * Finds every Holo Projector connected to a starting one by its four horizontal sides, on the same
 * y level and of the same block, stopping at 100. Each one is stored under its (u, v) offset from
 * the start. HoloRules.fuse groups those offsets into rectangles, and each projector is passed its
 * offset inside its rectangle and that rectangle's size. after rejoins the groups around a changed
 * position by running around from each neighbouring projector.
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
import net.minecraft.world.level.block.Block;

/**
 * Joins neighbouring Holo Projectors of the same block into rectangles, and tells each its place in its rectangle.
 */
public final class HoloJoin {
  private HoloJoin() {}

  /**
   * Only horizontal sides, so projectors stacked above one another are never joined.
   */
  private static final Direction[] SIDES = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};

  /**
   * Null unless the level is present, m_46749_ passes for pos, and the block entity there is a
   * HoloProjectorBlockEntity whose m_58901_ is false.
   */
  static HoloProjectorBlockEntity at(Level level, BlockPos pos) {
    if (level == null || !level.m_46749_(pos)) return null;
    return level.m_7702_(pos) instanceof HoloProjectorBlockEntity projector && !projector.m_58901_() ? projector : null;
  }

  /**
   * Every projector of the same block joined to this one, up to a hundred, fused into rectangles; each is told its place, and their positions
   * are returned.
   */
  static Set<BlockPos> around(ServerLevel level, BlockPos start) {
    HoloProjectorBlockEntity first = at(level, start);
    if (first == null) return Set.of();
    // Neighbours must have this very block, compared by identity, so different projector blocks
    // side by side stay apart.
    Block block = first.m_58900_().m_60734_();
    Map<ScreenRules.Cell, HoloProjectorBlockEntity> group = new HashMap<>();
    ArrayDeque<ScreenRules.Cell> queue = new ArrayDeque<>();
    // The start is cell (0, 0). Every later cell is the start offset by each side's two step
    // values, so positions are relative.
    ScreenRules.Cell origin = new ScreenRules.Cell(0, 0);
    group.put(origin, first);
    queue.add(origin);
    while (!queue.isEmpty() && group.size() < 100) {
      ScreenRules.Cell cell = queue.poll();
      for (Direction side : SIDES) {
        ScreenRules.Cell next = new ScreenRules.Cell(cell.u() + side.m_122429_(), cell.v() + side.m_122431_());
        // The 100 cap is checked before each neighbour is added as well as in the loop, so the
        // group never goes past 100.
        if (group.containsKey(next) || group.size() >= 100) continue;
        HoloProjectorBlockEntity other = at(level, start.m_7918_(next.u(), 0, next.v()));
        if (other != null && other.m_58900_().m_60734_() == block) {
          group.put(next, other);
          queue.add(next);
        }
      }
    }
    List<ScreenRules.Rect> rects = HoloRules.fuse(group.keySet());
    Set<BlockPos> looked = new HashSet<>();
    for (var entry : group.entrySet()) {
      ScreenRules.Cell cell = entry.getKey();
      looked.add(entry.getValue().m_58899_());
      // A cell that no rectangle covers is still added to the returned set, but it is not told
      // anything.
      ScreenRules.Rect rect = ScreenRules.rectOf(rects, cell.u(), cell.v());
      if (rect != null) {
        // Cell (3, 1) in a rectangle starting at (2, 0), 4 wide and 2 high, is told (1, 1, 4, 2).
        entry.getValue().joined(cell.u() - rect.u(), cell.v() - rect.v(), rect.width(), rect.height());
      }
    }
    return looked;
  }

  /** Rejoins the projectors beside {@code pos}, as they now are. */
  static void after(ServerLevel level, BlockPos pos) {
    // A neighbour already rejoined through another one is skipped.
    Set<BlockPos> done = new HashSet<>();
    for (Direction side : SIDES) {
      BlockPos next = pos.m_121945_(side);
      // The block at pos is not rejoined itself, only its neighbours and whatever they reach. A
      // neighbour already found from an earlier side is skipped, so a group touching pos on two
      // sides is joined once.
      if (!done.contains(next) && at(level, next) != null) done.addAll(around(level, next));
    }
  }
}
