/*
 * Pure rules for works ports: the mode strings, the anti-loop rule for drawing after giving, the
 * in and out seat offsets for each shape kind, and whether a seat falls on a casing cell of the
 * grid.
 */
package com.teldavo.blacktech.content;

/**
 * 外侧槽的量化纯逻辑（无 MC 依赖）。
 */
public final class WorksPortRules {

    /** 这根槽往里导（只喂，绝不从槽里抽走）。 */
    public static final String IN = "in";

    /** 这根槽往外导（只抽，绝不往槽里倒）。 */
    public static final String OUT = "out";

    /** 双向：既收料也出货。 */
    public static final String BOTH = "both";

    private WorksPortRules() {}

    /** 这种模式收不收料。 */
    public static boolean takesIn(String dir) {
        // A null or unknown mode gives false here and in givesOut; BOTH gives true in both.
        return IN.equals(dir) || BOTH.equals(dir);
    }

    /** 这种模式出不出货。 */
    public static boolean givesOut(String dir) {
        return OUT.equals(dir) || BOTH.equals(dir);
    }

    /**
     * 防回环：本拍已给出货就不再抽取，免得刚给出的货又被抽回。
     *
     * @param gaveThisTick 给出口已在本拍搬动过货
     * @param takesInput   本槽可充能
     * @return 本拍可否抽取
     */
    public static boolean drawAfterGiving(boolean gaveThisTick, boolean takesInput) {
        // Draws only when the port takes input and gave nothing this tick: (false, true) gives
        // true, (true, true) gives false, and any call with takesInput false gives false.
        return takesInput && !gaveThisTick;
    }

    // ── 各坯型的进/出槽座位：相对控制器方块的偏移（右, 上, 后）────

    /** 某坯型**进**槽座位；无（该种不收纳）返 null。 */
    public static int[] inAt(String kind) {
        // Offsets use the same (right, up, back) axes as WorksRules.Place. A kind without seats,
        // including cultivation_chamber, yields null. A new array is built on each call.
        return switch (kind == null ? "" : kind) {
            // The blast furnace controller sits in layer 1, so up 3 lands in layer 4 on the
            // controller's row and column, which is a '#' cell.
            case "blast_furnace" -> new int[]{0, 3, 0};
            case "electrolysis_hall" -> new int[]{-2, 0, 0};
            case "arc_furnace" -> new int[]{-1, 0, 0};
            case "distillation_column" -> new int[]{-1, 0, 0};
            default -> null;
        };
    }

    /** 某坯型**出**槽座位；无返 null。 */
    public static int[] outAt(String kind) {
        return switch (kind == null ? "" : kind) {
            case "blast_furnace" -> new int[]{0, -1, 0};
            case "electrolysis_hall" -> new int[]{2, 0, 0};
            case "arc_furnace" -> new int[]{1, 0, 0};
            case "distillation_column" -> new int[]{0, 6, 0};
            default -> null;
        };
    }

    /** 某坯型允许放槽的座位（进/出）的口语地点，供拦阻信息用；无则空串。 */
    public static String[] where(String kind) {
        // Index 0 describes the in seat and index 1 the out seat, matching inAt and outAt. An
        // unknown kind gets two empty strings.
        return switch (kind == null ? "" : kind) {
            case "blast_furnace" -> new String[]{"at its throat, the top layer's front", "at its hearth, under the controller"};
            case "electrolysis_hall" -> new String[]{"at its left end, beside the controller", "at its right end, beside the controller"};
            case "arc_furnace" -> new String[]{"left of the controller", "right of the controller"};
            case "distillation_column" -> new String[]{"at its foot, left of the controller", "at its head, the top layer's front"};
            default -> new String[]{"", ""};
        };
    }

    /**
     * 该座位在坯型里是否为 '#' 外壳格（槽只能替外壳）；找不到该座位时为 false。
     */
    public static boolean casingPlace(String[][] shape, int[] at) {
        // A seat array of any length other than three is rejected rather than read.
        if (shape == null || at == null || at.length != 3) return false;
        // Linear scan over places, so a grid without exactly one controller has no places and
        // always answers false.
        for (WorksRules.Place p : WorksRules.places(shape)) {
            if (p.right() == at[0] && p.up() == at[1] && p.back() == at[2]) {
                return p.asks() == WorksRules.CASING;
            }
        }
        return false;
    }
}
