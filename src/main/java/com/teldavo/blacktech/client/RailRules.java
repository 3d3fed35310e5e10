/*
 * Layout arithmetic for a rail of tool icons beside a screen window: it picks a side with room and
 * returns each icon's screen position. side tries right, then left, then above, and otherwise
 * clamps to the screen's right edge. x and y both call side with the same arguments, so they
 * always agree on the side. Icons marked invisible take no room along the rail.
 */
package com.teldavo.blacktech.client;

/**
 * 工具轨的版式——纯数据，只算各图标落在界面窗旁的哪个位置。
 */
public final class RailRules {
    private RailRules() {
    }

    /**
     * Icon indices into SIZE. PIECES is their count and bounds every loop.
     */
    public static final int LENS = 0;
    public static final int CATALOG = 1;
    public static final int PIECES = 2;

    /** 图标边长。 */
    public static final int[] SIZE = { 24, 18 };
    /** 图标间距，也是轨与窗的间距。 */
    public static final int GAP = 2;
    /** 竖排时轨首与窗顶的距离。 */
    public static final int TOP = 4;

    /** 轨落在窗的哪一侧。 */
    public static final int RIGHT = 0;
    public static final int LEFT = 1;
    public static final int ABOVE = 2;
    /** 三面皆无处可落——贴到屏幕右缘。 */
    public static final int CLAMPED = 3;

    /** 最大的图标边长——轨的厚度。 */
    public static int thickness() {
        // With sizes 24 and 18 this is 24.
        int t = 0;
        for (int s : SIZE) {
            t = Math.max(t, s);
        }
        return t;
    }

    /** 全部图标排开后的总长。 */
    public static int length() {
        // 24 + 2 + 18 = 44 with the current sizes and gap.
        int l = 0;
        for (int p = 0; p < PIECES; p++) {
            l += SIZE[p] + (p > 0 ? GAP : 0);
        }
        return l;
    }

    /**
     * 轨该落在哪一侧：右侧放得下就放右侧，否则左侧，再否则窗上方（需窗宽容得下整条轨）。
     *
     * @return 落点侧；三面皆放不下时为 {@link #CLAMPED}。
     */
    public static int side(int screenW, int screenH, int left, int top, int width, int height) {
        int thick = thickness();
        // Each side must hold the gap plus the full thickness. A window at left 100, width 212, on
        // a screen 340 wide needs 100 + 212 + 2 + 24 = 338, so RIGHT is chosen.
        if (left + width + GAP + thick <= screenW) {
            return RIGHT;
        }
        if (left - GAP - thick >= 0) {
            return LEFT;
        }
        // Above is chosen only when the whole 44 px rail also fits within the window width.
        if (top - GAP - thick >= 0 && length() <= width) {
            return ABOVE;
        }
        return CLAMPED;
    }

    /** 第 {@code piece} 格之前所有可见图标占去的长度。 */
    public static int along(int piece, boolean[] visible) {
        int base = 0;
        // A null or short visible array counts missing entries as hidden. With both icons visible,
        // piece 1 starts 24 + 2 = 26 along.
        for (int p = 0; p < piece && p < PIECES; p++) {
            if (visible != null && p < visible.length && visible[p]) {
                base += SIZE[p] + GAP;
            }
        }
        return base;
    }

    /** 第 {@code piece} 格的屏幕 X。 */
    public static int x(int piece, boolean[] visible, int screenW, int screenH,
                        int left, int top, int width, int height) {
        return switch (side(screenW, screenH, left, top, width, height)) {
            case RIGHT -> left + width + GAP;
            case LEFT -> left - GAP - SIZE[piece];
            // Above the window the rail runs right to left from the window's right edge, so piece
            // 0 sits flush right.
            case ABOVE -> left + width - along(piece, visible) - SIZE[piece];
            default -> screenW - SIZE[piece];
        };
    }

    /** 第 {@code piece} 格的屏幕 Y。 */
    public static int y(int piece, boolean[] visible, int screenW, int screenH,
                        int left, int top, int width, int height) {
        return switch (side(screenW, screenH, left, top, width, height)) {
            case ABOVE -> top - GAP - SIZE[piece];
            // A clamped rail starts at screen y 0, not TOP below the window.
            case CLAMPED -> along(piece, visible);
            default -> top + TOP + along(piece, visible);
        };
    }

    /** 两个正方形是否重叠。 */
    public static boolean overlap(int x1, int y1, int s1, int x2, int y2, int s2) {
        // Comparisons are strict, so squares that only share an edge do not overlap.
        return x1 < x2 + s2 && x2 < x1 + s1 && y1 < y2 + s2 && y2 < y1 + s1;
    }

    /** 图标是否与给定矩形重叠。 */
    public static boolean onWindow(int x, int y, int side, int left, int top, int w, int h) {
        return x < left + w && left < x + side && y < top + h && top < y + side;
    }

}
