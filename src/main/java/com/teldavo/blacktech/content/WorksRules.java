/*
 * Holds the pure geometry of the multiblocks: a char grid per kind, laid out layer by row by
 * column. shape maps a key to its grid; places turns the grid into offsets relative to the one
 * controller; check compares each offset against a Look callback through fits and collects the
 * misfits and the port count. REACH is computed from the grids during class initialisation. due
 * decides on which ticks a check should run.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

/**
 * 多方块几何的纯规则（无 MC 依赖）：坯型字形网格 + 校验求值。
 *
 * 网格按 层(y) → 行(z) → 列(x) 排列。字形表：
 *   'C' 控制器（定位符，每坯整个结构恰 1 个）
 *   '#' 外壳（也可放槽 'P'）
 *   'K' 线圈
 *   'V' 通风/散热件       'P' 槽
 *   'H' 机仓壳体
 *   'G' 窗体（也可放壳体 'H'）
 *   'D' 门
 *   '.' 须为空         ' ' 不占块
 */
public final class WorksRules {

    public static final char CONTROLLER = 'C';
    /** 外壳格；也收槽。 */
    public static final char CASING = '#';
    public static final char COIL = 'K';
    public static final char VENT = 'V';
    /** 须为空的格。 */
    public static final char AIR = '.';
    public static final char PORT = 'P';
    /** 机仓壳体。 */
    public static final char HULL = 'H';
    /** 窗体；也收壳体。 */
    public static final char PANE = 'G';
    /** 门。 */
    public static final char DOOR = 'D';
    public static final char OTHER = '?';

    private WorksRules() {}

    // ── 高炉 ──────────────────────────────────────────────────────────────
    public static final String[][] BLAST_FURNACE = {
            {"###", "###", "###"},
            {"###", "#.#", "#C#"},
            {"#K#", "K.K", "#K#"},
            {"###", "#.#", "###"},
            {"###", "#.#", "###"},
    };

    // ── 电解车间 ───────────────────────────────────────────────────────────
    public static final String[][] ELECTROLYSIS_HALL = {
            {"#####", "#KKK#", "##C##"},
            {"#####", "#VVV#", "#####"},
    };

    // ── 电弧炉 ─────────────────────────────────────────────────────────────
    public static final String[][] ARC_FURNACE = {
            {"###", "###", "#C#"},
            {"#K#", "K.K", "#K#"},
            {"#V#", "VKV", "#V#"},
    };

    // ── 培育舱 ─────────────────────────────────────────────────────────────
    public static final String[][] CULTIVATION_CHAMBER = {
            {"HHHHH", "HGGGH", "HGCGH", "HGGGH", "HHHHH"},
            {"HGGGH", "G...G", "G...G", "G...G", "HGDGH"},
            {"HGGGH", "G...G", "G...G", "G...G", "HGDGH"},
            {"HGGGH", "G...G", "G...G", "G...G", "HGGGH"},
            {"HHHHH", "HGGGH", "HGGGH", "HGGGH", "HHHHH"},
    };

    // ── 蒸馏塔 ─────────────────────────────────────────────────────────────
    public static final String[][] DISTILLATION_COLUMN = {
            {"###", "###", "#C#"},
            {"#V#", "V.V", "#V#"},
            {"###", "#.#", "###"},
            {"#V#", "V.V", "#V#"},
            {"###", "#.#", "###"},
            {"#V#", "V.V", "#V#"},
            {"###", "###", "###"},
    };

    /** 所有坯型里离控制器最远的格距（各轴取最大）。 */
    public static final int REACH = reach(BLAST_FURNACE, ELECTROLYSIS_HALL, ARC_FURNACE, DISTILLATION_COLUMN,
            CULTIVATION_CHAMBER);

    /** 培育舱的坯型 key。 */
    public static final String CHAMBER = "cultivation_chamber";

    /**
     * Measures the largest distance along any single axis over all non-blank cells, '.' included.
     * The distillation column's top layer is six above its controller, so it sets REACH to at
     * least 6. REACH calls this during class initialisation, so the grids must stay declared above
     * it.
     */
    public static int reach(String[][]... shapes) {
        int far = 0;
        for (String[][] s : shapes) {
            for (Place p : places(s)) {
                far = Math.max(far, Math.max(Math.abs(p.right()), Math.max(Math.abs(p.up()), Math.abs(p.back()))));
            }
        }
        return far;
    }

    /** 坯型 key → 字形网格；未知返回 null。 */
    public static String[][] shape(String key) {
        // A null key is matched as the empty string and falls to null.
        return switch (key == null ? "" : key) {
            case "blast_furnace" -> BLAST_FURNACE;
            case "electrolysis_hall" -> ELECTROLYSIS_HALL;
            case "arc_furnace" -> ARC_FURNACE;
            case "distillation_column" -> DISTILLATION_COLUMN;
            case "cultivation_chamber" -> CULTIVATION_CHAMBER;
            default -> null;
        };
    }

    /** 坯里一格：相对控制器的偏移（右、上、后）及该格要求的字形。 */
    public record Place(int right, int up, int back, char asks) {}

    /** 控制器格 {y, z, x}；整坯恰 1 个，否则 null。 */
    public static int[] controllerAt(String[][] s) {
        // Returns {y, z, x} of the only 'C'; none or a second one both give null, the second
        // returning early.
        int[] at = null;
        for (int y = 0; y < s.length; y++) {
            for (int z = 0; z < s[y].length; z++) {
                for (int x = 0; x < s[y][z].length(); x++) {
                    if (s[y][z].charAt(x) == CONTROLLER) {
                        if (at != null) return null; // 多于一个——蓝图自身就坏
                        at = new int[]{y, z, x};
                    }
                }
            }
        }
        return at;
    }

    /** 坯里每格的答案（略去控制器本身与不占块的 ' '）。 */
    public static List<Place> places(String[][] s) {
        List<Place> out = new ArrayList<>();
        int[] c = controllerAt(s);
        // Without a unique controller, the list is empty, so blocks gives 1 and reach ignores the
        // grid.
        if (c == null) return out;
        for (int y = 0; y < s.length; y++) {
            for (int z = 0; z < s[y].length; z++) {
                for (int x = 0; x < s[y][z].length(); x++) {
                    char asks = s[y][z].charAt(x);
                    if (asks == CONTROLLER || asks == ' ') continue;
                    // right = x − cx and up = y − cy, but back = cz − z, so rows listed before the
                    // controller's row lie behind it. In the blast furnace (controller at y=1,
                    // z=2, x=1), the corner y=0, z=0, x=0 becomes (−1, −1, 2).
                    out.add(new Place(x - c[2], y - c[0], c[1] - z, asks));
                }
            }
        }
        return out;
    }

    /** 坯的方块总数（含控制器，不计 '.' 空格）。 */
    public static int blocks(String[][] s) {
        // The arc furnace has 27 cells, one of them '.', so this yields 26.
        int n = 1;   // 控制器
        for (Place p : places(s)) {
            if (p.asks() != AIR) n++;
        }
        return n;
    }

    /**
     * 某格要求的字形 asks 能否由实际的 has 满足。
     */
    public static boolean fits(char asks, char has) {
        // Substitution is one-way: fits('#', 'P') is true but fits('P', '#') is false.
        if (asks == CASING) return has == CASING || has == PORT;   // 外壳格也收槽
        if (asks == PANE) return has == PANE || has == HULL;       // 窗格也收壳体
        return asks == has;                                        // 其余须完全一致
    }

    /** 校验结果：哪些格不达标 + 槽个数。 */
    public record Found(List<Place> wrong, int ports) {
        /**
         * Formed depends only on the misfit list; the port count plays no part.
         */
        public boolean formed() { return wrong.isEmpty(); }
    }

    /** 看一格现实。 */
    public interface Look {
        char at(Place p);
    }

    /** 按 look 逐格校验；坯型缺失或控制器不唯一时判为不成形。 */
    public static Found check(String[][] s, Look look) {
        List<Place> wrong = new ArrayList<>();
        int ports = 0;
        if (s == null || controllerAt(s) == null) {
            // A missing grid or a controller that is not unique is reported as a single misfit at
            // the origin, so formed is false.
            return new Found(List.of(new Place(0, 0, 0, CONTROLLER)), 0);
        }
        for (Place p : places(s)) {
            char has = look.at(p);
            if (!fits(p.asks(), has)) {
                wrong.add(p);
            } else if (has == PORT) {
                ports++;
            }
        }
        // The list is copied into an unmodifiable one before it is returned.
        return new Found(List.copyOf(wrong), ports);
    }

    /** 校验节拍间隔。 */
    public static final int CHECK_TICKS = 20;
    public static final int GHOST_TICKS = 200;

    /**
     * 此节拍校不校：被告知时立即校验，否则每 CHECK_TICKS 拍一次。
     */
    public static boolean due(int tick, boolean told) {
        // Tick 40 checks and tick 41 does not, unless told is set.
        return told || tick % CHECK_TICKS == 0;
    }
}
