/*
 * The numbers and pure helpers behind matter: the element table, atom vectors and their sums, the
 * byte figures of vessels and drives, the spirit-stone ores, the machines' status codes and
 * figures, and the matter table itself. A line of the table reads "id se El:n ... [share:n]",
 * "id = other" or "id = a + b"; line parses one, raw turns a whole list into worths, and priceAll
 * prices everything else through recipes, leaving the caller's guess where nothing else knows.
 * A Worth keeps a low and a high side: the low side is what taking a thing apart gives back, the
 * high side what printing it takes, so no chain of recipes can turn matter into more matter.
 * Everything here is plain Java; nothing reads the game.
 */
package com.teldavo.blacktech.content;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rules for matter: elements and atom vectors, stores and drives, ores, the matter machines'
 * statuses, and the pricing of the matter table.
 */
public final class MatterRules {

    private MatterRules() {
    }

    // --- Elements ------------------------------------------------------------

    /**
     * Element symbols, by index. Every vector of atoms is indexed by this table; the four symbols
     * after gold are the game's own: redstone, netherite, ender and spirit.
     */
    public static final String[] ELEMENTS = {
            "H", "Be", "C", "N", "O", "Na", "Mg", "Al", "Si", "P", "S", "Cl", "K", "Ca",
            "Fe", "Cu", "Zn", "Au", "Rs", "Nr", "En", "Sp",
    };

    /** The word each element is named by in translation keys, parallel to {@link #ELEMENTS}. */
    public static final String[] ELEMENT_WORDS = {
            "hydrogen", "beryllium", "carbon", "nitrogen", "oxygen", "sodium", "magnesium",
            "aluminium", "silicon", "phosphorus", "sulfur", "chlorine", "potassium", "calcium",
            "iron", "copper", "zinc", "gold", "redstone", "netherite", "ender", "spirit",
    };

    /** Atoms a line is meant to hold per SE of its worth. */
    public static final long ATOMS_PER_SE = 10;

    /** The share a line has when it names none: the percent of its SE taking it apart gives back. */
    public static final int SHARE = 10;

    static final long PERCENT = 100;

    public static int elements() {
        return ELEMENTS.length;
    }

    /** The index of an element by its symbol (case as written), or -1. */
    public static int element(String symbol) {
        if (symbol == null) {
            return -1;
        }
        for (int e = 0; e < ELEMENTS.length; e++) {
            if (ELEMENTS[e].equals(symbol)) {
                return e;
            }
        }
        return -1;
    }

    // --- Vectors -------------------------------------------------------------

    /** A fresh vector holding nothing of any element. */
    public static BigInteger[] none() {
        BigInteger[] out = new BigInteger[ELEMENTS.length];
        Arrays.fill(out, BigInteger.ZERO);
        return out;
    }

    private static BigInteger at(BigInteger[] vector, int e) {
        return vector == null || e >= vector.length || vector[e] == null ? BigInteger.ZERO : vector[e];
    }

    private static long at(long[] vector, int e) {
        return vector == null || e >= vector.length ? 0L : vector[e];
    }

    /** All atoms of a vector together; null entries and a null vector count as nothing. */
    public static BigInteger total(BigInteger[] vector) {
        BigInteger out = BigInteger.ZERO;
        if (vector != null) {
            for (BigInteger n : vector) {
                if (n != null) {
                    out = out.add(n);
                }
            }
        }
        return out;
    }

    /** Several vectors added element by element. */
    public static BigInteger[] together(List<BigInteger[]> vectors) {
        BigInteger[] out = none();
        if (vectors != null) {
            for (BigInteger[] v : vectors) {
                for (int e = 0; e < out.length; e++) {
                    out[e] = out[e].add(at(v, e));
                }
            }
        }
        return out;
    }

    /** A vector of longs as BigIntegers, at full length. */
    public static BigInteger[] big(long[] atoms) {
        BigInteger[] out = none();
        for (int e = 0; e < out.length; e++) {
            out[e] = BigInteger.valueOf(Math.max(0L, at(atoms, e)));
        }
        return out;
    }

    /** A vector taken {@code pieces} times; fewer than one piece is nothing. */
    public static BigInteger[] many(BigInteger[] atoms, int pieces) {
        return times(atoms, BigInteger.valueOf(Math.max(0, pieces)));
    }

    /** A vector taken {@code times} times. */
    public static BigInteger[] times(BigInteger[] atoms, BigInteger times) {
        BigInteger[] out = none();
        BigInteger by = times == null ? BigInteger.ZERO : times.max(BigInteger.ZERO);
        for (int e = 0; e < out.length; e++) {
            out[e] = at(atoms, e).multiply(by);
        }
        return out;
    }

    /** A vector of longs taken {@code times} times. */
    public static BigInteger[] times(long[] atoms, BigInteger times) {
        return times(big(atoms), times);
    }

    /** One piece's atoms taken {@code pieces} times. */
    public static BigInteger[] timesPieces(long[] perPiece, int pieces) {
        return many(big(perPiece), pieces);
    }

    /** The elements a vector holds any of, in index order. */
    public static List<Integer> present(long[] atoms) {
        List<Integer> out = new ArrayList<>();
        for (int e = 0; e < ELEMENTS.length; e++) {
            if (at(atoms, e) > 0) {
                out.add(e);
            }
        }
        return out;
    }

    /** The elements held most of, largest first, at most {@code most}; equal amounts keep index order. */
    public static List<Integer> largest(BigInteger[] amounts, int most) {
        List<Integer> out = new ArrayList<>();
        for (int e = 0; e < ELEMENTS.length; e++) {
            if (at(amounts, e).signum() > 0) {
                out.add(e);
            }
        }
        out.sort((a, b) -> at(amounts, b).compareTo(at(amounts, a)));
        return out.size() <= most ? out : new ArrayList<>(out.subList(0, Math.max(0, most)));
    }

    /**
     * Atoms rescaled from one worth to another, each element in proportion and rounded down; a
     * source worth of zero or less leaves the atoms as they are.
     */
    public static long[] scaled(long[] atoms, long fromSe, long toSe) {
        long[] out = new long[ELEMENTS.length];
        for (int e = 0; e < out.length; e++) {
            long n = Math.max(0L, at(atoms, e));
            out[e] = fromSe <= 0 ? n : capped(BigInteger.valueOf(n).multiply(BigInteger.valueOf(Math.max(0L, toSe)))
                    .divide(BigInteger.valueOf(fromSe)));
        }
        return out;
    }

    /** Atoms by symbol, such as {@code "H:64 O:29"}; unknown symbols and bad counts are passed over. */
    public static long[] makeUp(String text) {
        long[] out = new long[ELEMENTS.length];
        if (text == null) {
            return out;
        }
        for (String part : text.trim().split("\\s+")) {
            int colon = part.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            int e = element(part.substring(0, colon));
            if (e < 0) {
                continue;
            }
            try {
                out[e] = add(out[e], Math.max(0L, Long.parseLong(part.substring(colon + 1))));
            } catch (NumberFormatException notACount) {
                // passed over
            }
        }
        return out;
    }

    private static long capped(BigInteger value) {
        if (value.signum() <= 0) {
            return 0L;
        }
        return value.bitLength() < 64 ? value.longValue() : Long.MAX_VALUE;
    }

    private static long add(long a, long b) {
        long sum = a + b;
        // Overflow only happens when both have the same sign and the sum's sign differs.
        if (((a ^ sum) & (b ^ sum)) < 0) {
            return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return sum;
    }

    private static long multiply(long a, long b) {
        return capped(BigInteger.valueOf(Math.max(0L, a)).multiply(BigInteger.valueOf(Math.max(0L, b))));
    }

    /** A sum that holds at the ends of the long range instead of wrapping. */
    public static long addCapped(long a, long b) {
        return add(a, b);
    }

    // --- Stores --------------------------------------------------------------

    /** Atoms one byte of store holds. */
    public static final long ATOMS_PER_BYTE = 8;

    /** A grade-0 vessel's store, in bytes. */
    public static final long STORE_BYTES = 64L << 20;

    /** The bytes of each drive size; {@link #DRIVE_WORDS} names them. */
    public static final long[] DRIVE_BYTES = {1L << 20, 16L << 20, 256L << 20, 4L << 30};

    public static final String[] DRIVE_WORDS = {"1mb", "16mb", "256mb", "4gb"};

    /** The atoms a grade-0 vessel holds. */
    public static BigInteger storeBase() {
        return BigInteger.valueOf(STORE_BYTES).multiply(BigInteger.valueOf(ATOMS_PER_BYTE));
    }

    /** A store scaled by a percent; a percent of zero or less holds nothing. */
    public static BigInteger storeAt(BigInteger base, long percent) {
        if (base == null || percent <= 0) {
            return BigInteger.ZERO;
        }
        return base.multiply(BigInteger.valueOf(percent)).divide(BigInteger.valueOf(PERCENT));
    }

    /** The atoms a drive of this size holds; the size is clamped into the table. */
    public static BigInteger driveAtoms(int size) {
        int s = Math.max(0, Math.min(DRIVE_BYTES.length - 1, size));
        return BigInteger.valueOf(DRIVE_BYTES[s]).multiply(BigInteger.valueOf(ATOMS_PER_BYTE));
    }

    /** The bytes some atoms take up: a part-filled byte counts whole. */
    public static BigInteger bytesUsed(BigInteger atoms) {
        if (atoms == null || atoms.signum() <= 0) {
            return BigInteger.ZERO;
        }
        BigInteger per = BigInteger.valueOf(ATOMS_PER_BYTE);
        return atoms.add(per).subtract(BigInteger.ONE).divide(per);
    }

    /** The whole bytes a space of atoms offers. */
    public static BigInteger bytesSpace(BigInteger atoms) {
        if (atoms == null || atoms.signum() <= 0) {
            return BigInteger.ZERO;
        }
        return atoms.divide(BigInteger.valueOf(ATOMS_PER_BYTE));
    }

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

    /**
     * Bytes written short in steps of 1024, one decimal below ten of a unit: 512 gives "512 B",
     * 1536 gives "1.5 KB", 64 MiB gives "64 MB".
     */
    public static String written(BigInteger bytes) {
        if (bytes == null || bytes.signum() <= 0) {
            return "0 B";
        }
        BigInteger step = BigInteger.valueOf(1024);
        int unit = 0;
        BigInteger whole = bytes;
        while (unit < BYTE_UNITS.length - 1 && whole.compareTo(step) >= 0) {
            whole = whole.divide(step);
            unit++;
        }
        if (unit == 0) {
            return bytes + " B";
        }
        BigDecimal exact = new BigDecimal(bytes).divide(new BigDecimal(step.pow(unit)), 1, RoundingMode.DOWN);
        String figure = exact.compareTo(BigDecimal.TEN) >= 0 || exact.stripTrailingZeros().scale() <= 0
                ? exact.setScale(0, RoundingMode.DOWN).toPlainString()
                : exact.toPlainString();
        return figure + " " + BYTE_UNITS[unit];
    }

    /** What is left of a space once the held atoms are in it, never below zero. */
    public static BigInteger room(BigInteger space, BigInteger[] held) {
        BigInteger left = (space == null ? BigInteger.ZERO : space).subtract(total(held));
        return left.max(BigInteger.ZERO);
    }

    /** Whether the shares together hold at least the desired amount of every element. */
    public static boolean holds(List<BigInteger[]> shares, BigInteger[] desired) {
        BigInteger[] all = together(shares);
        for (int e = 0; e < all.length; e++) {
            if (all[e].compareTo(at(desired, e)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the supplied atoms into the shares in place, filling each vessel's free space in turn;
     * whatever finds no room anywhere is left out, so callers check that it fits first.
     */
    public static void spread(List<BigInteger[]> shares, List<BigInteger> spaces, BigInteger[] supplied) {
        BigInteger[] left = none();
        for (int e = 0; e < left.length; e++) {
            left[e] = at(supplied, e).max(BigInteger.ZERO);
        }
        for (int v = 0; v < shares.size(); v++) {
            BigInteger[] share = shares.get(v);
            BigInteger space = v < spaces.size() && spaces.get(v) != null ? spaces.get(v) : BigInteger.ZERO;
            BigInteger free = room(space, share);
            for (int e = 0; e < left.length && e < share.length && free.signum() > 0; e++) {
                BigInteger put = left[e].min(free);
                if (put.signum() > 0) {
                    share[e] = at(share, e).add(put);
                    left[e] = left[e].subtract(put);
                    free = free.subtract(put);
                }
            }
        }
    }

    /** Takes the desired atoms out of the shares in place, vessel by vessel, if all of it is held. */
    public static boolean take(List<BigInteger[]> shares, BigInteger[] desired) {
        if (!holds(shares, desired)) {
            return false;
        }
        for (int e = 0; e < ELEMENTS.length; e++) {
            BigInteger want = at(desired, e).max(BigInteger.ZERO);
            for (BigInteger[] share : shares) {
                if (want.signum() <= 0) {
                    break;
                }
                if (e >= share.length) {
                    continue;
                }
                BigInteger got = at(share, e).min(want);
                share[e] = at(share, e).subtract(got);
                want = want.subtract(got);
            }
        }
        return true;
    }

    /** Fills each vessel's spiritual energy up to its capacity in turn; returns what went in. */
    public static long spreadSe(long[] held, long[] capacity, long amount) {
        long left = Math.max(0L, amount);
        for (int v = 0; v < held.length && left > 0; v++) {
            long cap = v < capacity.length ? capacity[v] : 0L;
            long put = Math.min(left, Math.max(0L, cap - Math.max(0L, held[v])));
            held[v] = Math.max(0L, held[v]) + put;
            left -= put;
        }
        return Math.max(0L, amount) - left;
    }

    /** Takes spiritual energy from each vessel in turn; returns what came out. */
    public static long takeSe(long[] held, long amount) {
        long left = Math.max(0L, amount);
        for (int v = 0; v < held.length && left > 0; v++) {
            long got = Math.min(left, Math.max(0L, held[v]));
            held[v] -= got;
            left -= got;
        }
        return Math.max(0L, amount) - left;
    }

    /**
     * What moves between a drive and a store: the chosen elements (every element when none is
     * chosen) of {@code from}, in index order, as far as {@code room} goes.
     */
    public static BigInteger[] moving(BigInteger[] from, BigInteger room, boolean[] chosen) {
        boolean any = false;
        if (chosen != null) {
            for (boolean c : chosen) {
                any |= c;
            }
        }
        BigInteger left = room == null ? BigInteger.ZERO : room.max(BigInteger.ZERO);
        BigInteger[] out = none();
        for (int e = 0; e < out.length && left.signum() > 0; e++) {
            if (any && (e >= chosen.length || !chosen[e])) {
                continue;
            }
            BigInteger move = at(from, e).max(BigInteger.ZERO).min(left);
            out[e] = move;
            left = left.subtract(move);
        }
        return out;
    }

    // --- The decompiler and the compiler -------------------------------------

    /** The most pieces one order asks for. */
    public static final int MOST_ORDER = 99_999;

    /** Pieces of a stack that come apart at once: as many as the store has room for. */
    public static int decompileBatch(int count, BigInteger room, BigInteger perPiece) {
        if (count <= 0 || room == null || room.signum() < 0) {
            return 0;
        }
        if (perPiece == null || perPiece.signum() <= 0) {
            return count;
        }
        return room.divide(perPiece).min(BigInteger.valueOf(count)).intValue();
    }

    /** An order's piece count, held between one and {@link #MOST_ORDER}. */
    public static int orderCount(int muster) {
        return Math.max(1, Math.min(MOST_ORDER, muster));
    }

    /**
     * The count a step button leads to: a step of one adds one, a larger step goes to the next
     * multiple of itself in its direction, so 1 + 64 gives 64 and 70 - 64 gives 64.
     */
    public static int stepped(int counted, int by) {
        long from = orderCount(counted);
        long step = Math.abs((long) by);
        long to;
        if (step <= 1) {
            to = from + by;
        } else if (by > 0) {
            to = (from / step + 1) * step;
        } else {
            to = ((from + step - 1) / step - 1) * step;
        }
        return orderCount((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, to)));
    }

    /** Pieces in the next batch: no more than a stack, the order's rest, and the room for them. */
    public static int batch(int stack, int orderLeft, int room) {
        return Math.max(0, Math.min(stack, Math.min(orderLeft, room)));
    }

    /** The most pieces, up to {@code planned}, whose atoms the held matter covers. */
    public static int affordable(int planned, BigInteger[] held, long[] perPiece) {
        BigInteger most = BigInteger.valueOf(Math.max(0, planned));
        for (int e = 0; e < ELEMENTS.length; e++) {
            long need = at(perPiece, e);
            if (need > 0) {
                most = most.min(at(held, e).max(BigInteger.ZERO).divide(BigInteger.valueOf(need)));
            }
        }
        return most.intValue();
    }

    /** A piece's price times the pieces, held at the long range. */
    public static long timesPrice(long unit, int pieces) {
        return multiply(unit, pieces);
    }

    /**
     * The instalment due this tick: what is still owed, split evenly over the ticks left and
     * rounded up, so the last tick pays the rest.
     */
    public static long payThisTick(long owed, long paid, int progress, int needed) {
        long rest = Math.max(0L, owed - Math.max(0L, paid));
        long ticks = Math.max(1L, (long) needed - Math.max(0, progress));
        return rest / ticks + (rest % ticks == 0 ? 0 : 1);
    }

    /** What is paid now: the instalment as far as the pool goes. */
    public static long paidNow(long eachTick, long available) {
        return Math.max(0L, Math.min(eachTick, available));
    }

    /** Progress moves only on a tick whose whole instalment was paid. */
    public static boolean advances(long eachTick, long paid) {
        return paid >= eachTick;
    }

    /**
     * Ticks until an order is done: a batch is at most one stack and takes {@code whole} ticks,
     * less the progress already made on the open one.
     */
    public static long ticksLeft(int left, int stack, int whole, int progress) {
        if (left <= 0) {
            return 0L;
        }
        long batches = ((long) left + Math.max(1, stack) - 1) / Math.max(1, stack);
        return Math.max(0L, batches * Math.max(0, whole) - Math.max(0, progress));
    }

    /** Ticks as a clock, h:mm:ss or m:ss, counting a started second whole. */
    public static String clock(long ticks) {
        long seconds = ticks <= 0 ? 0 : (ticks + 19) / 20;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long rest = seconds % 60;
        String mm = minutes < 10 && hours > 0 ? "0" + minutes : Long.toString(minutes);
        String ss = rest < 10 ? "0" + rest : Long.toString(rest);
        return hours > 0 ? hours + ":" + mm + ":" + ss : mm + ":" + ss;
    }

    /** Whether a count reads better in stacks: at least one whole stack of a stackable thing. */
    public static boolean inStacks(int counted, int size) {
        return size > 1 && counted >= size;
    }

    /** A count as whole stacks and the rest. */
    public static int[] stacks(int counted, int size) {
        int s = Math.max(1, size);
        int n = Math.max(0, counted);
        return new int[]{n / s, n % s};
    }

    // --- Status codes ----------------------------------------------------------

    public static final int STATUS_BASE = 500;
    public static final int DECOMPILER_IDLE = STATUS_BASE;
    public static final int DECOMPILING = STATUS_BASE + 1;
    public static final int DECOMPILER_NO_STORE = STATUS_BASE + 2;
    public static final int DECOMPILER_FULL = STATUS_BASE + 3;
    public static final int COMPILER_IDLE = STATUS_BASE + 4;
    public static final int COMPILING = STATUS_BASE + 5;
    public static final int COMPILER_NO_CHEST = STATUS_BASE + 6;
    public static final int COMPILER_NO_STORE = STATUS_BASE + 7;
    public static final int COMPILER_NO_ATOMS = STATUS_BASE + 8;
    public static final int COMPILER_NO_SE = STATUS_BASE + 9;
    public static final int COMPILER_NO_ROOM = STATUS_BASE + 10;
    public static final int COMPILER_DONE = STATUS_BASE + 11;
    public static final int EXTRACTOR_IDLE = STATUS_BASE + 12;
    public static final int EXTRACTING = STATUS_BASE + 13;
    public static final int EXTRACTOR_FULL = STATUS_BASE + 14;
    public static final int EXTRACTOR_NO_SE = STATUS_BASE + 15;
    public static final int PORT_NO_STORE = STATUS_BASE + 16;
    public static final int PORT_IDLE = STATUS_BASE + 17;
    public static final int PORT_MOVING = STATUS_BASE + 18;

    /** Word i belongs to code {@link #STATUS_BASE} + i. */
    public static final String[] STATUS_WORDS = {
            "decompiler_idle", "decompiling", "decompiler_no_store", "decompiler_full",
            "compiler_idle", "compiling", "compiler_no_chest", "compiler_no_store",
            "compiler_no_atoms", "compiler_no_se", "compiler_no_room", "compiler_done",
            "extractor_idle", "extracting", "extractor_full", "extractor_no_se",
            "port_no_store", "port_idle", "port_moving",
    };

    /** The word of a matter status, or null for any other code. */
    public static String statusWord(int status) {
        int i = status - STATUS_BASE;
        return i >= 0 && i < STATUS_WORDS.length ? STATUS_WORDS[i] : null;
    }

    /** Whether a code says a matter machine is at work. */
    public static boolean working(int status) {
        return status == DECOMPILING || status == COMPILING || status == EXTRACTING || status == PORT_MOVING;
    }

    /** The decompiler's status: something to take apart, a store, and room there for a piece. */
    public static int decompilerStatus(boolean piece, boolean store, boolean fits) {
        if (!piece) return DECOMPILER_IDLE;
        if (!store) return DECOMPILER_NO_STORE;
        if (!fits) return DECOMPILER_FULL;
        return DECOMPILING;
    }

    /** The compiler's status; the first thing missing wins. */
    public static int compilerStatus(boolean chest, boolean ordered, boolean store, boolean atoms,
                                     boolean paid, boolean room, boolean done) {
        if (!ordered) return done ? COMPILER_DONE : COMPILER_IDLE;
        if (!chest) return COMPILER_NO_CHEST;
        if (!store) return COMPILER_NO_STORE;
        if (!room) return COMPILER_NO_ROOM;
        if (!atoms) return COMPILER_NO_ATOMS;
        if (!paid) return COMPILER_NO_SE;
        return COMPILING;
    }

    /** The extractor's status: an ore that yields a stone, room for it, and this tick's spirit. */
    public static int extractorStatus(boolean stone, boolean room, long spiritualEnergy, long share) {
        if (!stone) return EXTRACTOR_IDLE;
        if (!room) return EXTRACTOR_FULL;
        if (spiritualEnergy < Math.max(0L, share)) return EXTRACTOR_NO_SE;
        return EXTRACTING;
    }

    /** The port's status from its vessels and what moved in the last second. */
    public static int portStatus(boolean joined, long moved) {
        if (!joined) return PORT_NO_STORE;
        return moved > 0 ? PORT_MOVING : PORT_IDLE;
    }

    // --- Spirit-stone ores -----------------------------------------------------

    /** The stone grades ores come in, lowest first; an ore's grade indexes this. */
    public static final String[] ORE_GRADES = {"low", "mid", "high", "supreme"};

    /** The SE it takes to extract one stone from an ore of each grade. */
    public static final long[] EXTRACT_SE = {1_000L, 10_000L, 100_000L, 1_000_000L};

    /** The ores: the cultivation mod's ore path, and whether it sits in deepslate. */
    private static final String[] ORE_PATHS = {
            "low_spirit_stone_ore", "deepslate_low_spirit_stone_ore",
            "mid_spirit_stone_ore", "deepslate_mid_spirit_stone_ore",
            "high_spirit_stone_ore", "deepslate_high_spirit_stone_ore",
            "supreme_spirit_stone_ore", "deepslate_supreme_spirit_stone_ore",
    };

    static final String CULTIVATION = "teldavo_cultivation";

    public static int ores() {
        return ORE_PATHS.length;
    }

    private static int ore(int ore) {
        return Math.max(0, Math.min(ORE_PATHS.length - 1, ore));
    }

    /** An ore's stone grade, an index of {@link #ORE_GRADES}. */
    public static int oreGrade(int ore) {
        return ore(ore) / 2;
    }

    private static boolean deep(int ore) {
        return ore(ore) % 2 == 1;
    }

    /** The item path of an ore's compiled form, in this mod's namespace. */
    public static String compiledOre(int ore) {
        return "compiled_" + ORE_PATHS[ore(ore)];
    }

    /** The cultivation mod's id of an ore. */
    public static String cultivationOre(int ore) {
        return CULTIVATION + ":" + ORE_PATHS[ore(ore)];
    }

    /** The ore an item id is, compiled (in {@code namespace}) or the cultivation mod's; -1 for none. */
    public static int oreOf(String id, String namespace) {
        if (id == null) {
            return -1;
        }
        for (int ore = 0; ore < ORE_PATHS.length; ore++) {
            if (id.equals(cultivationOre(ore)) || id.equals(namespace + ":" + compiledOre(ore))) {
                return ore;
            }
        }
        return -1;
    }

    /** The id of the spirit stone of a grade. */
    public static String stoneOf(int grade) {
        return CULTIVATION + ":" + ORE_GRADES[Math.max(0, Math.min(ORE_GRADES.length - 1, grade))]
                + "_spirit_stone";
    }

    /** The SE one extraction takes at a grade, clamped into the table. */
    public static long extractSe(int grade) {
        return EXTRACT_SE[Math.max(0, Math.min(EXTRACT_SE.length - 1, grade))];
    }

    // --- Seeds of the matter table -------------------------------------------

    /** Stone, as one SE of rock. */
    static final String ROCK = "O:5 Si:3 Al:1 Fe:1";
    /** Deepslate, as two SE of rock. */
    static final String DEEP_ROCK = "O:9 Si:5 Al:2 Fe:2 Mg:1 Ca:1";
    /** What a spirit stone is made of, per ten atoms. */
    static final String STONE = "Sp:7 O:2 Si:1";
    /** Guessed make-ups, per hundred atoms, for things no line or recipe prices. */
    static final String GUESS_BLOCK = "O:46 Si:28 Al:8 Fe:5 Ca:4 Na:3 K:2 Mg:2 H:2";
    static final String GUESS_ITEM = "C:40 H:25 O:20 N:5 Fe:5 Sp:5";
    static final String GUESS_CULTIVATION = "Sp:50 C:20 H:15 O:10 Fe:5";
    /** Guessed worth by rarity, common to epic. */
    static final long[] GUESS_SE = {16L, 64L, 256L, 1024L};
    /** A cultivation thing is guessed dearer by this much. */
    static final long GUESS_CULTIVATION_TIMES = 4;

    /** The worth of a spirit stone holding this much SE. */
    public static Worth stone(long se) {
        long s = Math.max(0L, se);
        return Worth.exact(s, scaled(makeUp(STONE), 1, s), SHARE);
    }

    /** The worth of an ore: its rock and the stone it yields. */
    public static Worth oreWorth(int ore, long stoneSe) {
        Worth rock = deep(ore) ? Worth.exact(2, makeUp(DEEP_ROCK), SHARE) : Worth.exact(1, makeUp(ROCK), SHARE);
        return plus(rock, stone(stoneSe));
    }

    /** Whether a stone grade is immortal. */
    public static boolean immortal(String grade) {
        return grade != null && grade.toLowerCase(Locale.ROOT).startsWith("immortal");
    }

    /** The immortal stones known by id; stones of immortal grade are found besides these. */
    public static Set<String> immortalStones() {
        Set<String> out = new LinkedHashSet<>();
        out.add(CULTIVATION + ":immortal_spirit_stone");
        for (String grade : new String[]{"immortal", "divine", "primordial", "chaos"}) {
            for (int level = 1; level <= 9; level++) {
                out.add("teldavo_realm_expansion:" + grade + "_spirit_stone_" + level);
            }
        }
        return out;
    }

    /**
     * Dense coal of a tier: the coal it is pressed from, plus any dark matter it carries. Null
     * when that would not fit the long range.
     */
    public static Worth denseCoal(Worth coal, int tier, Worth dark, long darkMatter) {
        if (coal == null) {
            return null;
        }
        Worth out = times(coal, DenseRules.coalIn(tier));
        if (out != null && dark != null && darkMatter > 0) {
            Worth matter = times(dark, BigInteger.valueOf(darkMatter));
            out = matter == null ? null : plus(out, matter);
        }
        return out == null || out.seHigh == Long.MAX_VALUE ? null : out;
    }

    /** Things no player can make: they are guessed priceless to print. */
    public static Set<String> foundation() {
        return Set.of(
                "minecraft:bedrock", "minecraft:barrier", "minecraft:light", "minecraft:structure_void",
                "minecraft:structure_block", "minecraft:jigsaw", "minecraft:command_block",
                "minecraft:chain_command_block", "minecraft:repeating_command_block",
                "minecraft:command_block_minecart", "minecraft:spawner", "minecraft:end_portal_frame",
                "minecraft:reinforced_deepslate", "minecraft:budding_amethyst", "minecraft:dragon_egg",
                "minecraft:debug_stick", "minecraft:knowledge_book", "minecraft:petrified_oak_slab",
                "threateningly_mobs:alpha_spawner");
    }

    /**
     * The worth guessed for a thing nothing else prices: by rarity, dearer for the cultivation
     * mod's things, made of rock for blocks. A dear thing can be taken apart but never printed.
     */
    public static Worth unknown(int rarity, boolean block, boolean cultivation, boolean dear) {
        long se = GUESS_SE[Math.max(0, Math.min(GUESS_SE.length - 1, rarity))];
        if (cultivation) {
            se *= GUESS_CULTIVATION_TIMES;
        }
        String kind = cultivation ? GUESS_CULTIVATION : block ? GUESS_BLOCK : GUESS_ITEM;
        long[] atoms = scaled(makeUp(kind), PERCENT / ATOMS_PER_SE, se);
        // Rounding each element down loses a few atoms; the largest element takes them
        // back so the guess holds its ten atoms to the SE.
        long short_ = se * ATOMS_PER_SE;
        for (long n : atoms) short_ -= n;
        List<Integer> most = largest(big(atoms), 1);
        atoms[most.isEmpty() ? element("Sp") : most.get(0)] += Math.max(0L, short_);
        long rel = se * SHARE / PERCENT;
        return new Worth(se, dear ? Long.MAX_VALUE : se, atoms, atoms, SHARE, rel, true);
    }

    // --- Lines -----------------------------------------------------------------

    /**
     * One line of the matter table: a thing, its worth in SE, its atoms and share; or, when
     * {@code parts} is not empty, a thing the same as the parts added together.
     */
    public record Line(String id, long se, long[] atoms, int share, List<String> parts) {
        public boolean sum() {
            return !parts.isEmpty();
        }
    }

    /** The lines the config adds, read last. */
    public static volatile List<String> extraLines = List.of();

    /** The lines followed by the extra ones. */
    public static String[] withExtra(String[] lines, List<String> extra) {
        List<String> out = new ArrayList<>(Arrays.asList(lines == null ? new String[0] : lines));
        if (extra != null) {
            out.addAll(extra);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Reads one line, or null when it is not one: "id se El:n ... [share:n]" naming only known
     * elements and at least one atom, "id = other" or "id = a + b".
     */
    public static Line line(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String[] f = text.trim().split("\\s+");
        if (f.length < 2) {
            return null;
        }
        String id = f[0];
        int equals = text.indexOf('=');
        if (equals >= 0) {
            if (!"=".equals(f[1])) {
                return null;
            }
            String rest = text.substring(equals + 1).trim();
            List<String> parts = new ArrayList<>();
            for (String part : rest.split("\\+", -1)) {
                String p = part.trim();
                if (p.isEmpty() || p.contains(" ") || p.contains("\t")) {
                    return null;
                }
                parts.add(p);
            }
            return parts.isEmpty() ? null : new Line(id, 0L, new long[ELEMENTS.length], SHARE, List.copyOf(parts));
        }
        long se;
        try {
            se = Long.parseLong(f[1]);
        } catch (NumberFormatException notAWorth) {
            return null;
        }
        if (se < 0) {
            return null;
        }
        long[] atoms = new long[ELEMENTS.length];
        int share = SHARE;
        boolean any = false;
        for (int i = 2; i < f.length; i++) {
            int colon = f[i].indexOf(':');
            if (colon <= 0) {
                return null;
            }
            String name = f[i].substring(0, colon);
            long n;
            try {
                n = Long.parseLong(f[i].substring(colon + 1));
            } catch (NumberFormatException notACount) {
                return null;
            }
            if (n < 0) {
                return null;
            }
            if ("share".equals(name)) {
                if (n > PERCENT) {
                    return null;
                }
                share = (int) n;
                continue;
            }
            int e = element(name);
            if (e < 0) {
                return null;
            }
            atoms[e] = add(atoms[e], n);
            any |= n > 0;
        }
        return any ? new Line(id, se, atoms, share, List.of()) : null;
    }

    /**
     * The worths a list of lines gives, by id (and "#tag"); a later line stands over an earlier one
     * for the same id. A sum is priced from the other lines, and is left out when a part has no
     * worth among them.
     */
    public static Map<String, Worth> raw(String[] lines) {
        Map<String, Line> last = new LinkedHashMap<>();
        if (lines != null) {
            for (String text : lines) {
                Line line = line(text);
                if (line != null) {
                    last.remove(line.id());
                    last.put(line.id(), line);
                }
            }
        }
        Map<String, Worth> out = new LinkedHashMap<>();
        List<Line> sums = new ArrayList<>();
        for (Line line : last.values()) {
            if (line.sum()) {
                sums.add(line);
            } else {
                out.put(line.id(), Worth.exact(line.se(), line.atoms(), line.share()));
            }
        }
        // Sums may lean on other sums: price them round by round until a round prices nothing.
        boolean moved = true;
        while (moved && !sums.isEmpty()) {
            moved = false;
            for (int i = 0; i < sums.size(); i++) {
                Line line = sums.get(i);
                Worth sum = null;
                for (String part : line.parts()) {
                    Worth w = out.get(part);
                    if (w == null || part.equals(line.id())) {
                        sum = null;
                        break;
                    }
                    sum = sum == null ? w : plus(sum, w);
                }
                if (sum != null) {
                    out.put(line.id(), sum);
                    sums.remove(i--);
                    moved = true;
                }
            }
        }
        return out;
    }

    // --- Worth -----------------------------------------------------------------

    /**
     * What one thing is worth. The low side (seLow, low) is what taking it apart gives back, the
     * high side (seHigh, high) what printing it takes; a thing priced by a line has both the same.
     * share is the percent of its SE that taking it apart releases, rel that SE itself.
     */
    public static final class Worth {
        public final long seLow;
        public final long seHigh;
        public final long[] low;
        public final long[] high;
        public final int share;
        public final long rel;
        /** A worth guessed for want of any other; not sent, the client never prices. */
        final boolean guess;

        public Worth(long seLow, long seHigh, long[] low, long[] high, int share, long rel) {
            this(seLow, seHigh, low, high, share, rel, false);
        }

        Worth(long seLow, long seHigh, long[] low, long[] high, int share, long rel, boolean guess) {
            this.seLow = Math.max(0L, seLow);
            this.seHigh = Math.max(this.seLow, seHigh);
            this.low = full(low);
            this.high = full(high);
            this.share = Math.max(0, Math.min((int) PERCENT, share));
            this.rel = Math.max(0L, Math.min(this.seLow, rel));
            this.guess = guess;
        }

        private static long[] full(long[] atoms) {
            long[] out = new long[ELEMENTS.length];
            for (int e = 0; e < out.length; e++) {
                out[e] = Math.max(0L, at(atoms, e));
            }
            return out;
        }

        /** A worth whose two sides are the same. */
        public static Worth exact(long se, long[] atoms, int share) {
            long s = Math.max(0L, se);
            int sh = Math.max(0, Math.min((int) PERCENT, share));
            return new Worth(s, s, atoms, atoms, sh, multiply(s, sh) / PERCENT);
        }

        /** Its worth in SE. */
        public long se() {
            return seLow;
        }

        /** The SE taking one apart releases. */
        public long released() {
            return rel;
        }

        public long decompiled(int element) {
            return element >= 0 && element < low.length ? low[element] : 0L;
        }

        public long compiled(int element) {
            return element >= 0 && element < high.length ? high[element] : 0L;
        }

        public long atomsDecompiled() {
            long out = 0;
            for (long n : low) out = add(out, n);
            return out;
        }

        public long atomsCompiled() {
            long out = 0;
            for (long n : high) out = add(out, n);
            return out;
        }

        /** The SE printing one takes at this percent of its price, rounded up and held at the long range. */
        public long compileSe(long percent) {
            if (seHigh == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            BigInteger top = BigInteger.valueOf(seHigh).multiply(BigInteger.valueOf(Math.max(0L, percent)));
            BigInteger hundred = BigInteger.valueOf(PERCENT);
            return capped(top.add(hundred).subtract(BigInteger.ONE).divide(hundred));
        }

        @Override
        public String toString() {
            return "Worth[" + seLow + (seHigh != seLow ? ".." + seHigh : "") + " SE, share " + share + "]";
        }
    }

    /** The atoms taking a thing apart gives. */
    public static long[] decompiled(Worth worth) {
        return worth == null ? new long[ELEMENTS.length] : worth.low.clone();
    }

    /** The atoms printing a thing takes. */
    public static long[] compiled(Worth worth) {
        return worth == null ? new long[ELEMENTS.length] : worth.high.clone();
    }

    /** Two worths added, side by side. */
    static Worth plus(Worth a, Worth b) {
        long[] low = new long[ELEMENTS.length];
        long[] high = new long[ELEMENTS.length];
        for (int e = 0; e < low.length; e++) {
            low[e] = add(a.low[e], b.low[e]);
            high[e] = add(a.high[e], b.high[e]);
        }
        long seLow = add(a.seLow, b.seLow);
        long rel = add(a.rel, b.rel);
        return new Worth(seLow, add(a.seHigh, b.seHigh), low, high, shareOf(rel, seLow), rel);
    }

    /** A worth taken {@code n} times, or null past the long range. */
    static Worth times(Worth w, BigInteger n) {
        if (n == null || n.signum() < 0) {
            return null;
        }
        BigInteger most = BigInteger.valueOf(Long.MAX_VALUE);
        long[] low = new long[ELEMENTS.length];
        long[] high = new long[ELEMENTS.length];
        for (int e = 0; e < low.length; e++) {
            BigInteger l = BigInteger.valueOf(w.low[e]).multiply(n);
            BigInteger h = BigInteger.valueOf(w.high[e]).multiply(n);
            if (l.compareTo(most) >= 0 || h.compareTo(most) >= 0) {
                return null;
            }
            low[e] = l.longValue();
            high[e] = h.longValue();
        }
        BigInteger seLow = BigInteger.valueOf(w.seLow).multiply(n);
        BigInteger seHigh = w.seHigh == Long.MAX_VALUE ? most : BigInteger.valueOf(w.seHigh).multiply(n);
        if (seLow.compareTo(most) >= 0 || seHigh.compareTo(most) > 0) {
            return null;
        }
        return new Worth(seLow.longValue(), seHigh.longValue(), low, high, w.share,
                capped(BigInteger.valueOf(w.rel).multiply(n)));
    }

    private static int shareOf(long rel, long se) {
        return se <= 0 ? 0 : (int) Math.min(PERCENT, capped(BigInteger.valueOf(rel)
                .multiply(BigInteger.valueOf(PERCENT)).divide(BigInteger.valueOf(se))));
    }

    // --- Pricing -----------------------------------------------------------------

    /** A recipe as pricing sees it: what it makes, how many, and the ids that may fill each place. */
    public record Recipe(String made, int count, List<String[]> places) {
    }

    /**
     * A made-of rule: every thing whose id matches is worth {@code of} plus {@code plus}. Either
     * may use the match's groups ($1, $2 ...); a blank plus adds nothing.
     */
    public record MadeOf(Pattern match, String of, String plus) {
    }

    /**
     * Adds to {@code refused} everything that only refused things make: a thing with no line of
     * its own, every recipe of which has a place only refused things can fill.
     */
    public static void spreadRefusal(Map<String, Worth> raw, List<Recipe> recipes, Set<String> refused) {
        Map<String, List<Recipe>> byMade = byMade(recipes);
        boolean moved = true;
        while (moved) {
            moved = false;
            for (Map.Entry<String, List<Recipe>> entry : byMade.entrySet()) {
                String made = entry.getKey();
                if (refused.contains(made) || raw.containsKey(made)) {
                    continue;
                }
                boolean only = true;
                for (Recipe recipe : entry.getValue()) {
                    if (!needsRefused(recipe, refused)) {
                        only = false;
                        break;
                    }
                }
                if (only) {
                    refused.add(made);
                    moved = true;
                }
            }
        }
    }

    private static boolean needsRefused(Recipe recipe, Set<String> refused) {
        for (String[] place : recipe.places()) {
            boolean allRefused = place.length > 0;
            for (String id : place) {
                if (!refused.contains(id)) {
                    allRefused = false;
                    break;
                }
            }
            if (allRefused) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, List<Recipe>> byMade(List<Recipe> recipes) {
        Map<String, List<Recipe>> out = new LinkedHashMap<>();
        if (recipes != null) {
            for (Recipe recipe : recipes) {
                if (recipe != null && recipe.made() != null && recipe.count() > 0) {
                    out.computeIfAbsent(recipe.made(), k -> new ArrayList<>()).add(recipe);
                }
            }
        }
        return out;
    }

    /**
     * Prices everything: the raw worths stand; a thing without one is priced, round by round, from
     * the recipes whose every place something already priced can fill, its low side by the
     * cheapest way to make it and its high side by the dearest, less what a part leaves behind;
     * what is still unpriced at the end takes {@code said}'s guess. Refused things get nothing.
     */
    public static Map<String, Worth> priceAll(Map<String, Worth> raw, List<Recipe> recipes,
                                              Map<String, String> remainders, Set<String> refused,
                                              List<String> all, Function<String, Worth> said) {
        Map<String, Worth> priced = new LinkedHashMap<>();
        for (Map.Entry<String, Worth> entry : raw.entrySet()) {
            if (!refused.contains(entry.getKey()) && entry.getValue() != null) {
                priced.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String, List<Recipe>> byMade = byMade(recipes);
        while (true) {
            // A round first waits for what parts leave behind to be priced too; only when no such
            // round prices anything are recipes with unpriced leftovers let in.
            Map<String, Worth> found = round(byMade, priced, remainders, refused, true);
            if (found.isEmpty()) {
                found = round(byMade, priced, remainders, refused, false);
            }
            if (found.isEmpty()) {
                break;
            }
            priced.putAll(found);
        }
        if (all != null && said != null) {
            for (String id : all) {
                if (!refused.contains(id) && !priced.containsKey(id)) {
                    Worth guess = said.apply(id);
                    if (guess != null) {
                        priced.put(id, guess);
                    }
                }
            }
        }
        return priced;
    }

    /**
     * One round of pricing: each thing not yet priced, from the recipes that what is already priced
     * pays for. It reads only what earlier rounds priced, so the order of the recipes does not
     * matter.
     */
    private static Map<String, Worth> round(Map<String, List<Recipe>> byMade, Map<String, Worth> priced,
                                            Map<String, String> remainders, Set<String> refused,
                                            boolean waitForLeftovers) {
        Map<String, Worth> found = new LinkedHashMap<>();
        for (Map.Entry<String, List<Recipe>> entry : byMade.entrySet()) {
            String made = entry.getKey();
            if (priced.containsKey(made) || refused.contains(made)) {
                continue;
            }
            Worth best = null;
            for (Recipe recipe : entry.getValue()) {
                Worth cost = cost(recipe, priced, remainders, refused, waitForLeftovers);
                if (cost != null) {
                    best = best == null ? cost : widen(best, cost);
                }
            }
            if (best != null) {
                found.put(made, best);
            }
        }
        return found;
    }

    /**
     * One recipe's price per piece made, or null when a place has nothing priced to fill it (or,
     * while waiting for leftovers, when what a chosen part leaves behind is not priced yet).
     */
    private static Worth cost(Recipe recipe, Map<String, Worth> priced, Map<String, String> remainders,
                              Set<String> refused, boolean waitForLeftovers) {
        long[] low = new long[ELEMENTS.length];
        long[] high = new long[ELEMENTS.length];
        long seLow = 0;
        long seHigh = 0;
        long rel = 0;
        for (String[] place : recipe.places()) {
            String cheap = null;
            String dear = null;
            for (String id : place) {
                Worth w = refused.contains(id) ? null : priced.get(id);
                if (w == null) {
                    continue;
                }
                if (cheap == null || w.seLow < priced.get(cheap).seLow) cheap = id;
                if (dear == null || w.seHigh > priced.get(dear).seHigh) dear = id;
            }
            if (cheap == null) {
                return null;
            }
            Worth c = priced.get(cheap);
            Worth d = priced.get(dear);
            // What a part leaves behind comes back: the low side gives up its dear side, the high
            // side keeps only its cheap side, so neither gains from it.
            String leftC = remainders == null ? null : remainders.get(cheap);
            String leftD = remainders == null ? null : remainders.get(dear);
            Worth backC = leftC == null ? null : priced.get(leftC);
            Worth backD = leftD == null ? null : priced.get(leftD);
            if (waitForLeftovers && ((leftC != null && backC == null && !refused.contains(leftC))
                    || (leftD != null && backD == null && !refused.contains(leftD)))) {
                return null;
            }
            for (int e = 0; e < low.length; e++) {
                low[e] = add(low[e], Math.max(0L, c.low[e] - (backC == null ? 0L : backC.high[e])));
                high[e] = add(high[e], Math.max(0L, d.high[e] - (backD == null ? 0L : backD.low[e])));
            }
            seLow = add(seLow, Math.max(0L, c.seLow - (backC == null ? 0L : backC.seHigh)));
            seHigh = add(seHigh, d.seHigh == Long.MAX_VALUE ? Long.MAX_VALUE
                    : Math.max(0L, d.seHigh - (backD == null ? 0L : backD.seLow)));
            rel = add(rel, Math.max(0L, c.rel - (backC == null ? 0L : backC.rel)));
        }
        long n = recipe.count();
        // The low side rounds down and the high side up, so a piece is never worth more taken
        // apart than printed.
        for (int e = 0; e < low.length; e++) {
            low[e] = low[e] / n;
            high[e] = high[e] == Long.MAX_VALUE ? high[e] : (high[e] + n - 1) / n;
        }
        long se = seLow / n;
        long r = rel / n;
        return new Worth(se, seHigh == Long.MAX_VALUE ? seHigh : (seHigh + n - 1) / n, low, high, shareOf(r, se), r);
    }

    /** Two ways to the same thing: the cheaper low side and the dearer high side. */
    private static Worth widen(Worth a, Worth b) {
        Worth cheap = b.seLow < a.seLow ? b : a;
        Worth dear = b.seHigh > a.seHigh ? b : a;
        return new Worth(cheap.seLow, dear.seHigh, cheap.low, dear.high, cheap.share, cheap.rel);
    }

    /**
     * The worths the made-of rules give to things that nothing but a guess prices: the first rule
     * whose pattern matches the whole id and whose parts are priced (not by guess) wins.
     */
    public static Map<String, Worth> madeOf(Map<String, Worth> priced, List<String> all,
                                            List<MadeOf> rules, Set<String> refused) {
        Map<String, Worth> out = new LinkedHashMap<>();
        if (rules == null || rules.isEmpty() || all == null) {
            return out;
        }
        for (String id : all) {
            if (refused.contains(id)) {
                continue;
            }
            Worth now = priced.get(id);
            if (now != null && !now.guess) {
                continue;
            }
            for (MadeOf rule : rules) {
                Matcher m = rule.match().matcher(id);
                if (!m.matches()) {
                    continue;
                }
                Worth of = part(priced, refused, m, rule.of(), id);
                if (of == null) {
                    continue;
                }
                String plusId = rule.plus() == null ? "" : rule.plus().trim();
                if (plusId.isEmpty()) {
                    out.put(id, of);
                    break;
                }
                Worth plus = part(priced, refused, m, plusId, id);
                if (plus != null) {
                    out.put(id, plus(of, plus));
                    break;
                }
            }
        }
        return out;
    }

    private static Worth part(Map<String, Worth> priced, Set<String> refused, Matcher m, String template,
                              String self) {
        if (template == null || template.isBlank()) {
            return null;
        }
        String id;
        try {
            id = template.contains("$") ? m.replaceFirst(template) : template.trim();
        } catch (RuntimeException badGroup) {
            return null;
        }
        m.reset();
        if (id.equals(self) || refused.contains(id)) {
            return null;
        }
        Worth w = priced.get(id);
        return w == null || w.guess ? null : w;
    }

    // --- The lines the mod ships -----------------------------------------------

    /**
     * The matter table's own lines: the things of the base game nothing else makes. Ten atoms to
     * every SE; the sums say an ore is its rock and what it drops.
     */
    public static final String[] RAW = {
            // rock and earth
            "minecraft:stone 1 " + ROCK,
            "minecraft:cobblestone 1 " + ROCK,
            "minecraft:deepslate 2 " + DEEP_ROCK,
            "minecraft:cobbled_deepslate 2 " + DEEP_ROCK,
            "minecraft:granite 1 O:5 Si:3 Al:1 K:1",
            "minecraft:diorite 1 O:5 Si:3 Al:1 Na:1",
            "minecraft:andesite 1 O:5 Si:3 Al:1 Ca:1",
            "minecraft:tuff 1 O:5 Si:3 Al:1 Mg:1",
            "minecraft:calcite 1 Ca:2 C:2 O:6",
            "minecraft:pointed_dripstone 1 Ca:2 C:2 O:6",
            "minecraft:dirt 1 O:4 Si:2 C:2 H:1 N:1",
            "minecraft:grass_block 2 O:7 Si:4 C:5 H:3 N:1",
            "minecraft:podzol 2 O:6 Si:4 C:6 H:3 N:1",
            "minecraft:mycelium 2 O:6 Si:4 C:6 H:3 N:1",
            "minecraft:sand 1 Si:3 O:6 Ca:1",
            "minecraft:red_sand 1 Si:3 O:6 Fe:1",
            "minecraft:gravel 1 Si:3 O:6 Al:1",
            "minecraft:clay_ball 1 Al:2 Si:2 O:5 H:1",
            "minecraft:flint 1 Si:3 O:6 C:1",
            "minecraft:snowball 1 H:6 O:4",
            "minecraft:ice 4 H:26 O:14",
            "minecraft:netherrack 1 O:4 Si:3 S:2 Fe:1",
            "minecraft:soul_sand 2 Si:6 O:10 C:2 Sp:2",
            "minecraft:soul_soil 2 Si:6 O:10 C:2 Sp:2",
            "minecraft:basalt 1 O:5 Si:2 Fe:1 Mg:1 Ca:1",
            "minecraft:blackstone 1 O:5 Si:3 Fe:1 Mg:1",
            "minecraft:end_stone 2 O:8 Si:6 Mg:2 En:4",
            "minecraft:obsidian 8 O:40 Si:24 Fe:8 Mg:4 Al:4",
            "minecraft:crying_obsidian 16 O:80 Si:48 Fe:16 Sp:16",
            "minecraft:sponge 16 Si:60 O:60 Ca:40",
            "minecraft:wet_sponge = minecraft:sponge",
            // minerals
            "minecraft:coal 8 C:70 H:5 S:3 O:2",
            "minecraft:charcoal 6 C:55 H:3 O:2",
            "minecraft:raw_iron 16 Fe:100 O:50 Si:10",
            "minecraft:iron_ingot 16 Fe:160",
            "minecraft:raw_copper 8 Cu:60 O:10 S:10",
            "minecraft:copper_ingot 8 Cu:80",
            "minecraft:raw_gold 32 Au:250 O:40 Si:30",
            "minecraft:gold_ingot 32 Au:320",
            "minecraft:diamond 256 C:2560",
            "minecraft:emerald 128 Be:180 Al:120 Si:360 O:620",
            "minecraft:lapis_lazuli 8 Na:15 Ca:5 Al:15 Si:15 O:25 S:5",
            "minecraft:redstone 8 Rs:60 Si:10 O:10",
            "minecraft:quartz 8 Si:27 O:53",
            "minecraft:glowstone_dust 8 P:40 S:10 Ca:10 Sp:20",
            "minecraft:amethyst_shard 8 Si:26 O:52 Fe:2",
            "minecraft:ancient_debris 256 Nr:1000 Fe:600 O:600 Si:360",
            "minecraft:netherite_scrap 256 Nr:1200 Fe:800 Au:560",
            "minecraft:prismarine_shard 4 Si:10 O:20 Mg:5 Ca:5",
            "minecraft:prismarine_crystals 4 Si:10 O:20 P:10",
            "minecraft:echo_shard 128 Sp:640 Si:320 O:320",
            // ores: their rock and what they drop
            "minecraft:coal_ore = minecraft:stone + minecraft:coal",
            "minecraft:deepslate_coal_ore = minecraft:deepslate + minecraft:coal",
            "minecraft:iron_ore = minecraft:stone + minecraft:raw_iron",
            "minecraft:deepslate_iron_ore = minecraft:deepslate + minecraft:raw_iron",
            "minecraft:copper_ore = minecraft:stone + minecraft:raw_copper",
            "minecraft:deepslate_copper_ore = minecraft:deepslate + minecraft:raw_copper",
            "minecraft:gold_ore = minecraft:stone + minecraft:raw_gold",
            "minecraft:deepslate_gold_ore = minecraft:deepslate + minecraft:raw_gold",
            "minecraft:diamond_ore = minecraft:stone + minecraft:diamond",
            "minecraft:deepslate_diamond_ore = minecraft:deepslate + minecraft:diamond",
            "minecraft:emerald_ore = minecraft:stone + minecraft:emerald",
            "minecraft:deepslate_emerald_ore = minecraft:deepslate + minecraft:emerald",
            "minecraft:lapis_ore = minecraft:stone + minecraft:lapis_lazuli",
            "minecraft:deepslate_lapis_ore = minecraft:deepslate + minecraft:lapis_lazuli",
            "minecraft:redstone_ore = minecraft:stone + minecraft:redstone",
            "minecraft:deepslate_redstone_ore = minecraft:deepslate + minecraft:redstone",
            "minecraft:nether_quartz_ore = minecraft:netherrack + minecraft:quartz",
            // growing things
            "#minecraft:logs 4 C:20 H:12 O:8",
            "#minecraft:leaves 1 C:4 H:3 O:3",
            "#minecraft:saplings 1 C:4 H:3 O:3",
            "#minecraft:flowers 1 C:4 H:3 O:3",
            "minecraft:grass 1 C:4 H:3 O:3",
            "minecraft:fern 1 C:4 H:3 O:3",
            "minecraft:vine 1 C:4 H:3 O:3",
            "minecraft:glow_lichen 1 C:4 H:3 O:3",
            "minecraft:moss_block 1 C:4 H:3 O:3",
            "minecraft:lily_pad 1 C:4 H:3 O:3",
            "minecraft:seagrass 1 C:3 H:3 O:3 Na:1",
            "minecraft:kelp 1 C:3 H:3 O:3 Na:1",
            "minecraft:sugar_cane 1 C:4 H:3 O:3",
            "minecraft:bamboo 1 C:4 H:3 O:3",
            "minecraft:cactus 1 C:4 H:3 O:3",
            "minecraft:wheat 1 C:4 H:3 O:3",
            "minecraft:wheat_seeds 1 C:4 H:3 O:2 N:1",
            "minecraft:beetroot_seeds 1 C:4 H:3 O:2 N:1",
            "minecraft:carrot 1 C:4 H:3 O:3",
            "minecraft:potato 1 C:4 H:3 O:3",
            "minecraft:beetroot 1 C:4 H:3 O:3",
            "minecraft:apple 1 C:4 H:3 O:3",
            "minecraft:melon_slice 1 C:3 H:4 O:3",
            "minecraft:sweet_berries 1 C:4 H:3 O:3",
            "minecraft:glow_berries 1 C:4 H:3 P:1 O:2",
            "minecraft:cocoa_beans 1 C:4 H:3 O:3",
            "minecraft:pumpkin 4 C:12 H:16 O:12",
            "minecraft:brown_mushroom 1 C:4 H:4 N:1 O:1",
            "minecraft:red_mushroom 1 C:4 H:4 N:1 O:1",
            "minecraft:crimson_fungus 1 C:4 H:4 N:1 O:1",
            "minecraft:warped_fungus 1 C:4 H:4 N:1 O:1",
            "minecraft:spore_blossom 4 C:16 H:12 O:12",
            "minecraft:nether_wart 2 C:8 H:6 O:4 Sp:2",
            "minecraft:chorus_fruit 4 C:12 H:10 O:10 En:8",
            // what creatures leave
            "minecraft:rotten_flesh 1 H:4 O:3 C:2 N:1",
            "minecraft:beef 2 H:8 O:6 C:4 N:2",
            "minecraft:porkchop 2 H:8 O:6 C:4 N:2",
            "minecraft:chicken 2 H:8 O:6 C:4 N:2",
            "minecraft:mutton 2 H:8 O:6 C:4 N:2",
            "minecraft:rabbit 2 H:8 O:6 C:4 N:2",
            "minecraft:cod 2 H:8 O:6 C:4 N:2",
            "minecraft:salmon 2 H:8 O:6 C:4 N:2",
            "minecraft:tropical_fish 2 H:8 O:6 C:4 N:2",
            "minecraft:pufferfish 2 H:8 O:6 C:4 N:2",
            "minecraft:spider_eye 2 H:8 O:6 C:4 N:2",
            "minecraft:string 2 C:10 H:6 N:2 O:2",
            "minecraft:cobweb 2 C:10 H:6 N:2 O:2",
            "minecraft:feather 2 C:10 H:5 N:2 O:2 S:1",
            "minecraft:leather 4 C:18 H:12 N:5 O:5",
            "minecraft:rabbit_hide 2 C:9 H:6 N:3 O:2",
            "minecraft:rabbit_foot 4 Ca:15 C:10 H:10 O:5",
            "minecraft:bone 4 Ca:15 P:10 O:10 C:5",
            "minecraft:egg 2 Ca:6 C:5 O:6 H:3",
            "minecraft:honeycomb 4 C:20 H:16 O:4",
            "minecraft:ink_sac 2 C:10 H:5 N:2 O:3",
            "minecraft:glow_ink_sac 4 C:15 H:10 P:10 N:5",
            "minecraft:slime_ball 4 H:20 O:10 C:6 N:4",
            "minecraft:gunpowder 8 K:20 N:20 O:30 S:5 C:5",
            "minecraft:phantom_membrane 16 C:60 H:50 O:30 N:20",
            "minecraft:scute 16 Ca:60 C:50 O:50",
            "minecraft:goat_horn 16 Ca:60 C:50 O:50",
            "minecraft:nautilus_shell 32 Ca:100 C:100 O:120",
            "minecraft:ender_pearl 32 En:200 Si:60 O:60",
            "minecraft:blaze_rod 32 S:100 C:80 Fe:40 Sp:100",
            "minecraft:ghast_tear 64 H:300 O:200 Na:40 Cl:40 Sp:60",
            "minecraft:shulker_shell 128 En:640 Ca:320 O:320",
            "minecraft:heart_of_the_sea 512 Sp:2000 Ca:1000 O:1500 Mg:620",
            "minecraft:dragon_breath 1000 En:6000 Sp:2000 H:1000 O:1000",
            "minecraft:nether_star 100000 Sp:900000 En:50000 Nr:50000",
            "minecraft:skeleton_skull 8 Ca:30 P:20 O:20 C:10",
            "minecraft:wither_skeleton_skull 256 Ca:1000 P:600 Sp:560 O:400",
            "minecraft:zombie_head 16 H:60 O:50 C:40 N:10",
            "minecraft:piglin_head 16 H:60 O:50 C:40 N:10",
            "minecraft:creeper_head 16 K:40 N:40 O:50 S:10 C:20",
            "minecraft:dragon_head 1024 En:6000 Ca:2000 Sp:2240",
            // found, never made
            "minecraft:water_bucket 49 Fe:480 H:6 O:4",
            "minecraft:powder_snow_bucket 49 Fe:480 H:6 O:4",
            "minecraft:lava_bucket 56 Fe:480 O:50 Si:30",
            "minecraft:milk_bucket 50 Fe:480 H:10 O:6 C:3 Ca:1",
            "minecraft:saddle 32 C:180 H:80 N:30 Fe:30",
            "minecraft:name_tag 16 C:80 H:40 Fe:40",
            "minecraft:bell 64 Au:400 Cu:200 Fe:40",
            "minecraft:chainmail_helmet 32 Fe:320",
            "minecraft:chainmail_chestplate 64 Fe:640",
            "minecraft:chainmail_leggings 56 Fe:560",
            "minecraft:chainmail_boots 32 Fe:320",
            "minecraft:iron_horse_armor 64 Fe:600 C:40",
            "minecraft:golden_horse_armor 128 Au:1200 C:80",
            "minecraft:diamond_horse_armor 1024 C:10240",
            "minecraft:trident 256 Ca:800 Sp:800 Cu:960",
            "minecraft:totem_of_undying 512 Au:3000 Sp:1000 En:1120",
            "minecraft:elytra 2048 En:10000 C:5000 H:3000 N:2480",
            "minecraft:enchanted_golden_apple 4096 Au:30000 Sp:10000 C:500 H:300 O:160",
            "minecraft:experience_bottle 16 Sp:100 Si:20 O:40",
            "#minecraft:music_discs 64 C:400 H:200 Sp:40",
            "#minecraft:trim_templates 128 Sp:640 O:400 Si:240",
            "minecraft:netherite_upgrade_smithing_template 256 Nr:1000 Sp:1000 O:560",
    };
}
