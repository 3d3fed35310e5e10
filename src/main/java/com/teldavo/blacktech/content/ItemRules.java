/*
 * Pure static rules for item pipes. Grade-scaled move size and tick pacing come from
 * MachineGrades, alongside redstone mode checks and cycling and clamped priority steps. A receiver
 * is chosen by highest priority, with ties rotated by a caller-held turn, and after() decides what
 * happens to leftovers. Breadth-first search over integer cell ids returns a predecessor map that
 * way() turns into a start-to-target path, and along/crossed track progress through one cell. No
 * state is kept here; callers own turn counters and maps.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * 物品管道的规则：搬运量、节拍、红石模式、优先级和寻路。
 */
public final class ItemRules {

    private ItemRules() {}

    /**
     * Base values at the lowest grade; thingsAMove, moveTicks and blockTicks scale them by grade.
     */
    public static final int THINGS_A_MOVE = 10;
    public static final int MOVE_TICKS = 20;
    public static final int BLOCK_TICKS = 10;

    /** 寻路最多找这么多格。 */
    public static final int WALK_LIMIT = 1000;
    public static final int WAIT_TICKS = 20;
    /** 优先级每档差这么多。 */
    public static final int PRIORITY_STEP = 10;
    /** 优先级的上下限。 */
    public static final int LEAST_PRIORITY = -100;
    public static final int MOST_PRIORITY = 100;

    public static final int PIPES_A_RECIPE = 8;

    /** 种类。 */
    public static final int NONE = 0;
    /**
     * These values double as indices into KIND_WORDS.
     */
    public static final int EXTRACTOR = 1;
    public static final int INSERTER = 2;
    public static final int ADAPTER = 3;

    /** 红石模式。 */
    public static final int ALWAYS = 0;
    public static final int WITH_SIGNAL = 1;
    public static final int WITHOUT_SIGNAL = 2;
    /**
     * The mode count; nextMode uses the literal 3 instead of this constant.
     */
    public static final int REDSTONE_MODES = 3;

    /** 搬完之后的去向。 */
    public static final int DELIVERED = 0;
    public static final int ANOTHER = 1;
    public static final int BACK = 2;
    public static final int WAIT = 3;

    /** 按种类取的名字。 */
    public static final String[] KIND_WORDS = { "", "item_extractor", "item_inserter", "item_adapter" };

    /** 一次搬多少样，按阶加多。 */
    public static int thingsAMove(int grade) {
        // Scales in long, then clamps to int range.
        return (int) Math.min(Integer.MAX_VALUE, MachineGrades.speed((long) THINGS_A_MOVE, grade));
    }

    /** 搬一次要这么多游戏刻，按阶缩短。 */
    public static int moveTicks(int grade) {
        return MachineGrades.paced(MOVE_TICKS, grade);
    }

    /** 按阶缩短的方块节拍。 */
    public static int blockTicks(int grade) {
        return MachineGrades.paced(BLOCK_TICKS, grade);
    }

    /**
     * 一次实际搬多少：受发货方和路上最低阶管道限制，也不超过给出的和收下的。
     */
    public static int moveSize(int senderGrade, int lowestPipeGrade, int given, int taken) {
        // Example: sender allows 40, weakest pipe 10, given 64, taken 5: min(10, min(64, 5)) = 5;
        // negative inputs give 0.
        int most = Math.min(thingsAMove(senderGrade), thingsAMove(lowestPipeGrade));
        return Math.max(0, Math.min(most, Math.min(given, taken)));
    }

    /** 最低的阶，没有就是 -1。 */
    public static int lowestGrade(int[] grades) {
        if (grades == null || grades.length == 0) return -1;
        // A non-empty array yields its true minimum, which can itself be -1 or lower.
        int lowest = Integer.MAX_VALUE;
        for (int grade : grades) lowest = Math.min(lowest, grade);
        return lowest;
    }

    /**
     * 按红石模式判断这会儿干不干活。
     */
    public static boolean works(int mode, boolean powered) {
        return switch (mode) {
            case com.teldavo.blacktech.content.ItemRules.WITH_SIGNAL -> powered;
            case com.teldavo.blacktech.content.ItemRules.WITHOUT_SIGNAL -> !powered;
            // ALWAYS and any unknown mode always work.
            default -> true;
        };
    }

    /** 切到下一个红石模式。 */
    public static int nextMode(int mode) {
        // floorMod keeps negative modes in range: -1 becomes 2, then 0; 2 becomes 0; 0 becomes 1.
        return (Math.floorMod(mode, 3) + 1) % 3;
    }

    /** 按档调优先级，夹在上下限之间。 */
    public static int stepped(int priority, int steps) {
        // Uses long math so large step counts cannot overflow before clamping: 95 plus one step is
        // 105, clamped to 100.
        long moved = (long) priority + (long) steps * PRIORITY_STEP;
        return (int) Math.max(LEAST_PRIORITY, Math.min(MOST_PRIORITY, moved));
    }

    /** 收货的种类：插入器和适配器。 */
    public static boolean takesIn(int kind) {
        return kind == INSERTER || kind == ADAPTER;
    }

    /** 发货的种类：抽取器和适配器。 */
    public static boolean sends(int kind) {
        return kind == EXTRACTOR || kind == ADAPTER;
    }

    /**
     * 在收得下的里挑优先级最高的，同级的按 turn 轮着来；都收不下就是 -1。
     */
    public static int choose(int[] priorities, boolean[] takes, int turn) {
        if (priorities == null || takes == null) return -1;
        // First pass finds the highest priority among takers and how many share it; arrays of
        // different length are read only up to the shorter one.
        int best = Integer.MIN_VALUE;
        int count = 0;
        for (int i = 0; i < priorities.length && i < takes.length; i++) {
            if (!takes[i]) continue;
            if (priorities[i] > best) {
                best = priorities[i];
                count = 1;
            } else if (priorities[i] == best) {
                count++;
            }
        }
        if (count == 0) return -1;
        // Example: priorities [5, 9, 9], all taking, turn 3: count 2, wanted 1, so index 2 is
        // returned.
        int wanted = Math.floorMod(turn, count);
        int seen = 0;
        for (int i = 0; i < priorities.length && i < takes.length; i++) {
            if (!takes[i] || priorities[i] != best) continue;
            if (seen++ == wanted) return i;
        }
        return -1;
    }

    /** 下一回，到头或为负就归零。 */
    public static int nextTurn(int turn) {
        // Wraps to 0 just before Integer.MAX_VALUE, so turn + 1 never overflows.
        return (turn >= Integer.MAX_VALUE - 1 || turn < 0) ? 0 : turn + 1;
    }

    /**
     * 搬完之后怎么办：送完、换一个、退回、等着。
     */
    public static int after(int left, boolean another, boolean backTakes) {
        // Order matters: nothing left ends the move even if another receiver or the way back is
        // also available.
        if (left <= 0) return NONE;
        if (another) return ANOTHER;
        if (backTakes) return BACK;
        return WAIT;
    }

    // ---------- 寻路 ----------

    /**
     * 从 from 起广度优先往外找，最多记 limit 格。
     *
     * @return 每格是从哪格走来的，起点记作 -1
     */
    public static Map<Integer, Integer> walk(int from, IntFunction<int[]> neighbours, int limit) {
        Map<Integer, Integer> before = new HashMap<>();
        // A non-positive limit returns an empty map without the start cell.
        if (limit <= 0) return before;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        before.put(from, -1);
        queue.add(from);
        while (!queue.isEmpty()) {
            int at = queue.poll();
            int[] next = neighbours.apply(at);
            if (next == null) continue;
            for (int there : next) {
                // The map, start included, never grows past limit; the queue still drains but adds
                // nothing more.
                if (before.containsKey(there) || before.size() >= limit) continue;
                before.put(there, at);
                queue.add(there);
            }
        }
        return before;
    }

    /** 按 walk 的结果倒推出从起点到 to 的路，找不到就是空的。 */
    public static List<Integer> way(Map<Integer, Integer> before, int to) {
        List<Integer> out = new ArrayList<>();
        if (before == null || !before.containsKey(to)) return out;
        // guard caps the steps at the map size plus one, so a cycle in a hand-built map cannot
        // loop forever.
        for (int at = to, guard = before.size() + 1;
             at != -1 && guard-- > 0;
             at = before.getOrDefault(at, -1)) {
            out.add(at);
        }
        // Collected from the target back to the start, so it is reversed to read from the start.
        Collections.reverse(out);
        return out;
    }

    /** 在这一格里走了多远，0 到 1。 */
    public static float along(long enteredAt, long now, float partial, int ticks) {
        // A non-positive duration counts as fully crossed.
        if (ticks <= 0) return 1;
        // partial adds the fraction of the current tick; the result is clamped to 0..1.
        float gone = (now - enteredAt) + partial;
        return Math.max(0, Math.min(1, gone / ticks));
    }

    /** 这一格走完了没有。 */
    public static boolean crossed(long enteredAt, long now, int ticks) {
        // At least one tick is required, even when ticks is 0 or negative.
        return (now - enteredAt) >= Math.max(1, ticks);
    }
}
