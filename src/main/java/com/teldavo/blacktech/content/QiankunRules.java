/*
 * Pure, stateless arithmetic for fusing neighbouring chests into boxes and for everything that
 * follows from those boxes. It recognises allowed box sizes, picks the box a newly placed chest
 * joins, splits broken shapes into smaller allowed boxes, and sizes slots, stacks and modules from
 * clamped settings. The engine is seen only through the Cells interface, which answers whether a
 * cell holds a chest and which box it already belongs to. fuse chooses a box, then fused and
 * remains hand leftover cells to split, with cells passed between them packed into longs by pack
 * and the unpack methods. The rest covers door scrolling, search, sorting, the lid's swing, marks
 * and power budgets; nothing keeps state between calls, and no method writes to the arrays it is
 * given.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The world-bag's rules, with none of the engine involved: the shapes a grid of
 * chests may fuse into, how slots are laid out and sorted, the scrolling door,
 * modules, and power.
 */
public final class QiankunRules {
    private QiankunRules() {}

    // ---- shapes -------------------------------------------------------------------

    /** A cube's least side. */
    public static final int CUBE_LEAST = 2;

    /**
     * Lies inside CUBE_LEAST..LARGEST_MOST, so passing it to largest returns it unchanged.
     */
    public static final int LARGEST_CUBE = 7;

    /** The ceiling of the largest-cube setting. */
    public static final int LARGEST_MOST = 10;

    // ---- slots --------------------------------------------------------------------

    /** The default base slots. */
    public static final int SLOTS_PER_BLOCK = 30;
    /** The configured base's floor. */
    public static final int SLOTS_LEAST = 10;
    /** The configured base's ceiling. */
    public static final int SLOTS_MOST = 60;
    /** The default slots added per grade. */
    public static final int SLOTS_PER_GRADE = 10;
    /** The per-grade setting's ceiling. */
    public static final int GRADE_SLOTS_MOST = 20;

    /** Stacks a slot holds in a lone chest. */
    public static final int STACKS_PER_BLOCK = 1;
    /** The ceiling on the stacks each further chest adds. */
    public static final int STACKS_PER_BLOCK_MOST = 10;

    /** Module slots open before any expansion. */
    public static final int MODULE_SLOTS = 4;
    /** The module slots' ceiling, whatever is carried. */
    public static final int MODULES_MOST = 60;

    /** The slots each expansion adds, by grade. */
    public static final List<Integer> EXPANSION_SLOTS = List.of(2, 5, 7, 9);

    /** The stack bonus each upgrade adds, in percent, by grade. */
    public static final List<Integer> STACK_PERCENT = List.of(100, 200, 400, 800, 1600);
    /** The power store's default size. */
    public static final long POWER_STORE = 100_000;
    /** The power store's ceiling. */
    public static final long POWER_STORE_MOST = 100_000_000L;
    /** The most power taken from one offer. */
    public static final long POWER_TAKE = 10_000;

    // ---- tempo --------------------------------------------------------------------

    /** How often the handling machines work, in ticks. */
    public static final int WORK_TICKS = 20;
    /** The sorting delay's default, floor and ceiling, in ticks. */
    public static final int SORTING_TICKS = 200;
    public static final int SORTING_TICKS_LEAST = 20;
    public static final int SORTING_TICKS_MOST = 6000;
    /** Power per unit the sorter moves. */
    public static final long SORTING_POWER = 100;

    // ---- handling features --------------------------------------------------------

    /** Items a refiner moves per {@link #SORTING_TICKS}, by grade. */
    public static final List<Integer> REFINE_ITEMS = List.of(10, 20, 40, 80, 160);
    /** Power per item a refiner moves. */
    public static final long REFINE_POWER = 200;

    /** Power per item a gatherer takes in. */
    public static final long GATHER_POWER = 10;
    /** The default gather reach, in blocks. */
    public static final int GATHER_REACH = 10;
    /** The reach each range grade buys, in blocks, by grade. */
    public static final List<Integer> RANGE_BLOCKS = List.of(10, 20, 40, 80, 160);
    /** The gather range's ceiling. */
    public static final int RANGE_MOST = 160;
    /** The entity scan's ceiling. */
    public static final int GATHER_ENTITIES_MOST = 100;
    /** The ceiling on power drawn for work. */
    public static final long WORK_POWER_MOST = 100_000;

    public static final long VOID_POWER = 10;

    public static final int PRINT_MOST = 8;

    /** The largest count sent as is; see {@link #tooBigToSend(int)}. */
    public static final int SENT_MOST = 127;

    /** The sort delay's default and ceiling, in ticks. */
    public static final int SORT_TICKS = 20;
    public static final int SORT_TICKS_MOST = 200;

    /** The kinds {@link #kind} returns. */
    public static final int SINGLE = 0;
    public static final int ROW = 1;
    public static final int SLAB = 2;
    public static final int CUBE = 3;

    // ---- settings -----------------------------------------------------------------

    /** The largest-cube setting, kept within {@link #CUBE_LEAST}..{@link #LARGEST_MOST}. */
    public static int largest(int most) {
        // Clamps into 2..10, so largest(1) gives 2 and largest(15) gives 10; kind, shapes and fuse
        // all pass their setting through here, so a bad setting never yields a cube below 2 or
        // above 10.
        return Math.max(CUBE_LEAST, Math.min(LARGEST_MOST, most));
    }

    /** The configured base, with the config's floor and ceiling enforced. */
    public static int baseSlots(int most) {
        // Example: a configured 5 becomes 10, and 80 becomes 60.
        return Math.max(SLOTS_LEAST, Math.min(SLOTS_MOST, most));
    }

    /** The configured per-grade slots, kept within 0..{@link #GRADE_SLOTS_MOST}. */
    public static int gradeSlots(int most) {
        // A negative setting gives zero extra slots per grade rather than taking slots away.
        return Math.max(0, Math.min(GRADE_SLOTS_MOST, most));
    }

    /** The configured sort delay, kept within 0..{@link #SORT_TICKS_MOST}. */
    public static int sortTicks(int most) {
        // A delay of 0 is kept here; sortDue applies its own floor of WORK_TICKS.
        return Math.max(0, Math.min(SORT_TICKS_MOST, most));
    }

    /** How many slots a machine holds at a grade: the base, plus the per-grade slots for each grade above the first. */
    public static int slots(int grade, int base, int per) {
        // The grade is clamped to 0 through MachineGrades.count() - 1, so grade 0 adds nothing and
        // an out-of-range grade acts as the nearest end. Example with the defaults: grade 2 gives
        // 30 + 10 * 2 = 50 slots.
        int g = Math.max(0, Math.min(MachineGrades.count() - 1, grade));
        return baseSlots(base) + gradeSlots(per) * g;
    }

    /** The default form's slots at a grade. */
    public static int slots(int grade) {
        return slots(grade, SLOTS_PER_BLOCK, SLOTS_PER_GRADE);
    }

    /** Slots for a number of chest blocks at so many slots each, without overflowing. */
    public static int chestSlots(int blocks, int per) {
        // Both factors are floored at zero and multiplied as longs, so 100000 blocks at 60000
        // slots each saturates at Integer.MAX_VALUE instead of wrapping negative.
        long all = Math.max(0, blocks) * (long) Math.max(0, per);
        return (int) Math.min(Integer.MAX_VALUE, all);
    }

    // ---- shape kinds --------------------------------------------------------------

    public static final List<String> KIND_WORDS = List.of("single", "row", "slab", "cube");
    /** The sort orders, as {@link #ORDER_WORDS} names them. */
    public static final int BY_KIND = 0;
    /**
     * sorted treats an order of exactly 1 as by count and anything else as by kind, and nextOrder
     * flips between these two values.
     */
    public static final int BY_COUNT = 1;

    /**
     * The kind of box a size is, or -1 if no shape is. A size is three lengths in
     * any order.
     */
    public static int kind(int x, int y, int z, int most) {
        // Any non-positive length means no box at all, checked before sorting.
        if (x < 1 || y < 1 || z < 1) return -1;
        int[] s = {x, y, z};
        // Sorting makes the check independent of orientation: 2×1×1, 1×2×1 and 1×1×2 all become
        // {1, 1, 2} and count as a ROW.
        Arrays.sort(s);
        if (s[0] == 1 && s[1] == 1 && s[2] == 1) return 0;
        if (s[0] == 1 && s[1] == 1 && s[2] == 2) return 1;
        if (s[0] == 1 && s[1] == 2 && s[2] == 2) return 2;
        // Only equal sides make a cube. With most 4, a 3×3×3 returns CUBE, while a 5×5×5 or a
        // 2×2×3 matches nothing and returns -1.
        if (s[0] == s[2] && s[0] >= CUBE_LEAST && s[0] <= largest(most)) return 3;
        return -1;
    }

    /** Whether a size may be built. */
    public static boolean allowed(int x, int y, int z, int most) {
        return kind(x, y, z, most) >= 0;
    }

    /**
     * Every size a shape may be, largest first, ending in the single.
     */
    public static List<int[]> shapes(int most) {
        List<int[]> out = new ArrayList<>();
        // Cubes come first, from the largest allowed side down to CUBE_LEAST, then the three slab
        // orientations, the three row orientations and the single, so volume never grows along the
        // list. With most 3 that is 3×3×3, 2×2×2, three slabs of 4, three rows of 2 and 1×1×1.
        // fuse and split rely on this order to try bigger boxes first and to stop at the single.
        for (int n = largest(most); n >= CUBE_LEAST; n--) out.add(new int[]{n, n, n});
        out.add(new int[]{2, 1, 2});
        out.add(new int[]{2, 2, 1});
        out.add(new int[]{1, 2, 2});
        out.add(new int[]{2, 1, 1});
        out.add(new int[]{1, 1, 2});
        out.add(new int[]{1, 2, 1});
        out.add(new int[]{1, 1, 1});
        return out;
    }

    /** A box: where it stands, and how big it is. */
    public record Box(int x, int y, int z, int sx, int sy, int sz) {
        public static Box single(int x, int y, int z) {
            return new Box(x, y, z, 1, 1, 1);
        }

        public int volume() {
            return sx * sy * sz;
        }

        /**
         * Ranges are half-open: a 2-wide box at x 5 holds 5 and 6 but not 7.
         */
        public boolean contains(int px, int py, int pz) {
            return px >= x && px < x + sx && py >= y && py < y + sy && pz >= z && pz < z + sz;
        }

        /**
         * True when b lies wholly inside, including when b equals this box. fused uses it to tell
         * a shape swallowed whole from one the new box only cuts through.
         */
        public boolean contains(Box b) {
            return b.x >= x && b.y >= y && b.z >= z
                    && b.x + b.sx <= x + sx && b.y + b.sy <= y + sy && b.z + b.sz <= z + sz;
        }

        public boolean single() {
            return sx == 1 && sy == 1 && sz == 1;
        }

        /** The box's smallest side. */
        public int least() {
            return Math.min(sx, Math.min(sy, sz));
        }

        /** Every cell, packed. */
        public long[] cells() {
            // The array is exactly volume() long and is filled in y, then z, then x order, the
            // same order index() uses for the flags in split.
            long[] out = new long[volume()];
            int i = 0;
            for (int dy = 0; dy < sy; dy++)
                for (int dz = 0; dz < sz; dz++)
                    for (int dx = 0; dx < sx; dx++)
                        out[i++] = pack(x + dx, y + dy, z + dz);
            return out;
        }

        public String words() {
            // The sides are joined with a multiplication sign, as in shapeWords.
            return sx + "×" + sy + "×" + sz;
        }
    }

    /**
     * What a fusion needs to know about the cells around it.
     */
    public interface Cells {
        /**
         * Asked for every cell a candidate box covers. A false answer rules the box out in takes
         * and drops the cell from the leftovers in fused and remains.
         */
        boolean chest(int x, int y, int z);

        /** The shape a chest belongs to, or null: a chest outside any shape is a box of one. */
        Box formedAs(int x, int y, int z);
    }

    /** A cell, packed into a long: 26 bits each of x and z, 12 of y. */
    public static long pack(int x, int y, int z) {
        // x and z are masked to 26 bits and y to 12 before shifting, so x sits in bits 38..63, z
        // in 12..37 and y in 0..11 with no overlap. Only x and z within -33554432..33554431 and y
        // within -2048..2047 survive a round trip; values outside those ranges wrap.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public static int unpackX(long cell) {
        // The arithmetic shift brings the top 26 bits down with their sign, so pack(-3, 0, 0)
        // unpacks to -3.
        return (int) (cell >> 38);
    }

    public static int unpackY(long cell) {
        // Shifting left 52 then arithmetically right 52 keeps only the low 12 bits and
        // sign-extends them, so a y of -1, stored as twelve set bits, reads back as -1 rather than
        // 4095.
        return (int) (cell << 52 >> 52);
    }

    public static int unpackZ(long cell) {
        // Shifting left 26 drops x; the arithmetic shift right 38 then drops y and sign-extends
        // z's 26 bits.
        return (int) (cell << 26 >> 38);
    }

    /**
     * What placing a chest does: the box it made, and every box the touched cells now
     * belong to, the made one first.
     */
    public record Fusion(Box made, List<Box> parts) {
    }

    /**
     * Where a chest placed at a cell lands: the biggest allowed box holding it whose
     * cells are all chests in smaller shapes, laid where it breaks the fewest chests
     * out of other shapes, or the chest alone.
     */
    public static Fusion fuse(Cells cells, int x, int y, int z, int most) {
        Box alone = Box.single(x, y, z);
        // A cell without a chest fuses into nothing: the result names the lone box but lists no
        // parts. The no-fit case at the end differs, listing the single as its only part.
        if (!cells.chest(x, y, z)) return new Fusion(alone, List.of());
        // most is clamped before the runs below. Each run stops after most - 1 chests per
        // direction, so the reach along an axis is at most 2 * most - 1, and any shape with a side
        // longer than the reach through this cell is skipped without scanning.
        most = largest(most);
        // How far chests run along each axis through this cell, capped.
        int rx = 1 + run(cells, x, y, z, -1, 0, 0, most) + run(cells, x, y, z, 1, 0, 0, most);
        int ry = 1 + run(cells, x, y, z, 0, -1, 0, most) + run(cells, x, y, z, 0, 1, 0, most);
        int rz = 1 + run(cells, x, y, z, 0, 0, -1, most) + run(cells, x, y, z, 0, 0, 1, most);
        // shapes is walked one volume group at a time. The inner loop advances i across every
        // shape of the current volume and leaves it at the first shape of the next, so all
        // orientations of a slab or row compete together before any smaller volume is tried.
        for (int i = 0; i < shapes(most).size();) {
            int[] s0 = shapes(most).get(i);
            int volume = s0[0] * s0[1] * s0[2];
            // Reaching the single means nothing bigger fitted, so the loop ends and the chest
            // stays alone.
            if (volume <= 1) break;
            Box best = null;
            int bestCut = Integer.MAX_VALUE;
            for (; i < shapes(most).size(); i++) {
                int[] s = shapes(most).get(i);
                if (s[0] * s[1] * s[2] != volume) break;
                // An orientation needs enough reach on each axis; a 2×1×2 slab needs rx and rz of
                // at least 2.
                if (s[0] > rx || s[1] > ry || s[2] > rz) continue;
                // The offsets cover every placement whose box still contains (x, y, z): for a
                // 2×2×2 cube that is eight origins, from the chest minus one on each axis up to
                // the chest itself.
                for (int oy = y - s[1] + 1; oy <= y; oy++)
                    for (int oz = z - s[2] + 1; oz <= z; oz++)
                        for (int ox = x - s[0] + 1; ox <= x; ox++) {
                            Box box = new Box(ox, oy, oz, s[0], s[1], s[2]);
                            // Every cell it holds must be a chest not already in one
                            // this big. A chest already in an equal box stands in the
                            // way rather than being taken.
                            int cut = takes(cells, box);
                            // -1 means a missing chest, or a cell already in a shape at least this
                            // big.
                            if (cut < 0) continue;
                            // The fullest box wins; among boxes of one volume, the one
                            // that breaks the fewest chests out of other shapes.
                            if (cut < bestCut) {
                                // The strict less-than keeps the first placement scanned on a tie.
                                // Ties therefore go to the earliest orientation reaching that cut,
                                // then to the lowest y, z and x origin.
                                best = box;
                                bestCut = cut;
                            }
                        }
            }
            // The first volume group with any valid placement wins outright; smaller volumes are
            // never weighed against it.
            if (best != null) return fused(cells, best, most);
        }
        return new Fusion(alone, List.of(alone));
    }

    private static int run(Cells cells, int x, int y, int z, int dx, int dy, int dz, int most) {
        // Counts chests stepping away from the start cell, not counting the start itself. It stops
        // at the first gap or after most - 1 steps.
        int n = 0;
        while (n < most - 1 && cells.chest(x + dx * (n + 1), y + dy * (n + 1), z + dz * (n + 1))) n++;
        return n;
    }

    /** How many chests a shape would take out of the shapes they already belong to, or -1 if one of the cells already answers for a shape at least as big. */
    static int takes(Cells cells, Box box) {
        int volume = box.volume();
        int cut = 0;
        for (int dy = 0; dy < box.sy(); dy++)
            for (int dz = 0; dz < box.sz(); dz++)
                for (int dx = 0; dx < box.sx(); dx++) {
                    int x = box.x() + dx, y = box.y() + dy, z = box.z() + dz;
                    // A missing chest anywhere rules the box out at once.
                    if (!cells.chest(x, y, z)) return -1;
                    Box was = cells.formedAs(x, y, z);
                    // A chest in no shape counts as a box of one. The candidate always contains
                    // that box, so loose chests never raise the cut.
                    if (was == null) was = Box.single(x, y, z);
                    // An equal or larger existing shape vetoes the box, so a cell of a 2×2×2 cube
                    // blocks every other 2×2×2 candidate, slab and row. For the count, a 2×1×2
                    // slab covering both chests of a 1×1×2 row that lies wholly inside it adds
                    // nothing, while covering one chest of a row that pokes out adds one.
                    if (was.volume() >= volume) return -1;
                    // Only the cells of shapes it actually breaks.
                    if (!box.contains(was)) cut++;
                }
        return cut;
    }

    /**
     * Everything a fused shape leaves apart: the whole box, and the cells of each
     * shape it broke that the whole did not take with it, split into boxes.
     */
    private static Fusion fused(Cells cells, Box made, int most) {
        List<Box> parts = new ArrayList<>();
        parts.add(made);
        // Insertion order keeps the broken shapes in the order their cells come up in
        // made.cells(), so the same placement always yields the same parts list.
        Set<Box> touched = new LinkedHashSet<>();
        for (long cell : made.cells()) {
            Box was = cells.formedAs(unpackX(cell), unpackY(cell), unpackZ(cell));
            // Shapes wholly inside the new box vanish into it and leave nothing over; only shapes
            // it cuts through are split.
            if (was != null && !made.contains(was)) touched.add(was);
        }
        for (Box was : touched) {
            Set<Long> left = new LinkedHashSet<>();
            for (long cell : was.cells()) {
                int x = unpackX(cell), y = unpackY(cell), z = unpackZ(cell);
                // A leftover cell must lie outside the new box, still hold a chest and still be
                // recorded as part of the same broken shape, so a cell already assigned elsewhere
                // is not handed out twice.
                if (!made.contains(x, y, z) && cells.chest(x, y, z) && was.equals(cells.formedAs(x, y, z))) {
                    left.add(cell);
                }
            }
            // Each broken shape's leftovers are split within that shape's own bounds, so leftovers
            // never merge across two broken shapes.
            parts.addAll(split(left, was, most));
        }
        return new Fusion(made, parts);
    }

    // ---- breaking -----------------------------------------------------------------

    /**
     * What a shape becomes from the chests still in it: itself if whole, otherwise
     * split into the boxes that fit what is left.
     */
    public static List<Box> remains(Cells cells, Box was, int most) {
        // A cell with no chest, or one now answering for a different shape, counts as a hole. If
        // every cell is still present and the size is allowed, split returns the shape unchanged.
        Set<Long> left = new LinkedHashSet<>();
        for (long cell : was.cells()) {
            int x = unpackX(cell), y = unpackY(cell), z = unpackZ(cell);
            if (cells.chest(x, y, z) && was.equals(cells.formedAs(x, y, z))) left.add(cell);
        }
        return split(left, was, most);
    }

    /** Splits the cells of {@code within} that are in {@code left} into allowed boxes, largest first, and singles for the rest. */
    public static List<Box> split(Set<Long> left, Box within, int most) {
        List<Box> out = new ArrayList<>();
        // With no survivors the result has no parts at all, not a list of singles.
        if (left.isEmpty()) return out;
        // Every cell of the box either still has its chest or is a hole in it.
        boolean[] free = new boolean[within.volume()];
        int count = 0;
        for (long cell : left) {
            int x = unpackX(cell), y = unpackY(cell), z = unpackZ(cell);
            // Cells outside the box are ignored, so callers may pass a wider set.
            if (!within.contains(x, y, z)) continue;
            int at = index(within, x - within.x(), y - within.y(), z - within.z());
            if (!free[at]) count++;
            free[at] = true;
        }
        // A shape with no hole is itself, as long as its size is still allowed.
        if (count == within.volume() && allowed(within.sx(), within.sy(), within.sz(), most)) {
            out.add(within);
            return out;
        }
        // Otherwise take off boxes while cells remain, largest first.
        for (int[] s : shapes(most)) {
            // Singles are handled by the final sweep, so carving stops at the first shape of
            // volume 1.
            if (s[0] * s[1] * s[2] <= 1) break;
            if (s[0] > within.sx() || s[1] > within.sy() || s[2] > within.sz()) continue;
            for (int oy = 0; oy + s[1] <= within.sy(); oy++)
                for (int oz = 0; oz + s[2] <= within.sz(); oz++)
                    for (int ox = 0; ox + s[0] <= within.sx(); ox++) {
                        if (!allFree(free, within, ox, oy, oz, s)) continue;
                        take(free, within, ox, oy, oz, s);
                        out.add(new Box(within.x() + ox, within.y() + oy, within.z() + oz, s[0], s[1], s[2]));
                    }
        }
        // Whatever is left stands alone.
        for (int dy = 0; dy < within.sy(); dy++)
            for (int dz = 0; dz < within.sz(); dz++)
                for (int dx = 0; dx < within.sx(); dx++) {
                    // Any cell still flagged after carving becomes its own box of one.
                    if (free[index(within, dx, dy, dz)]) {
                        out.add(Box.single(within.x() + dx, within.y() + dy, within.z() + dz));
                    }
                }
        return out;
    }

    private static int index(Box b, int dx, int dy, int dz) {
        // x varies fastest, then z, then y, matching Box.cells(). For a 3×2×4 box, offset (1, 1,
        // 2) lands at (1 * 4 + 2) * 3 + 1 = 19.
        return (dy * b.sz() + dz) * b.sx() + dx;
    }

    /**
     * True only when every cell of the shape placed at the offset is still free. The offset must
     * keep the shape inside within, which split's loop bounds ensure.
     */
    private static boolean allFree(boolean[] free, Box within, int ox, int oy, int oz, int[] s) {
        for (int dy = 0; dy < s[1]; dy++)
            for (int dz = 0; dz < s[2]; dz++)
                for (int dx = 0; dx < s[0]; dx++) {
                    if (!free[index(within, ox + dx, oy + dy, oz + dz)]) return false;
                }
        return true;
    }

    /**
     * Clears the claimed cells; it is called only after allFree has succeeded for the same
     * placement.
     */
    private static void take(boolean[] free, Box within, int ox, int oy, int oz, int[] s) {
        for (int dy = 0; dy < s[1]; dy++)
            for (int dz = 0; dz < s[2]; dz++)
                for (int dx = 0; dx < s[0]; dx++) {
                    free[index(within, ox + dx, oy + dy, oz + dz)] = false;
                }
    }

    /**
     * Where each part of a shape begins: prefix sums of its parts' slot counts, with a
     * final entry for the total. Parts are taken in the order the caller names them.
     */
    public static int[] starts(int[] each) {
        // Negative counts are treated as zero, and the running sum is a long clamped to
        // Integer.MAX_VALUE, so entries never decrease. Example: {3, 0, 2} gives {0, 3, 3, 5}.
        int[] out = new int[each.length + 1];
        long at = 0;
        for (int i = 0; i < each.length; i++) {
            out[i] = (int) Math.min(Integer.MAX_VALUE, at);
            at += Math.max(0, each[i]);
        }
        out[each.length] = (int) Math.min(Integer.MAX_VALUE, at);
        return out;
    }

    /** Which part owns a slot, or -1. */
    public static int blockOf(int[] starts, int slot) {
        // n is the number of parts. No parts, a negative slot, or a slot at or past the total all
        // return -1.
        int n = starts.length - 1;
        if (n <= 0 || slot < 0 || slot >= starts[n]) return -1;
        int lo = 0, hi = n - 1;
        while (lo < hi) {
            // The search finds the last index whose start is at or below the slot. Rounding mid up
            // keeps lo moving when hi is lo + 1.
            int mid = (lo + hi + 1) >>> 1;
            if (starts[mid] <= slot) lo = mid;
            else hi = mid - 1;
        }
        // Empty parts share their neighbour's start; the real owner is the last one
        // whose range reaches the slot.
        while (lo + 1 < n && starts[lo + 1] <= slot) lo++;
        // Example: with {0, 3, 3, 5}, slot 3 resolves to part 2 because part 1 is empty, and slot
        // 5 lies past the total.
        return lo;
    }

    /**
     * The redstone signal a shape makes, by how full its slots are on average. A
     * non-empty store is never silent.
     *
     * @param each  what each slot holds
     * @param most  what each slot may hold
     * @param slots how many slots the box has
     */
    public static int signal(int[] each, int[] most, int slots) {
        // A store with no slots is silent whatever it holds.
        if (slots <= 0) return 0;
        int found = 0;
        float share = 0;
        // most must be at least as long as each; a zero or negative limit is read as 1.
        for (int i = 0; i < each.length; i++) {
            if (each[i] <= 0) continue;
            share += each[i] / (float) Math.max(1, most[i]);
            found++;
        }
        share /= slots;
        // The average fill over all slots is scaled to 0..14 and floored, then 1 is added if any
        // slot is non-empty. Example: ten slots with one half full give 0.5 / 10 * 14 = 0.7,
        // floored to 0, plus 1 for a signal of 1; all slots full give 15.
        return (int) Math.floor(share * 14) + (found > 0 ? 1 : 0);
    }

    // ---- sorter menu ----------------------------------------------------------------

    /** The sort orders' names. */
    public static final List<String> ORDER_WORDS = List.of("kind", "count");

    /** Slots across a door row, and the most rows a door shows. */
    public static final int COLUMNS = 10;
    public static final int VIEW_ROWS = 6;

    /** The longest search text kept. */
    public static final int SEARCH_MOST = 50;
    public static final int SEARCH_KINDS_MOST = 8_000;

    /** The lid's swing, in ticks. */
    public static final int LID_TICKS = 10;

    /** The other sort order. */
    public static int nextOrder(int order) {
        // Any value other than 0 maps to 0, so an out-of-range order resets to BY_KIND.
        return order == 0 ? 1 : 0;
    }

    /**
     * The contents after sorting: {kinds, counts}, each as long as the chest. Kinds
     * are merged into full stacks, ordered by rank, or by the most held when
     * {@code order} is 1; contents that would not fit come back unchanged.
     */
    public static int[][] sorted(int[] kinds, int[] counts, int[] stack, int[] rank, int order) {
        int slots = kinds.length;
        // The fallback is a pair of copies, so a caller holding the result does not share arrays
        // with its inputs.
        int[][] same = {kinds.clone(), counts.clone()};
        int kindCount = stack.length;
        long[] held = new long[kindCount];
        for (int i = 0; i < slots; i++) {
            // Only entries with a known kind, 0..stack.length - 1, and a positive count are
            // totalled; other entries do not appear in a packed result. counts must be at least as
            // long as kinds.
            if (kinds[i] >= 0 && kinds[i] < kindCount && counts[i] > 0) held[kinds[i]] += counts[i];
        }

        List<Integer> order0 = new ArrayList<>();
        for (int k = 0; k < kindCount; k++) {
            if (held[k] > 0) order0.add(k);
        }
        // rank needs an entry for every kind below stack.length. Because List.sort is stable,
        // equal ranks keep kind order.
        Comparator<Integer> byRank = Comparator.comparingInt(k -> rank[k]);
        // For order 1, negating the held total puts larger totals first, and rank breaks ties.
        if (order == 1) {
            // The most held kind first, ties by rank.
            order0.sort(Comparator.<Integer>comparingLong(k -> -held[k]).thenComparing(byRank));
        } else {
            order0.sort(byRank);
        }

        int[] outKinds = new int[slots];
        int[] outCounts = new int[slots];
        Arrays.fill(outKinds, -1);
        int at = 0;
        for (int k : order0) {
            long left = held[k];
            // A stack size below 1 is treated as 1, so the fill loop always makes progress.
            int most = Math.max(1, stack[k]);
            while (left > 0) {
                // Running out of slots abandons the whole sort rather than dropping items.
                // Example: stack {64, 16}, rank {1, 0}, and three slots holding 40 and 40 of kind
                // 0 and 20 of kind 1. Kind 1 needs 16 + 4 and kind 0 needs 64 + 16, four slots in
                // all, so the original contents come back.
                if (at >= slots) return same;
                int put = (int) Math.min(left, most);
                outKinds[at] = k;
                outCounts[at] = put;
                left -= put;
                at++;
            }
        }
        // Slots left unused end with kind -1 and count 0.
        return new int[][]{outKinds, outCounts};
    }

    // ---- scrolling the door ----------------------------------------------------------

    /** Rows a door needs for its slots. Zero rows is a door with nothing behind it. */
    public static int rows(int slots) {
        // This is ceiling division by COLUMNS: 45 and 50 slots need 5 rows, 51 need 6.
        return slots <= 0 ? 0 : (slots + COLUMNS - 1) / COLUMNS;
    }

    /**
     * How many rows a door actually draws. Never more than it has: a four-slot door
     * is one row, not {@link #VIEW_ROWS} of them.
     */
    public static int viewRows(int slots) {
        // At least one row, even for an empty door, and at most VIEW_ROWS.
        return Math.max(1, Math.min(VIEW_ROWS, rows(slots)));
    }

    /** The furthest a door scrolls. */
    public static int mostScroll(int slots, int shown) {
        // Example: 95 slots make 10 rows, so with 6 shown the scroll runs 0 to 4; 45 slots make 5
        // rows and cannot scroll.
        return Math.max(0, rows(slots) - Math.max(1, shown));
    }

    /** The scroll, brought inside a door. */
    public static int scrolled(int scroll, int slots, int shown) {
        return Math.max(0, Math.min(mostScroll(slots, shown), scroll));
    }

    /**
     * Which slot behind the door sits at {@code place}, in a door scrolled {@code
     * scroll} rows, or -1.
     */
    public static int shown(int scroll, int place, int viewSize) {
        if (place < 0) return -1;
        // Long arithmetic keeps a huge scroll from wrapping. place is an offset into the visible
        // grid from its top-left, and anything landing at or past viewSize gives -1.
        long at = (long) Math.max(0, scroll) * COLUMNS + place;
        return at < viewSize ? (int) at : -1;
    }

    /** The handle's length in the groove. */
    public static int thumbHeight(int track, int slots, int shown) {
        int rows = Math.max(1, rows(slots));
        // A door whose rows all fit gets a handle as long as the groove. Example: a groove of 100
        // with 10 rows and 6 shown gives 60; with 100 rows the share would be 6, raised to 10.
        if (rows <= shown) return track;
        // Never shorter than ten, or the groove if that is shorter.
        return Math.max(Math.min(track, 10), Math.min(track, track * shown / rows));
    }

    /** The handle's top, where the door stands at {@code scroll}. */
    public static int thumbTop(int scroll, int track, int slots, int shown) {
        int most = mostScroll(slots, shown);
        if (most <= 0) return 0;
        int room = track - thumbHeight(track, slots, shown);
        // The mapping is linear: with a room of 40 and a furthest scroll of 4, scroll 2 puts the
        // top at 20.
        return room * Math.max(0, Math.min(most, scroll)) / most;
    }

    /**
     * The scroll that puts the handle's middle under the groove's {@code y}, rounded.
     */
    public static int scrollAt(int y, int track, int slots, int shown) {
        int most = mostScroll(slots, shown);
        if (most <= 0 || track <= 0) return 0;
        int thumb = thumbHeight(track, slots, shown);
        // The floor of 1 keeps the division below defined when the handle fills the groove.
        int room = Math.max(1, track - thumb);
        int top = Math.max(0, Math.min(room, y - thumb / 2));
        // The handle is centred on y, its top clamped into the room, then mapped back linearly,
        // rounded by adding half the room. Example: groove 100, handle 60, room 40, furthest
        // scroll 4, y 50: top 20, so (20 * 4 + 20) / 40 = 2.
        return Math.max(0, Math.min(most, (top * most + room / 2) / room));
    }

    // ---- searching the door ------------------------------------------------------------

    /**
     * Which entries a search leaves showing: non-empty entries whose kind is wanted or
     * whose name holds every word typed. Blank text, or too many kinds, shows every
     * entry.
     */
    public static int[] matching(int[] kinds, String[] named, Set<Integer> wanted, String typed, boolean tooMany) {
        // The blank and too-many cases return every index, empty entries included, while a real
        // search drops entries whose kind is below zero.
        if (typed == null || typed.isBlank() || tooMany) {
            int[] all = new int[kinds.length];
            for (int i = 0; i < all.length; i++) all[i] = i;
            return all;
        }
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] < 0) continue;
            // A kind match needs no name, so a null or short named array only loses name matches.
            boolean byKind = wanted != null && wanted.contains(kinds[i]);
            boolean byName = named != null && i < named.length && named[i] != null && words(named[i], typed);
            if (byKind || byName) out.add(i);
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) result[i] = out.get(i);
        return result;
    }

    /** Whether a name holds every word typed, ignoring case. Blank text matches everything. */
    public static boolean words(String name, String typed) {
        if (typed == null || typed.isBlank()) return true;
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Trimming first keeps split from yielding an empty leading word. Each word must appear as
        // a substring, in any order, so "ore iron" matches "Raw Iron Ore" but "iron bar" does not.
        for (String word : typed.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!lower.contains(word)) return false;
        }
        return true;
    }

    /**
     * What a field may hold: clipped and trimmed.
     */
    public static String typed(String text) {
        if (text == null) return "";
        // Clipping happens before trimming, so a 60-character input keeps its first 50 characters
        // and may come back shorter once edge spaces go.
        String t = text.length() > SEARCH_MOST ? text.substring(0, SEARCH_MOST) : text;
        return t.trim();
    }

    /**
     * Half of a packed {@code low | high << 16}: 0 for the low half, anything else for
     * the high one.
     */
    public static int piece(int packed, int which) {
        // The unsigned shift keeps the high half from sign-extending: with packed 0xABCD1234,
        // piece 0 gives 0x1234 and piece 1 gives 0xABCD.
        return which == 0 ? packed & 0xFFFF : (packed >>> 16) & 0xFFFF;
    }

    /** Two sixteen-bit pieces back into one value; the inverse of {@link #piece}. */
    public static int joined(int a, int b) {
        // Each piece is masked first, so joined(0x1234, 0xABCD) rebuilds 0xABCD1234. That value is
        // negative as an int and still splits back correctly.
        return (a & 0xFFFF) | ((b & 0xFFFF) << 16);
    }

    // ---- the door's lid --------------------------------------------------------------------

    /** How far a lid has opened: 0 shut, 1 open, moving one whole swing over {@link #LID_TICKS} ticks. */
    public static float openness(float was, boolean wantOpen, float elapsed) {
        // Negative elapsed time counts as none; 2.5 ticks moves a quarter of a swing.
        float step = Math.max(0f, elapsed) / LID_TICKS;
        float at = Math.max(0f, Math.min(1f, was));
        // An out-of-range starting value is clamped before stepping, and the result stays within
        // 0..1.
        return wantOpen ? Math.min(1f, at + step) : Math.max(0f, at - step);
    }

    /** A lid's angle in degrees, eased so it lifts quickly and settles. */
    public static float lidDegrees(float openness) {
        float t = Math.max(0f, Math.min(1f, openness));
        float shut = 1f - t;
        // A cubic ease-out: halfway open gives (1 - 0.125) * 90 = 78.75 degrees, and fully open
        // gives 90.
        return (1f - shut * shut * shut) * 90f;
    }

    /** False only for a chest that carries something. */
    public static boolean lets(boolean chest, boolean carrying) {
        return !chest || !carrying;
    }

    /**
     * Splits the held slots into those that ride along and those that drop loose:
     * {@code {ride, loose}} as slot indices. A slot whose item nests drops loose.
     */
    public static int[][] apart(boolean[] held, boolean[] nests) {
        // Both arrays are sized for the worst case and trimmed with copyOf, and each keeps slot
        // order.
        int[] ride = new int[held.length];
        int[] loose = new int[held.length];
        int rides = 0, drops = 0;
        for (int i = 0; i < held.length; i++) {
            if (!held[i]) continue;
            // Slots beyond a null or short nests array ride along.
            if (nests != null && i < nests.length && nests[i]) {
                loose[drops++] = i;
            } else {
                ride[rides++] = i;
            }
        }
        return new int[][]{Arrays.copyOf(ride, rides), Arrays.copyOf(loose, drops)};
    }

    /** The shapes a chest may form, largest first, as words. */
    public static List<String> shapeWords(int most) {
        List<String> out = new ArrayList<>();
        for (int[] s : shapes(most)) out.add(s[0] + "×" + s[1] + "×" + s[2]);
        // The returned list is read-only.
        return Collections.unmodifiableList(out);
    }

    /** The cells of a box as a set. */
    public static Set<Long> cellSet(Box box) {
        Set<Long> out = new HashSet<>();
        for (long c : box.cells()) out.add(c);
        return out;
    }

    // ---- inventory width ------------------------------------------------------------

    /**
     * How many stacks a slot holds in a shape of so many chests: one, plus up to
     * {@link #STACKS_PER_BLOCK_MOST} for each further chest.
     */
    public static int stacks(int chests, int perBlock) {
        // Fewer than one chest counts as one, and perBlock is clamped to 0..STACKS_PER_BLOCK_MOST.
        // Example: 8 chests at 4 per block give 1 + 7 * 4 = 29; at 20 per block, clamped to 10,
        // they give 71.
        long more = (long) (Math.max(1, chests) - 1) * Math.max(0, Math.min(STACKS_PER_BLOCK_MOST, perBlock));
        // The long total is capped at 33_554_431 before narrowing to int.
        return (int) Math.min(33_554_431L, STACKS_PER_BLOCK + more);
    }

    /**
     * How many of an item a slot holds: its stack size per stack, or its own limit
     * when it does not stack.
     */
    public static int holds(int itemMost, int stacks) {
        // An unstackable item holds just its own limit whatever the stack count; a negative limit
        // gives 0.
        if (itemMost <= 1) return Math.max(0, itemMost);
        // Example: 64 per stack at 29 stacks holds 1856; the long product saturates at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, (long) itemMost * Math.max(1, stacks));
    }

    /**
     * Whether a count is too big to send as is.
     */
    public static boolean tooBigToSend(int count) {
        return count > SENT_MOST;
    }

    /** The count to save in place of one too big to send: the item's own stack size, kept within 1..{@link #SENT_MOST}. */
    public static int savedCount(int count, int itemMost) {
        // Example: a count of 500 for an item stacking to 64 is saved as 64, and one whose limit
        // is 0 is saved as 1. Counts of 127 or less pass through unchanged.
        return count > SENT_MOST ? Math.max(1, Math.min(SENT_MOST, itemMost)) : count;
    }

    /**
     * How many module slots are open: {@link #MODULE_SLOTS} plus what each carried
     * expansion adds, capped at {@link #MODULES_MOST}.
     */
    public static int moduleSlots(int[] carrying) {
        long size = MODULE_SLOTS;
        if (carrying != null) {
            for (int g : carrying) {
                // Grades outside the table, including -1, add nothing. Example: {-1, 1, 3} opens 4
                // + 5 + 9 = 18 slots.
                if (g < 0 || g >= EXPANSION_SLOTS.size()) continue;
                size += EXPANSION_SLOTS.get(g);
            }
        }
        return (int) Math.min(MODULES_MOST, size);
    }

    /**
     * The stack bonus the upgrades add, in percent, summed and capped.
     */
    public static int stackBonus(int[] upgrades) {
        long bonus = 0;
        if (upgrades != null) {
            for (int g : upgrades) {
                // Grades outside the table add nothing. Example: upgrades at grades 0 and 2 add
                // 100 + 400 = 500 percent.
                if (g < 0 || g >= STACK_PERCENT.size()) continue;
                bonus += STACK_PERCENT.get(g);
            }
        }
        return (int) Math.min(POWER_STORE, bonus);
    }

    /** {@code banked} stacks with a bonus in percent, without overflowing. */
    public static int stacksWith(int banked, int percent) {
        // banked is floored at 1 and percent at 0, and integer division rounds down. Example: 29
        // stacks with 500 percent give 29 * 600 / 100 = 174.
        long with = (long) Math.max(1, banked) * (100L + Math.max(0, percent)) / 100;
        return (int) Math.max(1, Math.min(33_554_431L, with));
    }

    /**
     * Whether the module in a slot may be taken out: an expansion may not while the
     * slots it opens hold something else.
     */
    public static boolean mayTakeOut(int slot, int[] carrying, boolean[] held) {
        // Missing arrays, or a slot outside carrying, never block removal.
        if (carrying == null || held == null || slot < 0 || slot >= carrying.length) return true;
        // A negative tier adds no slots, so removing it strands nothing.
        if (carrying[slot] < 0) return true;
        int[] without = carrying.clone();
        without[slot] = -1;
        // The open count is recomputed as if this module were gone; any other held slot at or past
        // that count would be stranded. Example: a grade-1 expansion opens 4 + 5 = 9 slots;
        // without it only 4 are open, so a held slot 6 blocks removal.
        int left = moduleSlots(without);
        for (int i = left; i < held.length; i++) {
            if (i != slot && held[i]) return false;
        }
        return true;
    }

    /**
     * Places incoming modules into free open slots, expansions first so the slots
     * they open are there for the rest. Returns the slot each one landed in, or -1.
     */
    public static int[] gathered(int[] carrying, boolean[] held, int[] wearing) {
        // Only slots present in both carrying and held are considered, and both are copied before
        // being changed.
        int n = Math.min(carrying == null ? 0 : carrying.length, held == null ? 0 : held.length);
        int[] t = n == 0 ? new int[0] : Arrays.copyOf(carrying, n);
        boolean[] h = n == 0 ? new boolean[0] : Arrays.copyOf(held, n);
        // An empty slot carries no tier.
        for (int i = 0; i < n; i++) {
            if (!h[i]) t[i] = -1;
        }
        int[] to = new int[wearing == null ? 0 : wearing.length];
        Arrays.fill(to, -1);
        // Expansions first, then the rest.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < to.length; i++) {
                // A wearing value of zero or more is placed as an expansion of that grade and
                // counted by moduleSlots; -1 is placed with no tier.
                boolean expansion = wearing[i] >= 0;
                if (expansion != (pass == 0)) continue;
                // The open count is recomputed before every placement, so an expansion placed in
                // pass 0 widens the room for the modules after it. Example: ten empty slots and
                // wearing {-1, 0}: the grade-0 expansion goes to slot 0, opening 6 slots, then the
                // other module lands in slot 1.
                int open = Math.min(n, moduleSlots(t));
                for (int s = 0; s < open; s++) {
                    if (!h[s]) {
                        h[s] = true;
                        t[s] = expansion ? wearing[i] : -1;
                        // A module that finds no free open slot keeps -1.
                        to[i] = s;
                        break;
                    }
                }
            }
        }
        return to;
    }

    /**
     * What the refiners may move in one {@link #WORK_TICKS} turn.
     */
    public static int refineAllowance(int[] refiners) {
        long items = 0;
        if (refiners != null) {
            for (int g : refiners) {
                if (g < 0 || g >= REFINE_ITEMS.size()) continue;
                items += REFINE_ITEMS.get(g);
            }
        }
        // The summed per-SORTING_TICKS amount is scaled to one WORK_TICKS turn, a tenth with the
        // defaults, rounding down. Grades {0, 2} give (10 + 40) * 20 / 200 = 5, and a lone grade-0
        // refiner gives 1.
        long perTurn = items * WORK_TICKS / SORTING_TICKS;
        return (int) Math.min(Integer.MAX_VALUE, perTurn);
    }

    /**
     * The gather range in blocks: the best fitted range grade, else the broadcast
     * reach if there is one, else the fallback; capped at {@link #RANGE_MOST}.
     */
    public static int gatherRange(int[] modules, int reach, int floor) {
        int range = -1;
        if (modules != null) {
            for (int g : modules) {
                if (g < 0 || g >= RANGE_BLOCKS.size()) continue;
                // The best grade present wins; grades are not summed.
                range = Math.max(range, RANGE_BLOCKS.get(g));
            }
        }
        // Example: with no range module, a reach of 0 and a floor of GATHER_REACH give 10, while a
        // grade-3 module gives 80 whatever the reach.
        if (range < 0) range = reach > 0 ? reach : floor;
        return Math.max(0, Math.min(RANGE_MOST, range));
    }

    /**
     * How many of {@code wanted} a bank of {@code power} pays for at {@code cost}
     * apiece.
     */
    public static int affordable(long power, long cost, int wanted) {
        if (wanted <= 0) return 0;
        if (cost <= 0) return wanted;
        // Negative power buys nothing, and a cost of zero or less buys all that is wanted.
        // Example: 950 power at 100 each with 20 wanted buys 9.
        return (int) Math.max(0, Math.min(wanted, Math.max(0, power) / cost));
    }

    /**
     * Whether a changed store is due a sort: never sorted, the clock has gone back,
     * or at least the delay (no less than {@link #WORK_TICKS}) has passed.
     */
    public static boolean sortDue(long now, long last, int delay, boolean changed) {
        if (!changed) return false;
        // Long.MIN_VALUE marks a store never sorted. The delay is floored at WORK_TICKS, so a
        // delay of 0 still waits 20 ticks, and the now < last check is made before subtracting.
        return last == Long.MIN_VALUE || now < last || now - last >= Math.max(WORK_TICKS, delay);
    }

    /**
     * A mark's name: its low 32 bits as two hex words, high word first.
     */
    public static String markWords(long mark) {
        // Bits above the low 32 are ignored; 0x1234ABCD prints as "1234-ABCD".
        return String.format(Locale.ROOT, "%04X-%04X", (mark >>> 16) & 0xFFFF, mark & 0xFFFF);
    }

    /** A rolled mark, never {@code 0}. */
    public static long freshMark(long rolled) {
        // distinctMarks and printedMark both treat zero as no mark, so a rolled zero becomes 1.
        return rolled == 0 ? 1L : rolled;
    }

    /**
     * The distinct nonzero marks, ascending.
     */
    public static long[] distinctMarks(long[] marks) {
        if (marks == null) return new long[0];
        // Example: {5, 0, 3, 5} gives {3, 5}.
        return Arrays.stream(marks).filter(m -> m != 0).distinct().sorted().toArray();
    }

    /**
     * The mark a card prints: the first nonzero mark in grid order, or {@code 0} when
     * there is none.
     */
    public static long printedMark(long[] grid) {
        if (grid == null) return 0;
        for (long m : grid) if (m != 0) return m;
        return 0;
    }

    /**
     * How much of an offer a store takes: no more than {@code take}, and no more than
     * the room left in the store.
     */
    public static long powerTaken(long offered, long held, long store, long take) {
        if (offered <= 0 || store <= 0) return 0;
        // The room is store minus held, with a negative held read as zero, so a store already over
        // its size takes nothing. Example: offering 50000 to a store holding 95000 of 100000, with
        // take 10000, takes 5000.
        return Math.max(0, Math.min(offered, Math.min(Math.max(0, take), store - Math.max(0, held))));
    }
}
