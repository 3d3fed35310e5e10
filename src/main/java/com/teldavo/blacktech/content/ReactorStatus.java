/*
 * Defines the slot layout and numeric helpers for a reactor's status data, with one fixed index
 * per slot. KIND selects among NONE, FUSION and SUN, and FIRE through HARDER are positions in
 * ACTIONS. The helpers clamp and step a throttle percentage, scale a per-tick draw by it, turn a
 * fill level into a display percentage, and split a 48-bit amount into three 16-bit pieces (and
 * join them back) so it fits int-sized slots.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * 反应堆数据槽的索引、种类与动作，以及节气门和数值的换算。
 */
public final class ReactorStatus {

    private ReactorStatus() {}

    /** 数据槽索引。 */
    public static final int KIND = 0;
    public static final int STATE = 1;
    public static final int HEAT = 2;
    public static final int THROTTLE = 3;
    public static final int ACROSS = 4;
    public static final int LASERS = 5;
    public static final int PORTS = 6;
    public static final int MADE = 7;
    public static final int LEFT = 8;
    public static final int STORE = 9;
    public static final int TANK = 10;
    public static final int GRADE = 11;
    public static final int HELD = 12;
    /**
     * SIZE is one past the last index (HELD = 12), so it is the number of slots.
     */
    public static final int SIZE = 13;

    /** KIND 槽的取值。 */
    public static final int NONE = 0;
    public static final int FUSION = 1;
    public static final int SUN = 2;

    /** 动作编号，与 ACTIONS 的顺序一致。 */
    public static final int FIRE = 0;
    public static final int HOLD = 1;
    public static final int SOFTER = 2;
    public static final int HARDER = 3;

    public static final int SENT = 39;

    public static final List<String> ACTIONS =
            List.of("fire", "hold", "softer", "harder");

    /**
     * Accepts exactly 0 to 3, which are the valid indices into ACTIONS.
     */
    public static boolean action(int value) {
        return value >= FIRE && value <= HARDER;
    }
    public static final int THROTTLE_ALL = 100;
    public static final int THROTTLE_STEP = 10;
    /** 把节气门限制在 0 到 THROTTLE_ALL 之间。 */
    public static int throttle(int percent) {
        return Math.max(0, Math.min(THROTTLE_ALL, percent));
    }

    /** 按下调小或调大后的节气门。 */
    public static int pressed(int percent, int action) {
        // Only SOFTER and HARDER move the throttle, by 10 per press. Any other action re-clamps
        // the value and leaves it otherwise unchanged, so 95 plus HARDER gives 100, not 105.
        if (action == SOFTER) {
            return throttle(percent - THROTTLE_STEP);
        }
        if (action == HARDER) {
            return throttle(percent + THROTTLE_STEP);
        }
        return throttle(percent);
    }

    /** 按节气门百分比折算实际消耗，先除后乘以免溢出。 */
    public static long burnt(long drawn, int percent) {
        if (drawn <= 0) {
            return 0;
        }
        int clamped = throttle(percent);
        // Example: drawn 250 at 40 percent gives 250/100*40 = 80, plus 50*40/100 = 20, so 100.
        // Neither term multiplies the full drawn value, so even very large draws cannot overflow.
        // A percent below 0 burns nothing, and a percent above 100 burns the full draw.
        return drawn / 100 * clamped + drawn % 100 * clamped / 100;
    }

    /** 百分比；未满时最多显示 99。 */
    public static int percent(long filled, long total) {
        if (total <= 0 || filled <= 0) {
            return 0;
        }
        if (filled >= total) {
            return 100;
        }
        // The multiply is done in double, so a large filled value cannot overflow a long. For
        // example, 999 of 1000 is 99.9, capped and truncated to 99, so 100 only appears when full.
        return (int) Math.min(99, filled * 100.0 / total);
    }

    public static final int PIECES = 3;

    /** 取 48 位数值中第 piece 段的 16 位。 */
    public static int piece(long value, int piece) {
        // Values below zero become 0 and values above 2^48-1 saturate, so every piece is 0xFFFF.
        long clamped = Math.max(0L, Math.min(value, 0xFFFF_FFFF_FFFFL));
        return (int) ((clamped >>> (16 * piece)) & 0xFFFFL);
    }

    /** 把三段 16 位拼回一个数值。 */
    public static long joined(int low, int middle, int high) {
        // This is the inverse of piece for values in range. Pieces 3, 2, 1 join to
        // 0x0001_0002_0003, and piece() on that value returns 3, 2, 1 again.
        return (low & 0xFFFFL) | (middle & 0xFFFFL) << 16 | (high & 0xFFFFL) << 32;
    }
}
