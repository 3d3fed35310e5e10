/*
 * Maps each stack to a numeric kind on one of two lines, coal tiers 1 to 100 and stone kinds from
 * 1000 up, and falls back to compressed tiers for anything else. From that kind it derives what a
 * full grid becomes, what one pressing costs and whether a grade may press it. The grid helpers
 * classify the first 37 slots against the grid's first non-empty stack and hand counts and classes
 * to DenseRules, which decides readiness and the status code. figureA and figureB then turn a
 * status into the two readout numbers, and no method here changes the grid.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.item.SpiritStoneItem;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.RegistryObject;

/**
 * What the press makes of a piece, what it costs, and whether the grid is ready.
 *
 * <p>Coal climbs its dense tiers, spirit stones and dense stones climb in density within their grade, and anything
 * else that {@link Compressing} can compress climbs the compressed tiers.</p>
 */
public final class DensePressing {
    /** The kind number stone kinds begin at; each grade takes {@link #STONE_GRADE_ROOM} kinds, one per density. */
    public static final int STONE_KINDS = 1000;
    /** Kinds set aside for each stone grade. */
    public static final int STONE_GRADE_ROOM = 100;
    /**
     * Slot classes that kinds() assigns: empty, the same stack as the grid's piece, or something
     * else.
     */
    static final int EMPTY = 0;
    static final int PIECE = 1;
    static final int OTHER = 2;

    private DensePressing() {
    }

    /** What a stack is on the press's lines: a coal tier, a stone kind, or 0 for neither. */
    public static int kind(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        Item item = stack.m_41720_();
        // A spirit stone counts as stone of its grade at density 0.
        if (item instanceof SpiritStoneItem stone) {
            // The tier id is lowercased so that it can match DenseRules.STONE_GRADES by equals.
            return stoneKind(stone.tier().id().toLowerCase(Locale.ROOT), 0);
        }
        if (item instanceof DenseStoneItem dense) {
            return stoneKind(dense.grade(), dense.density());
        }
        // Anything else falls to the coal line: its dense tier, 1 when tagged as coal, or 0.
        return DenseCoalItem.tierOf(stack);
    }

    /** Whether the press can take this piece at all: it is on a line, compressed, or compressible. */
    public static boolean pressable(ItemStack stack) {
        // Stones and coal pass through kind(). Other items pass only when they are already
        // compressed or can be compressed.
        return kind(stack) != 0 || CompressedItem.is(stack) || Compressing.compressible(stack);
    }

    /**
     * The compressed tier pressing this piece makes: what {@link CompressRules#made} gives for a compressed piece,
     * 1 for a compressible one, 0 otherwise.
     */
    public static int compressedMade(ItemStack piece) {
        if (CompressedItem.is(piece)) {
            return CompressRules.made(CompressedItem.tier(piece));
        }
        return Compressing.compressible(piece) ? 1 : 0;
    }

    /** The kind of a stone of this grade and density, or 0 for an unknown grade. */
    public static int stoneKind(String grade, int density) {
        // A linear search whose matching index picks a block of 100 kinds. For example, grade
        // index 2 at density 3 gives 1000 + 200 + 3 = 1203. An unknown grade gives 0, which isCoal
        // and isStone both reject.
        for (int i = 0; i < DenseRules.STONE_GRADES.length; i++) {
            if (DenseRules.STONE_GRADES[i].equals(grade)) {
                return STONE_KINDS + i * STONE_GRADE_ROOM + density;
            }
        }
        return 0;
    }

    public static boolean isStone(int kind) {
        int at = kind - STONE_KINDS;
        // Holds when the offset lies within the blocks of known grades and its density part is 0
        // to 6. For example, 1206 is a stone kind and 1207 is not.
        return at >= 0 && at < DenseRules.STONE_GRADES.length * STONE_GRADE_ROOM && at % STONE_GRADE_ROOM <= 6;
    }

    public static String stoneGrade(int kind) {
        // Reverses stoneKind: 1203 gives grade index 2. product() and cost() call this only after
        // isStone passes.
        return DenseRules.STONE_GRADES[(kind - STONE_KINDS) / STONE_GRADE_ROOM];
    }

    public static int stoneDensity(int kind) {
        return (kind - STONE_KINDS) % STONE_GRADE_ROOM;
    }

    public static boolean isCoal(int kind) {
        // Coal tiers fill 1 to 100, well below STONE_KINDS, so the two lines never overlap.
        return kind >= 1 && kind <= 100;
    }

    public static boolean same(ItemStack a, ItemStack b) {
        // Empty stacks never count as the same, not even as each other.
        return a != null && b != null && !a.m_41619_() && !b.m_41619_() && ItemStack.m_150942_(a, b);
    }

    /** The first non-empty stack in the grid, or empty. */
    public static ItemStack gridPiece(IItemHandler grid) {
        for (int slot = 0; slot < grid.getSlots(); slot++) {
            ItemStack stack = grid.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /** Whether the grid will take this stack: it is pressable, and the grid does not already hold something else. */
    public static boolean joins(IItemHandler grid, ItemStack stack) {
        if (!pressable(stack)) {
            return false;
        }
        ItemStack piece = gridPiece(grid);
        // An empty grid takes any pressable stack. Otherwise the stack must match the first piece
        // found in the grid.
        return piece.m_41619_() || same(piece, stack);
    }

    /**
     * What a full grid of this piece becomes: the next coal tier, the next density of the same stone grade, or the
     * next compressed tier; empty when there is none.
     */
    public static ItemStack product(ItemStack piece) {
        int kind = kind(piece);
        if (isCoal(kind)) {
            // When the next tier's entry is null or not present, the piece is at the top of its
            // line and nothing is made.
            RegistryObject<Item> above = BlackTechDense.coal(kind + 1);
            return above != null && above.isPresent() ? new ItemStack(above.get()) : ItemStack.f_41583_;
        }
        if (isStone(kind)) {
            RegistryObject<Item> denser = BlackTechDense.stoneBlock(stoneGrade(kind), stoneDensity(kind) + 1);
            return denser != null && denser.isPresent() ? new ItemStack(denser.get()) : ItemStack.f_41583_;
        }
        int made = compressedMade(piece);
        if (made == 0) {
            return ItemStack.f_41583_;
        }
        // A compressed piece keeps the item it holds and climbs to the made tier. A plain
        // compressible piece is wrapped at tier 1.
        return CompressedItem.of(CompressedItem.is(piece) ? CompressedItem.held(piece) : piece, made);
    }

    /** The spiritual energy one pressing of this piece costs. */
    public static long cost(ItemStack piece) {
        int kind = kind(piece);
        if (isCoal(kind)) {
            // The cost is keyed by the tier being made, not by the piece's own tier. For example,
            // tier 3 coal costs coalCost(4).
            return DenseRules.coalCost(kind + 1);
        }
        if (isStone(kind)) {
            return DenseRules.stoneCost(stoneDensity(kind) + 1);
        }
        return CompressRules.cost(compressedMade(piece));
    }

    /** The tier the piece in the grid asks to become: the next coal tier, or else its compressed tier. */
    public static int askedTier(ItemStack piece) {
        int tier = madeTier(piece);
        return tier != 0 ? tier : compressedMade(piece);
    }

    /** The highest coal tier pressable at this grade; the piece is not consulted. */
    public static int topAt(ItemStack piece, int grade) {
        return DenseRules.topTierAt(grade);
    }

    /** The coal tier a coal piece in the grid asks to become, or 0 when it has none. */
    public static int madeTier(ItemStack piece) {
        int kind = kind(piece);
        // Tier 100 asks for no next tier, so askedTier and allowed fall through to the compressed
        // path.
        return isCoal(kind) && kind < 100 ? kind + 1 : 0;
    }

    /** Whether this grade may press this piece. */
    public static boolean allowed(ItemStack piece, int grade) {
        int tier = madeTier(piece);
        if (tier != 0) {
            return DenseRules.presses(grade, tier);
        }
        int made = compressedMade(piece);
        // A piece that makes no compressed tier is allowed. It is product(), giving empty, that
        // stops such a piece.
        return made == 0 || CompressRules.presses(grade, made);
    }

    /** Which kind each of the grid's first thirty-seven slots holds: empty, the piece itself, or something else. */
    static int[] kinds(IItemHandler grid) {
        int[] out = new int[37];
        ItemStack piece = gridPiece(grid);
        // Slots beyond 37 are ignored. A grid with fewer slots leaves the remaining entries at 0,
        // which is EMPTY.
        for (int slot = 0; slot < Math.min(out.length, grid.getSlots()); slot++) {
            ItemStack stack = grid.getStackInSlot(slot);
            out[slot] = stack.m_41619_() ? EMPTY : same(piece, stack) ? PIECE : OTHER;
        }
        return out;
    }

    /** The item count in each slot. */
    private static int[] counts(IItemHandler grid) {
        int[] out = new int[37];
        for (int slot = 0; slot < Math.min(out.length, grid.getSlots()); slot++) {
            out[slot] = grid.getStackInSlot(slot).m_41613_();
        }
        return out;
    }

    /** How many of the grid's slots are ready, as {@link DenseRules#slotsReady} counts them. */
    public static int slotsReady(IItemHandler grid) {
        return DenseRules.slotsReady(counts(grid), kinds(grid));
    }

    /** Whether a made stack fits the out slot, piling on the same stack up to its max size. */
    public static boolean fits(ItemStack output, ItemStack made) {
        if (made.m_41619_()) {
            return false;
        }
        if (output.m_41619_()) {
            return true;
        }
        return ItemStack.m_150942_(output, made) && output.m_41613_() + made.m_41613_() <= output.m_41741_();
    }

    /** The press's status code, as {@link DenseRules#status} decides it from the grid and output. */
    public static int status(IItemHandler grid, ItemStack output, long spiritualEnergy, int grade) {
        int[] kinds = kinds(grid);
        ItemStack piece = gridPiece(grid);
        boolean empty = piece.m_41619_();
        boolean mixed = false;
        // Any slot holding something other than the first piece marks the grid as mixed.
        for (int k : kinds) {
            mixed |= k == OTHER;
        }
        ItemStack made = product(piece);
        // top means a single kind of piece whose product is empty, so it cannot climb any further.
        // above is judged only when a product exists.
        boolean top = !empty && !mixed && made.m_41619_();
        boolean above = !empty && !top && !allowed(piece, grade);
        boolean ready = DenseRules.ready(counts(grid), kinds);
        return DenseRules.status(empty, mixed, top, above, ready,
                fits(output, made), spiritualEnergy >= cost(piece));
    }

    /** The readout's first figure for a status: slots ready (301), the cost (302, 303), or the asked tier (305). */
    public static long figureA(int status, IItemHandler grid, int grade) {
        // Only the listed status codes have a figure; any other status gives 0.
        ItemStack piece = gridPiece(grid);
        if (status == 301) {
            return slotsReady(grid);
        }
        if (status == 302 || status == 303) {
            return cost(piece);
        }
        if (status == 305) {
            return askedTier(piece);
        }
        return 0;
    }

    /** The readout's second figure for a status: the slot total (301), the energy held (303), or the top tier (305). */
    public static long figureB(int status, IItemHandler grid, long spiritualEnergy, int grade) {
        if (status == 301) {
            // The fixed slot total, the same 37 that kinds() and counts() read.
            return 37;
        }
        if (status == 303) {
            return spiritualEnergy;
        }
        if (status == 305) {
            return topAt(gridPiece(grid), grade);
        }
        return 0;
    }
}
