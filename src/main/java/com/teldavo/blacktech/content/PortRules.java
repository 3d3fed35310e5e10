/*
 * Holds the wireless item port's rules as static functions over plain ints and longs. Kind tests
 * decide which ports send and receive. Grade tables give the buffer size, reach and store. The
 * cost and affordability helpers price a move in forge energy. Status codes form one unbroken
 * block from 720 that statusWord indexes into STATUS_WORDS and lampStatus folds onto lamp values.
 * Grades go through MachineGrades.Rules.clamp before every table lookup here, and unknown kinds
 * are read as INPUT.
 */
package com.teldavo.blacktech.content;

import javax.annotation.Nullable;

/**
 * The wireless item port's rules, gathered in one place — kind math, buffer and store scaling,
 * reach by grade, the costed move, status codes and name handling, pure enough to be tested
 * without a world.
 *
 * @see com.teldavo.blacktech.content.ItemPortBlockEntity
 * @see com.teldavo.blacktech.content.ItemPortBlock
 */
public final class PortRules {
    /**
     * Kind codes double as indexes into KIND_WORDS, whose order (input, output, two_way) must stay
     * matched to them.
     */
    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    public static final int TWO_WAY = 2;

    private PortRules() {}

    /** How a port carries items, by kind. */
    public static final String[] KIND_WORDS = {
        "input", "output", "two_way"
    };

    /** Buffer slots by grade. */
    public static final int[] SLOTS = { 2, 4, 6, 8, 10 };

    /**
     * Reach by grade, in blocks, straight through. {@link Long#MAX_VALUE} is the whole dimension;
     * two different worlds read {@link #acrossWorlds(int)} instead.
     */
    public static final long[] REACH = {
            100L, 1000L, 10000L, Long.MAX_VALUE, Long.MAX_VALUE
    };

    /** Grade at which a port reaches the whole of its own world. */
    public static final int WHOLE_WORLD_GRADE = 3;

    /** Grade at which ports reach another world. */
    public static final int ACROSS_WORLDS_GRADE = 4;

    /** Item move period at grade 0, in ticks. */
    public static final int MOVE_TICKS = 20;

    /** Items carried per move at grade 0. */
    public static final int THINGS_A_MOVE = 10;

    /** Forge energy per item moved, per 100 blocks apart. Keyword: cost. */
    public static final long FE_PER_HUNDRED_BLOCKS = 10L;

    /**
     * Width in blocks of one priced step in costPerThing.
     */
    public static final long BLOCKS_A_STEP = 100L;

    /**
     * Forge energy per item moved between two different worlds. Flat — there is no distance to
     * read across a dimension change.
     */
    public static final long FE_ACROSS_WORLDS = 1000L;

    /** Forge energy the store holds at grade 0. Scaled by the grade. */
    public static final long FE_STORE = 10000L;

    /** A port's name, in characters. Longer is cut here. */
    public static final int NAME_MOST = 20;

    // --- port status codes -----------------------------------------------------------------

    /** Base of the range, for {@link #statusWord(int)} to offset from. */
    public static final int STATUS_BASE = 720;

    /** No channel. */
    public static final int PORT_NO_CHANNEL = STATUS_BASE;

    /** Idle. */
    public static final int PORT_IDLE = STATUS_BASE + 1;

    /** Sending items. */
    public static final int PORT_SENDING = STATUS_BASE + 2;

    /** Receiving items. */
    public static final int PORT_RECEIVING = STATUS_BASE + 3;

    /** No partner port in reach. */
    public static final int PORT_NONE_IN_REACH = STATUS_BASE + 4;

    /** Not enough power for a move. */
    public static final int PORT_NO_POWER = STATUS_BASE + 5;

    /** The buffer is full. */
    public static final int PORT_BLOCK_FULL = STATUS_BASE + 6;

    /** Translation key suffixes for {@link #statusWord}, in code order. */
    public static final String[] STATUS_WORDS = {
            "port_no_channel",
            "port_idle",
            "port_sending",
            "port_receiving",
            "port_none_in_reach",
            "port_no_power",
            "port_block_full",
    };

    /**
     * Read a status code back to its translation key suffix. Keyword: word.
     *
     * @param status a port status code, or anything that is not one
     * @return the key suffix, or {@code null} for a code that is not a port status
     */
    @Nullable
    public static String statusWord(int status) {
        int i = status - STATUS_BASE;
        // Each code is its offset into STATUS_WORDS, so a new code needs its word at the same
        // position. For example, 723 gives index 3, "port_receiving", while 719 and 727 give null.
        return i >= 0 && i < STATUS_WORDS.length ? STATUS_WORDS[i] : null;
    }

    /**
     * Fold the richer port status codes onto the small machine-status lamp. Keyword: lamp.
     *
     * <p>The full word still lives in data slots; other codes pass through unchanged.
     */
    public static int lampStatus(int status) {
        // Sending and receiving share one lamp value, full buffer and no power each get their own,
        // and the remaining port codes (no channel, idle, none in reach) all become 0.
        if (status == PORT_SENDING || status == PORT_RECEIVING) return 11;
        if (status == PORT_BLOCK_FULL) return 7;
        if (status == PORT_NO_POWER) return 9;
        if (statusWord(status) != null) return 0;
        // Non-port codes come back unchanged, so machine codes pass straight through.
        return status;
    }

    public static boolean sends(int kind) {
        // Input and two-way ports send; output ports never do.
        return kind(kind) != OUTPUT;
    }

    public static boolean receives(int kind) {
        // Output and two-way ports receive; input ports never do.
        return kind(kind) != INPUT;
    }

    /** Whether {@code sender} sends to {@code receiver}; two two-way ports do not pair. */
    public static boolean sendsTo(int sender, int receiver) {
        // An input port sends to an output or a two-way port, and a two-way port sends to an
        // output port; two two-way ports never pair, and an output port is never the sender.
        return sends(sender) && receives(receiver) && (kind(sender) != TWO_WAY
                || kind(receiver) != TWO_WAY);
    }

    /** The kind, with anything unknown read as {@link #INPUT}. */
    public static int kind(int kind) {
        // For example, 7 or -1 reads as INPUT (0), so a stray stored value makes the port an
        // input.
        return kind == OUTPUT || kind == TWO_WAY ? kind : INPUT;
    }

    /** Buffer slots at {@code grade}, clamped to the table. */
    public static int slots(int grade) {
        return SLOTS[MachineGrades.Rules.clamp(grade, SLOTS.length)];
    }

    /** Slots {@code kind} keeps for sending at {@code grade}; the rest are inbound.
     * A two-way port splits its buffer down the middle. */
    public static int sendingSlots(int kind, int grade) {
        // Output ports keep no sending slots, so firstReceivingSlot is 0 and the whole buffer is
        // inbound.
        if (!sends(kind)) return 0;
        // Integer division rounds down for two-way ports. For example, grade 0 has 2 slots and
        // gives 1 sending slot, while grade 2 has 6 and gives 3.
        return kind(kind) == TWO_WAY ? slots(grade) / 2 : slots(grade);
    }

    /** First slot used for receiving. */
    public static int firstReceivingSlot(int kind, int grade) {
        // Sending slots come first in the buffer, so receiving starts right after them.
        return sendingSlots(kind, grade);
    }

    /** Ticks between moves at {@code grade} and {@code overclock}. */
    public static int moveTicks(int grade, int overclock) {
        // The grade's pacing of the 20-tick base is applied first, then the overclock pacing on
        // top of that.
        return OverclockRules.paced(MachineGrades.paced(MOVE_TICKS, grade), overclock);
    }

    public static int thingsAMove(int grade) {
        // Grade speed is computed as a long and capped at Integer.MAX_VALUE before narrowing, so
        // the cast cannot wrap.
        return (int) Math.min(Integer.MAX_VALUE, MachineGrades.speed(THINGS_A_MOVE, grade));
    }

    public static long store(int grade) {
        return MachineGrades.store(FE_STORE, grade);
    }

    /** Stored forge energy at placement: full when the grade is born full, else empty. */
    public static long born(int grade) {
        // Whether a new port starts charged follows BeltRules.bornFull, the same test used by
        // belts.
        return BeltRules.bornFull(grade) ? store(grade) : 0L;
    }

    public static long reach(int grade) {
        return REACH[MachineGrades.Rules.clamp(grade, REACH.length)];
    }

    /**
     * Whether {@code grade} reaches a port in another world. Keyword: tier.
     *
     * <p>Only grades from {@link #ACROSS_WORLDS_GRADE} up say yes.
     */
    public static boolean acrossWorlds(int grade) {
        // Clamped like reach, so grades 4 and above say yes and grades 3 and below say no.
        return MachineGrades.Rules.clamp(grade, REACH.length) >= ACROSS_WORLDS_GRADE;
    }

    /**
     * Whether two ports' grades reach each other at {@code distanceSquared}. Keyword: in range.
     * The lower grade speaks for the pair, and another world speaks instead of the distance.
     */
    public static boolean reaches(int gradeA, int gradeB, boolean sameWorld, long distanceSquared) {
        // Both grades are clamped first, and the weaker port then limits the pair. For example,
        // grades 4 and 1 reach like grade 1, which is 100 blocks.
        int grade = Math.min(
                MachineGrades.Rules.clamp(gradeA, REACH.length),
                MachineGrades.Rules.clamp(gradeB, REACH.length));
        // Across worlds the distance is ignored and only the lower grade decides.
        if (!sameWorld) return acrossWorlds(grade);
        long reach = reach(grade);
        // Whole-world reach returns early, which also keeps reach * reach from overflowing a long.
        if (reach == Long.MAX_VALUE) return true;
        // Squared values are compared, so no root is needed. For example, grade 0 allows
        // distanceSquared up to 10000, and a negative value never reaches.
        return distanceSquared >= 0 && distanceSquared <= reach * reach;
    }

    /**
     * Forge energy for one thing moved. Keyword: cost. Inside a world it is priced per started
     * hundred blocks, capped at the across-worlds price beyond a hundred steps.
     *
     * @param sameDimension whether the ports share a world
     * @param distanceSquared squared distance between the ports
     */
    public static long costPerThing(boolean sameDimension, long distanceSquared) {
        if (!sameDimension) return FE_ACROSS_WORLDS;
        // Negative input is treated as 0, and the root is rounded up to whole blocks.
        long distance = (long) Math.ceil(Math.sqrt(Math.max(0, distanceSquared)));
        // Rounds up to started hundreds and never goes below one step. For example, 150 blocks
        // gives (150 + 99) / 100 = 2 steps, and 0 blocks still gives 1.
        long steps = Math.max(1, (distance + BLOCKS_A_STEP - 1) / BLOCKS_A_STEP);
        // From 101 steps on, the flat cross-world price applies. For example, 2 steps cost 20 FE,
        // while 10001 blocks is 101 steps and costs 1000 FE rather than 1010.
        return steps > 100L ? FE_ACROSS_WORLDS : steps * FE_PER_HUNDRED_BLOCKS;
    }

    /** How many things a stored charge can pay for, at most {@code wanted}. */
    public static int affordable(long stored, long costPerThing, int wanted) {
        if (wanted <= 0 || stored <= 0) return 0;
        // A free move is limited only by how many are wanted.
        if (costPerThing <= 0) return wanted;
        long canPay = stored / costPerThing;
        // Whole items only, and never more than wanted. For example, 95 FE at 10 each with 20
        // wanted gives 9, and the int cast is safe because the result is at most wanted.
        return (int) Math.min(wanted, canPay);
    }

    /** The name a port carries, from whatever the player typed. Keyword: named. */
    @Nullable
    public static String named(@Nullable String typed) {
        if (typed == null) return null;
        String trimmed = typed.trim();
        // A name that is only whitespace becomes no name at all, the same as null.
        if (trimmed.isEmpty()) return null;
        // For example, "  Storage  " becomes "Storage", and a 25-character name keeps its first 20
        // characters.
        return trimmed.length() > NAME_MOST ? trimmed.substring(0, NAME_MOST) : trimmed;
    }

    /**
     * Whose turn comes round next among {@code takers}, or 0 when there are none.
     *
     * @param thisTick whose turn it was
     * @param takers how many are owed turns
     * @return the next holder of the turn
     */
    public static int nextTurn(int thisTick, int takers) {
        // With no takers there is no turn to hand out, so 0 is returned.
        if (takers <= 0) return 0;
        // Wraps back to 0 after the last taker; for example, turn 2 of 3 passes to 0. floorMod
        // keeps the result in 0 to takers - 1 even for a negative turn, or when thisTick + 1
        // overflows.
        return Math.floorMod(thisTick + 1, takers);
    }
}
