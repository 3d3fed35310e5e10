/*
 * Pure integer rules for checking whether a hollow box built around a controller forms a valid
 * shell, plus rules for grouping same-grade batteries into 2×2×2 cubes and pooling their charge.
 * All world reads go through the Blocks and Batteries callbacks, so a caller supplies block kinds
 * and battery grades per coordinate. shell() works in two passes: it first walks outward from the
 * cell in front of the controller to measure the cavity, then scans every cell of the derived box
 * against frame, face and interior rules. The cube helpers use 3-bit octant indices to enumerate
 * the eight cubes that could contain a given battery. Charge arithmetic saturates at
 * Long.MAX_VALUE instead of wrapping.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * 成形规则——纯布尔/整数运算，不依赖 Minecraft/NeoForge，
 * 可单测。所有世界访问都经 {@link Blocks} 注入。
 */
public final class FormationRules {

    // ── 方块分类 ─────────────────────────────────────────────────────────

    public static final int UNLOADED = 0;   // 区块没载入：读不到
    public static final int AIR = 1;        // 空气
    public static final int CASING = 2;     // 外壳
    public static final int GLASS = 3;      // 玻璃
    public static final int PORT = 4;       // 端口
    public static final int CONTROLLER = 5; // 座（控制器）
    public static final int CELL = 6;       // 储电核
    public static final int CONDUIT = 7;    // 导管
    public static final int OTHER = 8;      // 其它方块

    // ── 格在外框中的位置 ─────────────────────────────────────────────────

    public static final int OUTSIDE = 0, FRAME = 1, FACE = 2, INSIDE = 3;

    // ── 尺寸 ─────────────────────────────────────────────────────────────

    /** 壳每轴至少 3 格。 */
    public static final int SHELL_LEAST = 3;
    public static final int SHELL_DRAWN = 17;
    /** 默认最大边长。 */
    public static final int DEFAULT_SHELL_REACH = 100;
    /** 最大边长可调下限。 */
    public static final int SHELL_REACH_LEAST = 20;
    /** 最大边长可调上限。 */
    public static final int SHELL_REACH_MOST = 200;

    // ── 分批读块 ─────────────────────────────────────────────────────────

    /** 不超过这个体积就按原间隔读完；超过就按份数拉长间隔。 */
    public static final long READ_BLOCKS = 20_000L;
    /** 读块间隔的上限（tick）。 */
    public static final int READ_MOST_TICKS = 1200;

    // ── 成形故障 ─────────────────────────────────────────────────────────

    public static final int FORMED = 0;
    /**
     * Fault codes double as indices into FAULT_WORDS, so each code must keep the same position as
     * its word in that list.
     */
    public static final int NOT_LOADED = 1;
    public static final int NO_HOLLOW = 2;
    public static final int OPEN_BELOW = 3;
    public static final int OPEN_LEFT = 4;
    public static final int OPEN_RIGHT = 5;
    public static final int OPEN_BEHIND = 6;
    public static final int OPEN_ABOVE = 7;
    public static final int FRAME_NOT_CASING = 8;
    public static final int FACE_NOT_WALL = 9;
    public static final int INSIDE_NOT_HOLLOW = 10;
    public static final int SECOND_CONTROLLER = 11;
    public static final int NO_CELL = 12;
    public static final int CLAIMED = 13;
    public static final int TOO_LARGE = 14;

    private FormationRules() {}

    /**
     * Cells and conduits count as cavity, so the walks in shell() pass through them and the
     * interior may hold them.
     */
    public static boolean hollow(int kind) { return kind == AIR || kind == CELL || kind == CONDUIT; }

    /** 面上可用的方块：外壳 / 玻璃 / 端口 / 座。 */
    public static boolean wall(int kind) {
        return kind == CASING || kind == GLASS || kind == PORT || kind == CONTROLLER;
    }

    /**
     * Must return one of the kind constants; returning UNLOADED makes every scan stop, with
     * NOT_LOADED from shell() or -1 from cellsInside().
     */
    public interface Blocks { int kind(int x, int y, int z); }

    /** 外框：原点 (x,y,z) 加每轴尺寸。 */
    public record Box(int x, int y, int z, int sizeX, int sizeY, int sizeZ) {
        /**
         * The max corner is inclusive: a box starting at x = 10 with sizeX = 3 has maxX = 12.
         */
        public int maxX() { return x + sizeX - 1; }

        public int maxY() { return y + sizeY - 1; }

        public int maxZ() { return z + sizeZ - 1; }

        public boolean contains(int px, int py, int pz) {
            return px >= x && px <= maxX() && py >= y && py <= maxY() && pz >= z && pz <= maxZ();
        }

        /**
         * Negative sizes clamp to zero, and the product is taken in long so large boxes cannot
         * overflow int.
         */
        public long volume() {
            return (long) Math.max(0, sizeX) * Math.max(0, sizeY) * Math.max(0, sizeZ);
        }

        /**
         * Counts only the cells strictly inside the one-cell shell layer: size 3 on every axis
         * gives 1, and any axis of size 2 or less gives 0.
         */
        public long inside() {
            return (long) Math.max(0, sizeX - 2) * Math.max(0, sizeY - 2) * Math.max(0, sizeZ - 2);
        }
    }

    /** 格在外框中的位置：落在两个及以上边界面上 = 框，一个 = 面，没有 = 内部。 */
    public static int place(Box box, int px, int py, int pz) {
        if (!box.contains(px, py, pz)) return OUTSIDE;
        // Counts how many axes put the point on a boundary plane. In a box from 0 with size 3, the
        // point (0,1,2) is on the x and z boundaries, so it lands on an edge and counts as FRAME;
        // a corner scores 3.
        int sides = (px == box.x() || px == box.maxX() ? 1 : 0)
                + (py == box.y() || py == box.maxY() ? 1 : 0)
                + (pz == box.z() || pz == box.maxZ() ? 1 : 0);
        return sides >= 2 ? FRAME : sides == 1 ? FACE : INSIDE;
    }

    public static boolean overlaps(Box a, Box b) {
        // Both bounds are inclusive, so boxes that only share a boundary plane still overlap.
        return a.x() <= b.maxX() && b.x() <= a.maxX() && a.y() <= b.maxY() && b.y() <= a.maxY()
                && a.z() <= b.maxZ() && b.z() <= a.maxZ();
    }

    /** 读块间隔：体积不超过阈值用原间隔；超过就乘以 ⌈体积/阈值⌉，封顶 READ_MOST_TICKS。 */
    public static int readTicks(long shellVolume, int perTick) {
        // A non-positive perTick is treated as 1.
        int per = Math.max(1, perTick);
        if (shellVolume <= READ_BLOCKS) return per;
        // This is a ceiling division. With volume 50,000 and perTick 20 there are 3 batches,
        // giving 60 ticks; with volume 1,500,000 there are 75 batches, giving 1,500, which is
        // capped to 1,200.
        long batches = (shellVolume + READ_BLOCKS - 1) / READ_BLOCKS;
        return (int) Math.min(READ_MOST_TICKS, Math.max((long) per, batches * per));
    }

    /** 尺寸是否落在 [least, most] 内。 */
    public static boolean fits(int size, int least, int most) {
        return size >= least && size <= most;
    }

    /**
     * One word per fault code 0..14, in code order.
     */
    public static final List<String> FAULT_WORDS = List.of("formed", "not_loaded", "no_hollow",
            "open_below", "open_left", "open_right", "open_behind", "open_above", "frame", "face", "inside",
            "second_controller", "no_cell", "claimed", "too_large");

    /** walk 的结果：走满上限仍是空腔。 */
    private static final int OPEN = -1;
    /** walk 的结果：碰到未载入的格。 */
    private static final int UNKNOWN = -2;

    // ── 八块电池拼成的大立方 ─────────────────────────────────────────────

    public static final int GRAND_PARTS = 8;
    public static final int ALONE = 0;
    /**
     * The GRAND_* codes index GRAND_WORDS in the same order.
     */
    public static final int GRAND_WHOLE = 0;
    public static final int GRAND_MISSING = 1;
    public static final int GRAND_OTHER_GRADE = 2;
    public static final int GRAND_TAKEN = 3;

    public static String faultWord(int fault) {
        // Any code out of range falls back to the word for FORMED.
        return fault >= 0 && fault < FAULT_WORDS.size() ? FAULT_WORDS.get(fault) : FAULT_WORDS.get(FORMED);
    }

    /** 这些故障带有出错格的坐标。 */
    public static boolean faultHasPlace(int fault) {
        // True exactly for the faults whose stored coordinates name the offending block, found
        // either at the first cell in front of the controller or during the box scan.
        return fault == NO_HOLLOW || fault == FRAME_NOT_CASING || fault == FACE_NOT_WALL
                || fault == INSIDE_NOT_HOLLOW || fault == SECOND_CONTROLLER || fault == CLAIMED;
    }

    /** 壳：外框 + 统计。fault = FORMED 才有 box 与计数；否则 (x,y,z) 是出错的格。 */
    public record Shell(int fault, Box box, int x, int y, int z,
                        int cells, int conduits, int ports, int glass) {
        /**
         * Only a formed shell carries a non-null box and counts, so callers must check this before
         * reading box.
         */
        public boolean formed() { return fault == FORMED; }
    }

    /**
     * A negative grade means no battery; grandReading reads a matching grade that is not alone as
     * GRAND_TAKEN.
     */
    public interface Batteries {
        int grade(int x, int y, int z);

        boolean alone(int x, int y, int z);
    }

    /**
     * Fault shells have a null box and zero counts.
     */
    private static Shell fault(int fault, int x, int y, int z) {
        return new Shell(fault, null, x, y, z, 0, 0, 0, 0);
    }

    /** 从 (x,y,z) 沿 (dx,dy,dz) 走：返回连续空腔格数；走满 most 步仍空腔 = OPEN；碰到未载入 = UNKNOWN。 */
    private static int walk(Blocks w, int x, int y, int z, int dx, int dy, int dz, int most) {
        // Stepping starts at 1, so the start cell is never re-read. For example, hollow cells at
        // steps 1 and 2 with a wall at step 3 give 2.
        for (int step = 1; step <= most; step++) {
            int k = w.kind(x + dx * step, y + dy * step, z + dz * step);
            if (k == UNLOADED) return UNKNOWN;
            if (!hollow(k)) return step - 1;
        }
        return OPEN;
    }

    /**
     * Uses DEFAULT_SHELL_REACH as the largest allowed edge length.
     */
    public static Shell shell(Blocks w, int cx, int cy, int cz, int inX, int inZ, List<Box> other) {
        return shell(w, cx, cy, cz, inX, inZ, other, DEFAULT_SHELL_REACH);
    }

    /** 座在 (cx,cy,cz)，(inX,inZ) 指向壳内：从座前一格向五个方向量出空腔，再逐格核对整个外框。 */
    public static Shell shell(Blocks w, int cx, int cy, int cz, int inX, int inZ, List<Box> other, int maxSize) {
        // maxSize is an edge length that includes the shell, so values below 3 are raised to 3 and
        // each walk may cover at most side - 2 cavity cells.
        int side = Math.max(SHELL_LEAST, maxSize);
        int most = side - 2;
        // p is the horizontal neighbour of the controller in the (inX,inZ) direction, at the
        // controller's height; it must be the first cavity cell.
        int px = cx + inX, py = cy, pz = cz + inZ;
        int first = w.kind(px, py, pz);
        if (first == UNLOADED) return fault(NOT_LOADED, px, py, pz);
        if (!hollow(first)) return fault(NO_HOLLOW, px, py, pz);
        // (rightX,rightZ) is (inX,inZ) turned a quarter turn about the vertical axis: in = (1,0)
        // gives (0,1), in = (0,1) gives (-1,0).
        int rightX = -inZ, rightZ = inX;

        // Walks exclude p, so the cavity spans below + above + 1 cells vertically.
        int below = walk(w, px, py, pz, 0, -1, 0, most);
        if (below == UNKNOWN) return fault(NOT_LOADED, px, py, pz);
        // Open faults report the first cell just past the walk limit.
        if (below == OPEN) return fault(OPEN_BELOW, px, py - most - 1, pz);
        int left = walk(w, px, py, pz, -rightX, 0, -rightZ, most);
        if (left == UNKNOWN) return fault(NOT_LOADED, px, py, pz);
        if (left == OPEN) return fault(OPEN_LEFT, px - rightX * (most + 1), py, pz - rightZ * (most + 1));
        int right = walk(w, px, py, pz, rightX, 0, rightZ, most);
        if (right == UNKNOWN) return fault(NOT_LOADED, px, py, pz);
        if (right == OPEN) return fault(OPEN_RIGHT, px + rightX * (most + 1), py, pz + rightZ * (most + 1));
        // There is no walk toward the controller, because the controller's face sits directly
        // behind p, so the cavity starts at p on that axis.
        int behind = walk(w, px, py, pz, inX, 0, inZ, most);
        if (behind == UNKNOWN) return fault(NOT_LOADED, px, py, pz);
        if (behind == OPEN) return fault(OPEN_BEHIND, px + inX * (most + 1), py, pz + inZ * (most + 1));
        int above = walk(w, px, py, pz, 0, 1, 0, most);
        if (above == UNKNOWN) return fault(NOT_LOADED, px, py, pz);
        if (above == OPEN) return fault(OPEN_ABOVE, px, py + most + 1, pz);
        // left + right + 1 is the cavity width across the controller's facing; it must fit within
        // most.
        if (left + right + 1 > most) return fault(TOO_LARGE, px, py, pz);

        // 空腔两个对角，再各向外扩一格成外框
        int ax = px - rightX * left, az = pz - rightZ * left;
        // a is the cavity corner on the left at p's depth, and b is the far right corner behind
        // it. With p = (0,0), in = (1,0), left 2, right 3 and behind 4, a = (0,-2) and b = (4,3),
        // so the box spans x -1..5 and z -3..4.
        int bx = px + rightX * right + inX * behind, bz = pz + rightZ * right + inZ * behind;
        int minX = Math.min(ax, bx) - 1, maxX = Math.max(ax, bx) + 1;
        int minZ = Math.min(az, bz) - 1, maxZ = Math.max(az, bz) + 1;
        int minY = py - below - 1, maxY = py + above + 1;
        Box box = new Box(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        // Each axis must hold 3..side cells. The height is checked only here, because below and
        // above were each limited separately and their sum can still exceed most.
        if (!fits(box.sizeX(), SHELL_LEAST, side) || !fits(box.sizeY(), SHELL_LEAST, side)
                || !fits(box.sizeZ(), SHELL_LEAST, side))
            return fault(TOO_LARGE, px, py, pz);

        int cells = 0, conduits = 0, ports = 0, glass = 0;
        // Scans in y, z, x order and stops at the first bad cell, so the same world always reports
        // the same cell.
        for (int y = box.y(); y <= box.maxY(); y++)
        for (int z = box.z(); z <= box.maxZ(); z++)
        for (int x = box.x(); x <= box.maxX(); x++) {
            int k = w.kind(x, y, z);
            if (k == UNLOADED) return fault(NOT_LOADED, x, y, z);
            // Any cell inside one of the boxes in other gives CLAIMED; a null list or null entries
            // are skipped. This costs one containment test per box for every cell.
            if (other != null) for (Box o : other) if (o != null && o.contains(x, y, z)) return fault(CLAIMED, x, y, z);
            // Loop bounds keep every cell inside the box, so OUTSIDE never occurs and default
            // handles only INSIDE.
            switch (place(box, x, y, z)) {
                case FRAME -> { if (k != CASING) return fault(FRAME_NOT_CASING, x, y, z); }
                case FACE -> {
                    if (!wall(k)) return fault(FACE_NOT_WALL, x, y, z);
                    // 面上只允许本座这一个控制器
                    if (k == CONTROLLER && (x != cx || y != cy || z != cz)) return fault(SECOND_CONTROLLER, x, y, z);
                    if (k == PORT) ports++;
                    if (k == GLASS) glass++;
                }
                default -> {
                    if (!hollow(k)) return fault(INSIDE_NOT_HOLLOW, x, y, z);
                    if (k == CELL) cells++;
                    if (k == CONDUIT) conduits++;
                }
            }
        }
        // NO_CELL is reported at p.
        if (cells == 0) return fault(NO_CELL, px, py, pz);
        // A formed shell stores the controller's coordinates instead of a faulty cell.
        return new Shell(FORMED, box, cx, cy, cz, cells, conduits, ports, glass);
    }

    /** 面格的外法向（非面格返 {0,0,0}）。 */
    public static int[] outward(Box box, int x, int y, int z) {
        // A face cell lies on exactly one boundary, so the result has one nonzero component; for
        // example, a cell on the minX face gives {-1,0,0}.
        if (place(box, x, y, z) != FACE) return new int[]{0, 0, 0};
        return new int[]{
            x == box.x() ? -1 : x == box.maxX() ? 1 : 0,
            y == box.y() ? -1 : y == box.maxY() ? 1 : 0,
            z == box.z() ? -1 : z == box.maxZ() ? 1 : 0
        };
    }

    // ── 卦限：2×2×2 中的一格，x 位 1、y 位 2、z 位 4 ───────────────────

    public static int octant(int dx, int dy, int dz) {
        // Masking with & 1 keeps only the low bit, so an offset of -1 maps to 1 just like +1.
        return (dx & 1) + 2 * (dy & 1) + 4 * (dz & 1);
    }

    public static int octantX(int octant) { return octant & 1; }

    public static int octantY(int octant) { return octant >> 1 & 1; }

    public static int octantZ(int octant) { return octant >> 2 & 1; }

    /** 找 (x,y,z) 所在、八块同级且都单独的 2×2×2 大立方，返回其最小角；找不到返 null。 */
    public static int[] grandCube(Batteries b, int x, int y, int z) {
        int grade = b.grade(x, y, z);
        // A cell without a battery, or whose battery is not alone, can never be part of a cube.
        if (grade < 0 || !b.alone(x, y, z)) return null;
        // corner is the octant (x,y,z) would occupy; subtracting its bits gives that candidate's
        // min corner. The first whole candidate in corner order wins.
        for (int corner = 0; corner < GRAND_PARTS; corner++) {
            int ox = x - octantX(corner), oy = y - octantY(corner), oz = z - octantZ(corner);
            boolean whole = true;
            for (int part = 0; part < GRAND_PARTS && whole; part++) {
                int mx = ox + octantX(part), my = oy + octantY(part), mz = oz + octantZ(part);
                // The && whole guard in the loop stops checking a candidate at its first failing
                // part.
                whole = b.grade(mx, my, mz) == grade && b.alone(mx, my, mz);
            }
            if (whole) return new int[]{ox, oy, oz};
        }
        return null;
    }

    public static final List<String> GRAND_WORDS = List.of("whole", "missing", "other_grade", "taken");
    public static final int BANK_TICKS = 20;
    public static final int BANK_MOST = 4000;
    /**
     * EXTRA_LARGE and BOUNDLESS are cube-count thresholds for bankTier; the KEEP_* values are
     * percentages used by bankKeeps.
     */
    public static final int EXTRA_LARGE = 8;
    public static final int BOUNDLESS = 64;
    public static final int KEEP_WHOLE = 100;
    public static final int KEEP_STEP = 10;
    public static final int KEEP_LEAST = 50;
    public static final int TIER_GRAND = 0;
    public static final int TIER_BANK = 1;
    public static final int TIER_EXTRA_LARGE = 2;
    public static final int TIER_BOUNDLESS = 3;

    /** 大立方读数：fault 为 GRAND_* 之一，(x,y,z) 是第一块不合格的格，found 是最佳候选里合格的块数。 */
    public record GrandReading(int fault, int cornerX, int cornerY, int cornerZ, int x, int y, int z, int found) {
        public boolean whole() { return fault == GRAND_WHOLE; }
    }

    /** 取合格块最多的候选大立方，报告它缺的第一块。 */
    public static GrandReading grandReading(Batteries b, int x, int y, int z) {
        int grade = b.grade(x, y, z);
        int bestCorner = 0, bestFound = -1;
        for (int corner = 0; corner < GRAND_PARTS; corner++) {
            int ox = x - octantX(corner), oy = y - octantY(corner), oz = z - octantZ(corner);
            int found = 0;
            for (int part = 0; part < GRAND_PARTS; part++) {
                int mx = ox + octantX(part), my = oy + octantY(part), mz = oz + octantZ(part);
                if (b.grade(mx, my, mz) == grade && b.alone(mx, my, mz)) found++;
            }
            // Strict > means ties keep the earlier corner.
            if (found > bestFound) { bestFound = found; bestCorner = corner; }
        }
        int ox = x - octantX(bestCorner), oy = y - octantY(bestCorner), oz = z - octantZ(bestCorner);
        // Reports the first failing part in octant order. A negative grade means missing, a
        // different grade means other grade, and a matching grade that is not alone means taken.
        for (int part = 0; part < GRAND_PARTS; part++) {
            int mx = ox + octantX(part), my = oy + octantY(part), mz = oz + octantZ(part);
            int there = b.grade(mx, my, mz);
            if (there != grade || !b.alone(mx, my, mz)) {
                int fault = there < 0 ? GRAND_MISSING : there != grade ? GRAND_OTHER_GRADE : GRAND_TAKEN;
                return new GrandReading(fault, ox, oy, oz, mx, my, mz, bestFound);
            }
        }
        // A whole cube reports all eight parts found and the queried cell itself.
        return new GrandReading(GRAND_WHOLE, ox, oy, oz, x, y, z, GRAND_PARTS);
    }

    /** 把 total 均分成 count 份，余数从前往后各加 1。 */
    public static long[] shares(long total, int count) {
        // A count below 1 acts as 1 and a negative total as 0. For example, total 10 over 3 gives
        // {4,3,3}.
        int n = Math.max(1, count);
        long whole = Math.max(0L, total);
        long each = whole / n, over = whole % n;
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = each + (i < over ? 1L : 0L);
        return out;
    }

    public static long sum(long[] charges) {
        long total = 0L;
        // Negative charges are ignored, and the total saturates instead of overflowing.
        for (long charge : charges) total = plus(total, Math.max(0L, charge));
        return total;
    }

    public static long[] merged(long[] charges) {
        // Spreads the combined charge evenly over the same number of slots; {7,0,2} becomes
        // {3,3,3}.
        return shares(sum(charges), charges.length);
    }

    public static long grandCapacity(long single) {
        // Eight times the single capacity, saturating.
        return times(Math.max(0L, single), GRAND_PARTS);
    }

    public static final List<String> TIER_WORDS = List.of("grand", "bank", "extra_large", "boundless");
    /**
     * DOWN..EAST are face indices used by grandOuter; fronts 0..3 are separate horizontal indices
     * converted by frontFace and faceFront.
     */
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int NORTH = 2;
    public static final int SOUTH = 3;
    public static final int WEST = 4;
    public static final int EAST = 5;
    public static final int GRAND_FRONTS = 4;
    /**
     * 8 octants times 4 fronts.
     */
    public static final int GRAND_PART_MOST = 32;

    public static int bankTier(int grands) {
        // 0 or 1 cube is TIER_GRAND, 2–7 is bank, 8–63 is extra large, and 64 or more is
        // boundless.
        if (grands >= BOUNDLESS) return TIER_BOUNDLESS;
        if (grands >= EXTRA_LARGE) return TIER_EXTRA_LARGE;
        return grands > 1 ? TIER_BANK : TIER_GRAND;
    }

    /** 保留百分比：从 EXTRA_LARGE 起，数量每翻一倍少 KEEP_STEP，最低 KEEP_LEAST。 */
    public static int bankKeeps(int grands) {
        if (grands < EXTRA_LARGE) return KEEP_WHOLE;
        // This is floor(log2(grands / 8)). For 8 cubes it is 0, giving 90; 16 gives 80; 40 gives 5
        // → 2 → 70. The result never drops below 50.
        int doublings = 31 - Integer.numberOfLeadingZeros(grands / EXTRA_LARGE);
        return Math.max(KEEP_LEAST, KEEP_WHOLE - KEEP_STEP * (doublings + 1));
    }

    /** taken 的 keeps%，分开算整百与余数以免溢出。 */
    public static long bankKept(long taken, int keeps) {
        if (taken <= 0L) return 0L;
        int share = Math.max(0, Math.min(100, keeps));
        // Works on hundreds and remainder separately so that taken × share never overflows. For
        // taken 250 and keeps 90: 2×90 + 50×90/100 = 180 + 45 = 225.
        return taken / 100L * share + taken % 100L * share / 100L;
    }

    /** 两个大立方的电量合并后按 16 块均分，各得 8 块的份额。 */
    public static long[] bankEven(long first, long second) {
        long total = plus(Math.max(0L, first), Math.max(0L, second));
        // The first shares take the remainder first. For a total of 21, the first five of sixteen
        // slots get 2, so the first cube keeps 13 and the second gets 8.
        long[] each = shares(total, GRAND_PARTS * 2);
        long kept = 0L;
        for (int i = 0; i < GRAND_PARTS; i++) kept = plus(kept, each[i]);
        // The second value is the rest, so the pair always adds up to total.
        return new long[]{kept, total - kept};
    }

    /** 2×2×2 大立方六个面外贴着的 24 格（相对最小角）。 */
    public static int[][] bankNeighbours() {
        // 6 faces times 4 cells gives 24 entries, interleaved by face in each pass of the loop.
        int[][] out = new int[24][];
        int n = 0;
        for (int a = 0; a < 2; a++)
        for (int b = 0; b < 2; b++) {
            out[n++] = new int[]{-1, a, b};
            out[n++] = new int[]{2, a, b};
            out[n++] = new int[]{a, -1, b};
            out[n++] = new int[]{a, 2, b};
            out[n++] = new int[]{a, b, -1};
            out[n++] = new int[]{a, b, 2};
        }
        return out;
    }

    public static long reservoirCapacity(int cells, long perCell) {
        // Negative inputs clamp to zero and the product saturates.
        return times(Math.max(0, cells), Math.max(0L, perCell));
    }

    public static long reservoirRate(int conduits, long perConduit) {
        return times(Math.max(0, conduits), Math.max(0L, perConduit));
    }

    /** 储电核减少时只留剩下那些核的份额。 */
    public static long reservoirKept(long charge, int cellsBefore, int cellsNow) {
        long whole = Math.max(0L, charge);
        // Nothing is lost if the cell count held or grew, or if there was no earlier count.
        if (cellsBefore <= 0 || cellsNow >= cellsBefore) return whole;
        if (cellsNow <= 0) return 0L;
        // Removed cells take the trailing shares, which are the smaller ones. For charge 10 going
        // from 4 cells to 3, the shares are {3,3,2,2}, so 8 is kept.
        long[] shares = shares(whole, cellsBefore);
        long kept = 0L;
        for (int i = 0; i < cellsNow; i++) kept = plus(kept, shares[i]);
        return kept;
    }

    /** 数外框内部的储电核；碰到未载入返 −1。 */
    public static int cellsInside(Blocks w, Box box) {
        if (box == null) return 0;
        int cells = 0;
        // Exclusive bounds skip the shell layer, so a box with any edge of 2 or less runs no
        // iterations and returns 0.
        for (int y = box.y() + 1; y < box.maxY(); y++)
        for (int z = box.z() + 1; z < box.maxZ(); z++)
        for (int x = box.x() + 1; x < box.maxX(); x++) {
            int k = w.kind(x, y, z);
            if (k == UNLOADED) return -1;
            if (k == CELL) cells++;
        }
        return cells;
    }

    /** 这一卦限的格在 face 方向上是否在大立方外侧。 */
    public static boolean grandOuter(int octant, int face) {
        // A cell is outer on a face when its octant bit on that axis points toward that side;
        // unknown faces give false.
        return switch (face) {
            case DOWN -> octantY(octant) == 0;
            case UP -> octantY(octant) == 1;
            case NORTH -> octantZ(octant) == 0;
            case SOUTH -> octantZ(octant) == 1;
            case WEST -> octantX(octant) == 0;
            case EAST -> octantX(octant) == 1;
            default -> false;
        };
    }

    /**
     * Here front is compared directly with a face index, not with the 0..3 front index used by
     * grandPart.
     */
    public static boolean grandGives(int octant, int face, int front) {
        return face == front && grandOuter(octant, face);
    }

    public static boolean grandTakes(int octant, int face, int front) {
        return face != front && grandOuter(octant, face);
    }

    /** 部件编号 1..32：卦限 + 8 × 朝向。 */
    public static int grandPart(int octant, int front) {
        // The octant is masked to 0..7 and the front wrapped to 0..3. For example, octant 5 with
        // front 2 gives 1 + 5 + 16 = 22, and partOctant(22) = 5, partFront(22) = 2.
        return 1 + (octant & 7) + GRAND_PARTS * Math.floorMod(front, GRAND_FRONTS);
    }

    public static int partOctant(int part) {
        // Part numbers outside 1..32 give -1.
        return part > 0 && part <= GRAND_PART_MOST ? (part - 1) % GRAND_PARTS : -1;
    }

    public static int partFront(int part) {
        return part > 0 && part <= GRAND_PART_MOST ? (part - 1) / GRAND_PARTS : -1;
    }

    public static int frontFace(int front) {
        // Fronts run in the order north, east, south, west; faceFront is the inverse and gives -1
        // for the vertical faces.
        return switch (Math.floorMod(front, GRAND_FRONTS)) {
            case 0 -> NORTH;
            case 1 -> EAST;
            case 2 -> SOUTH;
            default -> WEST;
        };
    }

    public static int faceFront(int face) {
        return switch (face) {
            case NORTH -> 0;
            case SOUTH -> 2;
            case WEST -> 3;
            case EAST -> 1;
            default -> -1;
        };
    }

    /** 绕竖轴把卦限转 quarters 个四分之一圈。 */
    public static int turnOctant(int octant, int quarters) {
        int x = octantX(octant), z = octantZ(octant);
        // Each quarter turn maps (x,z) to (1 - z, x). Octant 1 (x = 1, z = 0) becomes octant 5
        // after one turn, and four turns return to the start.
        for (int i = 0; i < Math.floorMod(quarters, 4); i++) {
            int turned = 1 - z;
            z = x;
            x = turned;
        }
        return octant(x, octantY(octant), z);
    }

    /** 溢出时封顶为 Long.MAX_VALUE。 */
    private static long plus(long a, long b) {
        try {
            // Every caller passes non-negative values, so overflow can only go upward, and capping
            // at MAX_VALUE keeps totals from wrapping negative.
            return Math.addExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

    /** 溢出时封顶为 Long.MAX_VALUE。 */
    private static long times(long a, long b) {
        try {
            // The same upward cap applies to products, which are built from clamped non-negative
            // inputs.
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }
}
