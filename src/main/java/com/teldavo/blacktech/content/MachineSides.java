/*
 * Keeps, for one machine, a pipe mode per face for items and for energy, plus which modes each
 * kind may use at all. The constructor fixes the can flags and defaults from the four rules and
 * then copies the defaults into the live modes. Players change faces one at a time with cycle. The
 * modes leave and return as a 12-byte array through save and load, and turned rotates that array
 * when the block turns. Each kind can also be packed into one int holding its six modes and its
 * can flags, which the static helpers read back.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.Direction;

/**
 * Which face of a machine is piped to what, kept apart for the two kinds
 * a pipe can carry: items and energy. Each face holds one of three
 * modes - off, in, or out - and a face can only be set to a mode the
 * machine allows for that kind.
 */
public final class MachineSides {

    /**
     * Modes are stored as bytes 0..2, and MODES is the count that next wraps with.
     */
    public static final int NONE = 0, IN = 1, OUT = 2, MODES = 3;
    /**
     * KINDS times FACES gives the 12 entries of the saved layout.
     */
    public static final int ITEMS = 0, ENERGY = 1, KINDS = 2, FACES = 6;
    /**
     * Bit flags that are ORed together per kind, so a can value is 0..3.
     */
    public static final int CAN_IN = 1, CAN_OUT = 2;
    /** The bits one face claims in the packed side word. */
    public static final int MODE_BITS = 2;
    /** The mask of one face's mode, and where the can flags sit in the packed side word. */
    private static final int MODE_MASK = 3, CAN_SHIFT = FACES * MODE_BITS;

    /** Whether a kind is offered on a face. */
    public interface Rule {
        boolean test(Direction face);
    }

    /**
     * Set once in the constructor and never changed, so cycle and load can only ever reach the
     * same modes.
     */
    private final int[] can = new int[KINDS];
    /**
     * The starting modes that reset copies back and isDefault compares against.
     */
    private final byte[][] defaults = new byte[KINDS][FACES];
    /** The live modes, indexed [kind][face order in {@link Direction}]. */
    private final byte[][] modes = new byte[KINDS][FACES];

    /**
     * Built from what the machine takes and gives on each kind; a null
     * rule means the machine never does that for the kind.
     */
    public MachineSides(Rule itemsIn, Rule itemsOut, Rule energyIn, Rule energyOut) {
        // A flag depends only on whether the rule is non-null, not on any face it accepts. An
        // itemsIn rule that matches no face still lets the player cycle item faces to IN.
        can[ITEMS] = (itemsIn != null ? CAN_IN : 0) | (itemsOut != null ? CAN_OUT : 0);
        can[ENERGY] = (energyIn != null ? CAN_IN : 0) | (energyOut != null ? CAN_OUT : 0);
        for (Direction side : Direction.values()) {
            // The Direction index 0..5 is the face index used by every array here.
            int face = side.m_122411_();
            // Each rule is tested per side, and a side that both takes and gives defaults to IN.
            defaults[ITEMS][face] = (byte) defaultMode(
                itemsIn != null && itemsIn.test(side), itemsOut != null && itemsOut.test(side));
            defaults[ENERGY][face] = (byte) defaultMode(
                energyIn != null && energyIn.test(side), energyOut != null && energyOut.test(side));
        }
        // A new instance starts with its live modes equal to the defaults.
        reset();
    }

    /** Sides for a machine that offers nothing on any face. */
    public static MachineSides none() {
        return new MachineSides(null, null, null, null);
    }

    /** Takes beats gives. */
    public static int defaultMode(boolean takes, boolean gives) {
        // For example, takes=true and gives=true gives IN (1), while takes=false and gives=true
        // gives OUT (2).
        return takes ? IN : gives ? OUT : NONE;
    }

    /** The mode itself, or NONE when it is out of range. */
    public static int mode(int mode) {
        // For example, 3 or -1 reads as NONE, so a stray byte always becomes a valid mode.
        return mode >= NONE && mode < MODES ? mode : NONE;
    }

    /**
     * NONE, and anything out of range that reads as NONE, is always allowed.
     */
    public static boolean allowed(int mode, int can) {
        int read = mode(mode);
        if (read == IN) return (can & CAN_IN) != 0;
        if (read == OUT) return (can & CAN_OUT) != 0;
        return true;
    }

    /** The mode a face takes after one more turn of the wrench, skipping
     *  any the machine cannot accept. */
    public static int next(int mode, int can) {
        int read = mode(mode);
        // For example, with mode IN and can=CAN_OUT, step 1 gives 2 (OUT), which is allowed. From
        // OUT, step 1 wraps to 0 (NONE), which is always allowed. So at most three steps are
        // tried.
        for (int step = 1; step <= MODES; step++) {
            int candidate = (read + step) % MODES;
            if (allowed(candidate, can)) return candidate;
        }
        return NONE;
    }

    public static int pack(byte[] modes, int can) {
        // Face f's mode sits in bits 2f..2f+1 and the can flags in bits 12..13. For example, can=3
        // with face 0 IN and face 1 OUT gives 3<<12 | 1 | 2<<2 = 12297.
        int packed = (can & (CAN_IN | CAN_OUT)) << CAN_SHIFT;
        // Faces past the end of a shorter array stay 0, which reads as NONE.
        for (int face = 0; face < FACES && face < modes.length; face++) {
            packed |= (mode(modes[face]) & MODE_MASK) << (face * MODE_BITS);
        }
        return packed;
    }

    public static int unpackMode(int packed, int face) {
        // The unsigned shift and mask pull out the face's two bits, and a face outside 0..5 reads
        // as NONE.
        return face >= 0 && face < FACES ? mode((packed >>> (face * MODE_BITS)) & MODE_MASK) : NONE;
    }

    public static int unpackCan(int packed) {
        return (packed >>> CAN_SHIFT) & (CAN_IN | CAN_OUT);
    }

    /** Whether the packed word belongs to a machine that allows any mode
     *  besides NONE. */
    public static boolean settable(int packed) {
        return unpackCan(packed) != 0;
    }

    /** A null side means the whole block rather than one face. */
    private static boolean named(Direction side) {
        return side != null;
    }

    public int can(int kind) {
        // A bad kind returns 0, meaning no flags.
        return kind >= 0 && kind < KINDS ? can[kind] : NONE;
    }

    public boolean any() {
        return can[ITEMS] != 0 || can[ENERGY] != 0;
    }

    /** @param side may be {@code null}, meaning the whole block. */
    public int mode(int kind, Direction side) {
        // A null side or a bad kind reads as NONE.
        return kind >= 0 && kind < KINDS && named(side) ? modes[kind][side.m_122411_()] : NONE;
    }

    /** A face, read by its {@link Direction#m_122411_()}. */
    public int mode(int kind, int face) {
        return kind >= 0 && kind < KINDS && face >= 0 && face < FACES ? modes[kind][face] : NONE;
    }

    /** Whether a side may take {@code kind}. {@code face} may be {@code null},
     *  in which case it is whether the machine takes that kind at all. */
    public boolean takes(int kind, Direction face) {
        // With no face, the answer comes from the can flags alone, whatever the faces are
        // currently set to.
        return !named(face) ? (can(kind) & CAN_IN) != 0 : mode(kind, face) == IN;
    }

    /** As {@link #takes}, for a stream drawing out of it. */
    public boolean gives(int kind, Direction face) {
        return !named(face) ? (can(kind) & CAN_OUT) != 0 : mode(kind, face) == OUT;
    }

    /** Turn one face to its next usable mode. @return whether it moved. */
    public boolean cycle(int kind, int face) {
        if (kind < 0 || kind >= KINDS || face < 0 || face >= FACES) return false;
        // The method returns false when next lands on the same mode, as it always does for a kind
        // whose can is 0.
        int was = modes[kind][face];
        modes[kind][face] = (byte) next(was, can[kind]);
        return modes[kind][face] != was;
    }

    /** Put every face back to what the machine opened with. */
    public void reset() {
        for (int kind = 0; kind < KINDS; kind++) {
            // The arrays are copied rather than shared, so cycling never changes the defaults.
            System.arraycopy(defaults[kind], 0, modes[kind], 0, FACES);
        }
    }

    public boolean isDefault() {
        for (int kind = 0; kind < KINDS; kind++) {
            for (int face = 0; face < FACES; face++) {
                if (modes[kind][face] != defaults[kind][face]) return false;
            }
        }
        return true;
    }

    /** @see #pack */
    public int packed(int kind) {
        // A bad kind packs as 0, which unpacks as six NONE faces and no flags.
        return kind >= 0 && kind < KINDS ? pack(modes[kind], can[kind]) : NONE;
    }

    /**
     * The six modes of each kind, in {@link Direction} order: six for
     * items, then six for energy.
     */
    public byte[] save() {
        // Index kind*FACES + face: items fill 0..5 and energy fills 6..11.
        byte[] saved = new byte[KINDS * FACES];
        for (int kind = 0; kind < KINDS; kind++) {
            System.arraycopy(modes[kind], 0, saved, kind * FACES, FACES);
        }
        return saved;
    }

    /**
     * The four horizontal faces, by {@link Direction} index, in turning order.
     */
    private static final int[] AROUND = { 2, 5, 3, 4 }; // N, E, S, W

    /**
     * Which of the four a face sits at, or -1 for up, down or anything else.
     */
    public static int around(int face) {
        // Returns the position 0..3 in AROUND, used by turned to count quarter turns.
        for (int i = 0; i < AROUND.length; i++) {
            if (AROUND[i] == face) return i;
        }
        return -1;
    }

    /**
     * The same faces once a machine has been turned to face another way.
     *
     * <p>Only the four horizontal faces turn; up and down keep their modes.
     * If either front is not horizontal, or both are the same, the modes
     * come back unchanged.
     *
     * @param saved the {@link #save()} layout, {@link #KINDS} x {@link #FACES}
     * @param from the face the block pointed at before
     * @param to the face it points at now
     * @return the array to {@link #load} in its place
     */
    public static byte[] turned(byte[] saved, int from, int to) {
        // The result is always a fresh copy, so the caller's array is never changed.
        if (saved == null) return null;
        byte[] out = saved.clone();
        int start = around(from), end = around(to);
        // A vertical front, or no change of front, leaves all modes where they were.
        if (start < 0 || end < 0 || start == end) return out;

        // Every horizontal face moves by as many quarter turns as the front did.
        int quarters = Math.floorMod(end - start, AROUND.length);
        for (int kind = 0; kind < KINDS; kind++) {
            for (int i = 0; i < AROUND.length; i++) {
                int was = kind * FACES + AROUND[i];
                int now = kind * FACES + AROUND[(i + quarters) % AROUND.length];
                // Entries past the end of a short array are skipped, and out has the same length
                // as saved.
                if (was < saved.length && now < out.length) out[now] = saved[was];
            }
        }
        return out;
    }

    /** @see #save */
    public void load(byte[] saved) {
        // Every face starts from its default, so faces absent from a short or null array, or
        // rejected below, keep their defaults.
        reset();
        if (saved == null) return;
        for (int kind = 0; kind < KINDS; kind++) {
            for (int face = 0; face < FACES; face++) {
                int at = kind * FACES + face;
                // A short array stops the load here, leaving the remaining faces at their
                // defaults.
                if (at >= saved.length) return;
                int mode = saved[at];
                // A mode the machine does not allow keeps the default.
                if (mode >= NONE && mode < MODES && allowed(mode, can[kind])) {
                    modes[kind][face] = (byte) mode;
                }
            }
        }
    }

}
