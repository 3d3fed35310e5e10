/*
 * Holds fixed data for the suit lines in parallel arrays indexed by line number, with lookups that
 * give neutral values for unknown lines. A line's kind decides its slimness, its attachments and
 * whether it has wings. Its STEPS row, multiplied by the per-axis STEP, gives offsets that the
 * stat getters add to the grade-based values from BattlesuitRules. The wing methods turn an energy
 * share into a target unfold fraction, ease toward it over ticks, and map the fraction to angles
 * and a speed bonus.
 */
package com.teldavo.blacktech.content;

/**
 * 战衣线的静态规则：名字、级次、型号、挂件与各轴属性。
 */
public final class SuitLineRules {

    private SuitLineRules() {}

    /** 十二条线，编号就是下标。 */
    public static final String[] LINES = {
            "swallow_scout",
            "jade_maiden",
            "azure_maid",
            "iron_bastion",
            "wandering_sword",
            "phoenix_wing",
            "moon_maiden",
            "crimson_maid",
            "thunder_fortress",
            "night_swift",
            "nine_heavens_seraph",
            "sword_immortal"
    };

    /** 每条线的级次。 */
    public static final int[] LINE_GRADE = {0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4};

    /** 型号。 */
    public static final String[] KINDS = {
            "scout",
            "maiden",
            "maid",
            "siege",
            "sword",
            "winged",
    };

    /**
     * These values are what LINE_KIND stores and what indexes KINDS, KIND_SLEEK and KIND_PARTS;
     * for example moon_maiden maps to 1, MAIDEN.
     */
    public static final int SCOUT = 0;
    public static final int MAIDEN = 1;
    public static final int MAID = 2;
    public static final int SIEGE = 3;
    public static final int SWORD = 4;
    public static final int WINGED = 5;

    /** 每条线所属的型号。 */
    public static final int[] LINE_KIND = {0, 1, 2, 3, 4, 5, 1, 2, 3, 0, 5, 4};

    /** 各型号是否细长。 */
    public static final boolean[] KIND_SLEEK = {false, true, true, false, false, false};

    /** 各型号的挂件。 */
    public static final String[][] KIND_PARTS = {
            {"visor", "antenna", "leg_fin"},
            {"tiara", "skirt"},
            {"headpiece", "apron", "skirt", "cuff"},
            {"bevor", "siege_plate", "siege_pauldron", "greave"},
            {"guan", "scabbard", "bracer_blade"},
            {"crest_wing", "wing_mount"},
    };

    /** 属性轴。 */
    public static final String[] AXES = {
            "armour",
            "toughness",
            "steadiness",
            "pace",
            "blow",
            "swing",
            "durability",
            "wings",
    };

    /**
     * These index AXES, STEP and the columns of STEPS.
     */
    public static final int ARMOUR = 0;
    public static final int TOUGHNESS = 1;
    public static final int STEADINESS = 2;
    public static final int PACE = 3;
    public static final int BLOW = 4;
    public static final int SWING = 5;
    public static final int DURABILITY = 6;
    public static final int WINGS = 7;

    /** 每轴一档的大小，按轴；翼展是百分比。 */
    public static final int[] STEP = {1, 1, 50, 20, 20, 20, 20, 30};

    /** 每条线在各轴上的档数，列序同 {@link #AXES}。 */
    public static final int[][] STEPS = {
            {-1, 0, 0, 2, 0, 0, -1, 0},   // swallow_scout
            {-1, 0, 0, 1, 0, 1, -1, 0},   // jade_maiden
            {-1, 0, 1, -1, -1, 0, 2, 0},  // azure_maid
            {0, 2, 2, -2, 0, -2, 0, 0},    // iron_bastion
            {-1, -1, 0, 0, 1, 2, -1, 0},  // wandering_sword
            {-1, -1, 0, 1, 0, 0, -1, 2}, // phoenix_wing
            {-1, -1, 0, 1, 1, 1, -1, 0},  // moon_maiden
            {-1, 0, 1, -1, 1, -1, 1, 0},   // crimson_maid
            {0, 2, 2, -2, -1, -1, 0, 0},    // thunder_fortress
            {-1, -1, 0, 2, 0, 1, -1, 0},  // night_swift
            {-1, -1, 1, 0, 0, 0, -1, 2},  // nine_heavens_seraph
            {-2, -1, 0, 0, 2, 2, -1, 0},  // sword_immortal
    };

    /** 护甲的最低值。 */
    public static final int LEAST_ARMOUR = 1;

    /** 翼从全收到全展所需的刻数。 */
    public static final int WINGS_UNFOLD_TICKS = 20;

    /** 翼的角度（度）：展开时上扬、收起时下垂，以及两态的后掠。 */
    public static final int WINGS_OPEN_LIFT_DEGREES = 30;
    public static final int WINGS_FOLDED_DROP_DEGREES = 80;
    public static final int WINGS_OPEN_SWEEP_DEGREES = 20;
    public static final int WINGS_FOLDED_SWEEP_DEGREES = 70;

    /** 闪烁时翼的展开百分比。 */
    public static final int WINGS_FLICKER_PERCENT = 50;

    // ──────────────── 查表 ────────────────

    public static int count() {
        return LINES.length;
    }

    /** 名字→编号；不认识的返回 -1。 */
    public static int line(String name) {
        // Matching is exact and case-sensitive, and both null and unknown names give -1.
        if (name == null) return -1;
        for (int line = 0; line < LINES.length; line++) if (LINES[line].equals(name)) return line;
        return -1;
    }

    public static boolean isLine(int line) {
        return line >= 0 && line < LINES.length;
    }

    public static int grade(int line) {
        return isLine(line) ? LINE_GRADE[line] : 0;
    }

    public static int kind(int line) {
        // -1 matches no kind constant, so winged is false for unknown lines.
        return isLine(line) ? LINE_KIND[line] : -1;
    }

    public static boolean sleek(int line) {
        return isLine(line) && KIND_SLEEK[LINE_KIND[line]];
    }

    public static boolean winged(int line) {
        return kind(line) == WINGED;
    }

    public static boolean wears(int line, String part) {
        if (!isLine(line) || part == null) return false;
        // Attachments belong to the kind, so azure_maid and crimson_maid both wear "apron".
        for (String held : KIND_PARTS[LINE_KIND[line]]) if (held.equals(part)) return true;
        return false;
    }

    public static int steps(int line, int axis) {
        // An out-of-range line or axis gives 0 steps, a neutral stat.
        return isLine(line) && axis >= 0 && axis < AXES.length ? STEPS[line][axis] : 0;
    }

    /** 某线某轴的量——档数乘步长。 */
    public static int figure(int line, int axis) {
        // Example: iron_bastion STEADINESS is 2 × 50 = 100; phoenix_wing WINGS is 2 × 30 = 60
        // percent.
        return steps(line, axis) * (axis >= 0 && axis < STEP.length ? STEP[axis] : 0);
    }

    /** 全轴档数之和。 */
    public static int balance(int line) {
        int sum = 0;
        // Example: swallow_scout sums -1+0+0+2+0+0-1+0 = 0.
        for (int axis = 0; axis < AXES.length; axis++) sum += steps(line, axis);
        return sum;
    }

    /**
     * a 各轴档数都不低于 b，且至少一轴更高。
     */
    public static boolean dominates(int a, int b) {
        boolean better = false;
        for (int axis = 0; axis < AXES.length; axis++) {
            int aHas = steps(a, axis);
            int bHas = steps(b, axis);
            // A single lower axis ends the check; identical rows never set better, so a line never
            // dominates itself.
            if (aHas < bHas) return false;
            if (aHas > bHas) better = true;
        }
        return better;
    }

    // ──────────────── 部件 → 实数 ────────────────

    /** 部件名：线名加部件名。 */
    public static String pieceName(int line, int piece) {
        // line and piece must be valid indices into LINES and BattlesuitRules.PIECES, or the array
        // access throws.
        return LINES[line] + "_" + BattlesuitRules.PIECES[piece];
    }

    /** 由部件名找线号；找不到返回 -1。 */
    public static int lineOf(String itemId) {
        if (itemId == null) return -1;
        // Returns the first exact match, trying lines × pieces names in order.
        for (int line = 0; line < LINES.length; line++) {
            for (int piece = 0; piece < BattlesuitRules.PIECES.length; piece++) {
                if (pieceName(line, piece).equals(itemId)) return line;
            }
        }
        return -1;
    }

    public static int armour(int line, int piece) {
        // A base of 1 with sword_immortal's -2 gives -1, which is raised to LEAST_ARMOUR.
        return Math.max(LEAST_ARMOUR, BattlesuitRules.armour(piece, grade(line)) + figure(line, ARMOUR));
    }

    public static int toughness(int line) {
        return Math.max(0, BattlesuitRules.toughness(grade(line)) + figure(line, TOUGHNESS));
    }

    /** 耐久按该线的百分比调整，至少为 1。 */
    public static int durability(int line, int piece) {
        long perPart = BattlesuitRules.durability(piece, grade(line));
        // Long arithmetic scales the base by 100 plus the DURABILITY figure: a base of 500 gives
        // 700 for azure_maid (+40) and 400 for swallow_scout (-20).
        return (int) Math.max(1L, perPart * (100L + figure(line, DURABILITY)) / 100L);
    }

    public static int steadiness(int line) {
        // Only steadiness is floored at 0; pace, blow and swing can be negative.
        return Math.max(0, figure(line, STEADINESS));
    }

    public static int pace(int line) {
        return figure(line, PACE);
    }

    public static int blow(int line) {
        return figure(line, BLOW);
    }

    public static int swing(int line) {
        return figure(line, SWING);
    }

    /** 翼展带来的速度加成百分比。 */
    public static int wingsPercent(int line) {
        return Math.max(0, figure(line, WINGS));
    }

    // ──────────────── 翼 ────────────────

    /**
     * 按能量份额定翼的目标展开度：暗为 0，闪烁为一半，否则全展。
     */
    public static float wingsTarget(int powerShare) {
        // dark is checked first, so a share that is both dark and flickering yields 0.
        if (EnergyLineRules.dark(powerShare)) return 0.0F;
        return EnergyLineRules.flickers(powerShare) ? 0.5F : 1.0F;
    }

    /**
     * 向目标展开度靠近，每 {@link #WINGS_UNFOLD_TICKS} 刻走完全程。
     */
    public static float easeWings(float unfolded, float target, float dtTicks) {
        // A negative dtTicks moves nothing. Example: going from 0 toward 1 with dt 1 gives 0.05,
        // and going from 0.48 toward 0.5 stops at 0.5 rather than passing it.
        float step = Math.max(0.0F, dtTicks) / WINGS_UNFOLD_TICKS;
        float now = Math.max(0.0F, Math.min(1.0F, unfolded));
        return target > now ? Math.min(target, now + step) : Math.max(target, now - step);
    }

    /**
     * 翼的抬角：收起时下垂，展开时上扬。
     */
    public static float wingsLift(float unfolded) {
        // Runs from -80 when folded to +30 when open; half unfolded gives -80 + 110 × 0.5 = -25.
        float scale = Math.max(0.0F, Math.min(1.0F, unfolded));
        return -WINGS_FOLDED_DROP_DEGREES
                + (WINGS_FOLDED_DROP_DEGREES + WINGS_OPEN_LIFT_DEGREES) * scale;
    }

    /**
     * 翼的后掠角：收起时大，展开时小。
     */
    public static float wingsSweep(float unfolded) {
        // Runs from 70 down to 20; half unfolded gives 70 - 50 × 0.5 = 45.
        float scale = Math.max(0.0F, Math.min(1.0F, unfolded));
        return WINGS_FOLDED_SWEEP_DEGREES
                + (WINGS_OPEN_SWEEP_DEGREES - WINGS_FOLDED_SWEEP_DEGREES) * scale;
    }

    /**
     * 翼的滚转：按左右侧翻转抬角。
     */
    public static float wingsRoll(int side, float unfolded) {
        // Only the sign of side matters: fully open, side 1 gives -30 and side -1 gives 30.
        return -Integer.signum(side) * wingsLift(unfolded);
    }

    /**
     * 翼的贴图横坐标：翼尖取 1，翼根取 0。
     */
    public static float wingU(int side, boolean tip) {
        return tip ? 1.0F : 0.0F;
    }

    /**
     * 按该线的翼展加成放大速度。
     */
    public static float wingsPace(float walkerPace, int line) {
        // Example: walkerPace 0.1 on phoenix_wing gives 0.1 × 160 / 100 = 0.16; lines without wing
        // steps return the input unchanged.
        return walkerPace * (100 + wingsPercent(line)) / 100.0F;
    }
}
