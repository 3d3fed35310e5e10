/*
 * Integer helpers for a scrollbar over a grid of entries. most gives the scroll limit in rows, and
 * thumb and thumbAt size and place the thumb. grip, dragged and scrollAt map a dragged pointer
 * back to a row, and wheeled moves one row per wheel event; results are clamped into 0..most.
 */
package com.teldavo.blacktech.client;

/**
 * 滚动条的整数算术：行数、拇指的长短与位置、拖动与滚轮换算成滚动行。
 */
public final class ScrollRules {

    private ScrollRules() {
    }

    /**
     * 最多能往下滚几行——总行数减去露出的行数，装得下则为零。
     */
    public static int most(int things, int columns, int rows) {
        if (columns <= 0) {
            return 0;
        }
        // Ceiling division: 10 things in 3 columns make 4 rows; with 2 rows showing, most is 2.
        int all = (Math.max(0, things) + columns - 1) / columns;
        return Math.max(0, all - Math.max(0, rows));
    }

    /**
     * 拇指高——按露出行数占总行数之比，最低也留出 least。
     *
     * @param track   轨道之长
     * @param rows    露出的行数
     * @param most    {@link #most} 之所得
     * @param least   拇指之最矮
     */
    public static int thumb(int track, int rows, int most, int least) {
        if (track <= 0) {
            return 0;
        }
        if (most <= 0 || rows <= 0) {
            return track;
        }
        // Track 60, rows 2, most 2 gives 60 * 2 / 4 = 30; least is capped at the track length.
        return Math.min(track, Math.max(Math.min(least, track), track * rows / (rows + most)));
    }

    /** 滚动行换成拇指在轨道上的位置。 */
    public static int thumbAt(int track, int thumb, int scroll, int most) {
        if (most <= 0 || track <= thumb) {
            return 0;
        }
        // Track 60, thumb 30, scroll 1, most 2 gives 30 * 1 / 2 = 15.
        return (track - thumb) * clamp(scroll, 0, most) / most;
    }

    /** 拇指位置换回滚动行，四舍五入——{@link #thumbAt} 之反。 */
    public static int scrollAt(int track, int thumb, int most, int start) {
        if (most <= 0 || track <= thumb) {
            return 0;
        }
        int room = track - thumb;
        int at = clamp(start, 0, room);
        // Adding room / 2 rounds to the nearest row: start 15, room 30, most 2 gives (30 + 15) /
        // 30 = 1.
        return clamp((at * most + room / 2) / room, 0, most);
    }

    /** 按在拇指上就照旧保持抓点，按在别处就抓拇指正中。 */
    public static int grip(int thumb, int thumbAt, int pointer) {
        return pointer >= thumbAt && pointer < thumbAt + thumb ? pointer - thumbAt : thumb / 2;
    }

    /** 拖动时指针位置换成滚动行。 */
    public static int dragged(int track, int thumb, int most, int pointer, int grip) {
        return scrollAt(track, thumb, most, pointer - grip);
    }

    /** 滚轮每格滚一行。 */
    public static int wheeled(int scroll, double delta, int most) {
        // Only the sign of delta counts, so any positive delta moves up exactly one row.
        return clamp(scroll - (int) Math.signum(delta), 0, Math.max(0, most));
    }

    static int clamp(int value, int least, int most) {
        return Math.max(least, Math.min(most, value));
    }
}
