/*
 * Holds the emitter arithmetic, free of block entities: current names and indexes, grade-scaled
 * reach, rate and store, the loss percentage with carried hundredths, fill in thousandths, button
 * codes and the Settings they change. Sharing runs in two phases. Second.begin asks each Target
 * for its want, totals the capped asks and has allot split the budget by the chosen way.
 * Second.tick then pays what is owed in slices, dropping any target that takes nothing. begin must
 * run before tick, and stop empties the owed list. Inputs are floored at 0, and products that
 * could overflow either saturate or divide first.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The arithmetic and naming rules of the power emitters, kept free of
 *  block entities. */
public final class EmitterRules {
    private EmitterRules() {
    }

    /** The currents an emitter may carry: forge energy, spiritual energy,
     *  raw spiritual energy and immortal spiritual energy. */
    public static final String FE = "fe";
    public static final String SE = "se";
    public static final String RAW_SE = "raw_se";
    public static final String ISE = "ise";

    /**
     * The order here is the index used by LOW_RATE and LOW_STORE; reordering it reassigns their
     * values.
     */
    public static final List<String> CURRENTS = List.of(FE, SE, RAW_SE, ISE);

    public static int index(String current) {
        // A null or unknown current gives -1, which rate and store turn into index 0, the FE
        // values.
        return current == null ? -1 : CURRENTS.indexOf(current);
    }

    /** Whether the current is raw spiritual energy. */
    public static boolean raw(String current) {
        return RAW_SE.equals(current);
    }

    /** Whether the current is spiritual energy, raw or not. */
    public static boolean spiritual(String current) {
        return SE.equals(current) || RAW_SE.equals(current);
    }

    /** The registry name of a grade's emitter for a current. */
    public static String blockName(String current, int grade) {
        // E.g. current fe at a grade whose word is w gives w_fe_power_emitter.
        return MachineGrades.word(grade) + "_" + current + "_power_emitter";
    }

    /** Full reach in blocks, by grade. */
    public static final int[] REACH = {10, 20, 40, 80, 160};

    public static int reach(int grade) {
        return REACH[MachineGrades.Rules.clamp(grade, REACH.length)];
    }

    /** Whether an offset lies within {@code reach} blocks in straight-line
     *  distance; a negative reach reaches nothing. */
    public static boolean within(int reach, long dx, long dy, long dz) {
        // Comparing squares avoids a square root, and reach is widened before squaring. E.g. reach
        // 10: offset (6,8,0) gives 36+64 = 100 and is within; (6,8,1) gives 101 and is not.
        return reach >= 0 && dx * dx + dy * dy + dz * dz <= (long) reach * reach;
    }

    /** Whether an offset is exactly one block along one axis. */
    public static boolean touches(long dx, long dy, long dz) {
        // A Manhattan length of one: only the six face neighbours pass, not edges or corners.
        return Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1L;
    }

    /** The squared length of an offset. */
    public static long distanceSquared(long dx, long dy, long dz) {
        return dx * dx + dy * dy + dz * dz;
    }

    // Rate and store of the lowest grade, indexed like CURRENTS; grades
    // scale them by percent.
    public static final long[] LOW_RATE = {4_000L, 100L, 100L, 100L};
    public static final long[] LOW_STORE = {40_000L, 1_000L, 1_000L, 1_000L};

    /** Percent lost on top of what is sent. */
    public static final long LOSS_PERCENT = 10L;

    public static final int MOST_FED = 100;

    /** Seconds between looks for targets. */
    public static final int RELOOK_SECONDS = 10;

    /** Ticks in a second. */
    public static final int SECOND = 20;

    // Target kinds, in the order of KIND_WORDS.
    public static final int SCREENS = 0;
    public static final int MACHINES = 1;
    public static final int STORES = 2;
    /**
     * Each kind is also its bit in a feeds mask: SCREENS is 1 and EMITTERS is 8.
     */
    public static final int EMITTERS = 3;

    public static long rate(String current, long[] speedPercent, int grade) {
        // An unknown current falls back to index 0 and gets FE's base rate.
        int at = Math.max(0, index(current));
        return MachineGrades.Rules.scaled(LOW_RATE[at], MachineGrades.Rules.percent(speedPercent, grade));
    }

    public static long store(String current, long[] storePercent, int grade) {
        int at = Math.max(0, index(current));
        return MachineGrades.Rules.scaled(LOW_STORE[at], MachineGrades.Rules.percent(storePercent, grade));
    }

    /** What a store takes of an offered amount: no more than its room and
     *  never less than nothing. */
    public static long taken(long held, long capacity, long offered) {
        // E.g. held 900, capacity 1000, offered 250 takes 100; held above capacity leaves negative
        // room and takes 0.
        return Math.max(0L, Math.min(Math.max(0L, offered), Math.max(0L, capacity) - Math.max(0L, held)));
    }

    /**
     * What may be sent in a second: at most {@code rate}, and no more than {@code held} can pay
     * for with {@code lossPercent} on top.
     */
    public static long budget(long held, long rate, long lossPercent) {
        // Worked: held 1100, rate 2000, loss 10 gives 1100×100/110 = 1000, so 1000 is sent and 100
        // lost; a rate of 500 would cap it at 500.
        long most = Math.max(0L, held) * 100L / (100L + Math.max(0L, lossPercent));
        if (held > Long.MAX_VALUE / 100L) { // past there the 100x no longer fits, so divide first
            // Dividing first drops up to 99 from the exact figure, as the result becomes a
            // multiple of 100.
            most = Math.max(0L, held) / (100L + Math.max(0L, lossPercent)) * 100L;
        }
        return Math.max(0L, Math.min(Math.max(0L, rate), most));
    }

    /** The loss on {@code sent}, in whole units, counting the hundredths
     *  {@code carried} over from before. */
    public static long lost(long sent, long carried, long lossPercent) {
        // Worked: sending 15 at 10% with 40 carried gives (40+150)/100 = 1 lost and 90 carried, so
        // fractional loss builds up across calls instead of rounding away.
        return (Math.max(0L, carried) + Math.max(0L, sent) * Math.max(0L, lossPercent)) / 100L;
    }

    /** The hundredths of loss left to carry after {@link #lost}. */
    public static long carriedAfter(long sent, long carried, long lossPercent) {
        // Must be given the same sent, carried and loss as lost, so the two split one total into
        // whole units and remainder.
        return (Math.max(0L, carried) + Math.max(0L, sent) * Math.max(0L, lossPercent)) % 100L;
    }

    /** Whether it is time to look for targets again. */
    public static boolean looksAgain(long secondsSinceLook, boolean neverLooked) {
        // The first look happens at once; after that, one every RELOOK_SECONDS.
        return neverLooked || secondsSinceLook >= RELOOK_SECONDS;
    }

    /** What one unit of a current is worth in FE, never less than one:
     *  spiritual energy through FE per SE, immortal spiritual energy
     *  through qi and then SE. */
    public static long worth(String current, long fePerSe, long qiPerSe, long qiPerChi, long chiPerIse) {
        if (spiritual(current)) {
            // Raw and plain spiritual energy are worth the same.
            return Math.max(1L, Energies.Rules.forgeEnergyOf(1L, fePerSe));
        } else if (ISE.equals(current)) {
            // Immortal energy converts to qi, qi to at least one SE, then SE to FE, each step
            // through Energies.Rules.
            long qi = Energies.Rules.qiOfImmortalSpiritualEnergy(1L, chiPerIse, qiPerChi);
            long se = Math.max(1L, Energies.Rules.spiritualEnergyOf(qi, qiPerSe));
            return Math.max(1L, Energies.Rules.forgeEnergyOf(se, fePerSe));
        }
        // FE and any unknown current are worth one.
        return 1L;
    }

    /** The kinds of target an emitter may feed, one bit each in its feeds. */
    public static final List<String> KIND_WORDS = List.of("screens", "machines", "stores", "emitters");

    /** The kind of a block entity that is never fed. */
    public static final int NEVER = -1;

    /** Screens and machines. */
    public static final int SHIPPED_FEEDS = 0b11;
    /**
     * With four kinds this is 0b1111; toggled and Settings.held mask feeds with it.
     */
    public static final int ALL_FEEDS = (1 << KIND_WORDS.size()) - 1;
    public static boolean feeds(int feeds, int kind) {
        // NEVER or any out-of-range kind is never fed, whatever the mask.
        return kind >= 0 && kind < KIND_WORDS.size() && (feeds & (1 << kind)) != 0;
    }

    /** The feeds with one kind flipped; an unknown kind leaves them as they are. */
    public static int toggled(int feeds, int kind) {
        // E.g. 0b0011 toggled at STORES (2) gives 0b0111; kind 5 leaves 0b0011. Even an unchanged
        // result is masked, so stray high bits are dropped.
        return kind >= 0 && kind < KIND_WORDS.size() ? (feeds ^ (1 << kind)) & ALL_FEEDS : feeds & ALL_FEEDS;
    }

    /** The ways a second's budget may be shared: evenly, nearest first or
     *  emptiest first. */
    public static final List<String> SHARE_WORDS = List.of("evenly", "nearest", "emptiest");

    /** A known sharing way; anything else reads as evenly. */
    public static int sharing(int way) {
        return way >= 0 && way < SHARE_WORDS.size() ? way : 0;
    }

    /** How full something is, in thousandths: {@code FILL_UNKNOWN} without
     *  capacity, {@code FILL_WHOLE} only when full. */
    public static final int FILL_UNKNOWN = -1;
    public static int fill(long stored, long capacity) {
        // Zero or negative capacity means unknown.
        if (capacity <= 0L) {
            return FILL_UNKNOWN;
        }
        // Stored is clamped into [0, capacity], so an overfull store reads whole and a negative
        // one reads 0.
        long held = Math.max(0L, Math.min(stored, capacity));
        if (held >= capacity) {
            return FILL_WHOLE;
        }
        long thousandths = held > Long.MAX_VALUE / FILL_WHOLE // past there the 1000x no longer fits
                ? held / (capacity / FILL_WHOLE)
                : held * FILL_WHOLE / capacity;
        // In the divide-first branch capacity/1000 rounds down, which can push the quotient to
        // 1000 or more short of full; the cap at 999 keeps FILL_WHOLE for exactly full.
        return (int) Math.max(0L, Math.min(FILL_WHOLE - 1L, thousandths));
    }

    public static final int FILL_WHOLE = 1000;

    /** What a target asks of a second's budget: a second's worth of what it
     *  takes at once, held to its room where it tells one (but never below
     *  one take), and never more than the budget. */
    public static long want(long perOffer, long room, long budget) {
        long once = Math.max(0L, perOffer);
        if (once <= 0L || budget <= 0L) {
            return 0L;
        }
        // A second's worth is SECOND (20) takes, saturating at Long.MAX_VALUE.
        long second = once > Long.MAX_VALUE / SECOND ? Long.MAX_VALUE : once * SECOND;
        // Unknown room (negative) leaves the second's worth as it is. With one take of 40: room 10
        // gives 40, room 500 gives 500, room 2000 gives 800.
        long wanted = room < 0L ? second : Math.max(once, Math.min(room, second));
        return Math.min(budget, wanted);
    }

    // Sharing ways, in the order of SHARE_WORDS.
    public static final int EVENLY = 0;
    public static final int NEAREST = 1;
    public static final int EMPTIEST = 2;

    /** Cap steps, in units per tick. */
    public static final long[] CAPS = {0L, 10L, 20L, 50L, 100L, 200L, 500L, 1000L, 2000L, 5000L, 10000L};
    /**
     * Emitter buttons are contiguous from 20 to 30, and emitterButton relies on these two ends.
     */
    public static final int BUTTON_ON = 20;
    public static final int BUTTON_REACH_DOWN = 21;
    public static final int BUTTON_REACH_UP = 22;
    /** Followed by one button per kind in KIND_WORDS. */
    public static final int BUTTON_FEED = 23;
    /**
     * BUTTON_FEED takes 23 to 26, one per kind, so sharing follows at 27.
     */
    public static final int BUTTON_SHARING = 27;
    public static final int BUTTON_CAP_DOWN = 28;
    public static final int BUTTON_CAP_UP = 29;
    public static final int BUTTON_OWNER = 30;

    public static final int OUTLINE_SEGMENTS = 60;

    public static final int OUTLINE_RINGS = 10;

    // What an emitter reports:
    // 0  nothing held
    // 1  holding, but nothing in reach
    // 2  holding and giving
    // 3  giving, but asked for more than the budget
    public static final int EMPTY = 0;
    public static final int ALONE = 1;
    public static final int GIVING = 2;
    public static final int SHORT = 3;

    /** Reach settings go in steps of this many blocks. */
    public static final int REACH_STEP = 10;

    /** The reach a setting gives: 0, or anything at or past the grade's
     *  reach, is the full reach; anything else is rounded down to a step,
     *  but at least one step. */
    public static int reachSet(int reach, int grade) {
        // Worked at a grade with reach 40: a setting of 0 or 45 gives 40, 27 gives 20 and 5 gives
        // 10.
        int most = reach(grade);
        return reach <= 0 || reach >= most ? most : Math.max(REACH_STEP, reach / REACH_STEP * REACH_STEP);
    }

    /** The setting one step up or down; reaching the full reach goes back
     *  to 0, and stepping down stops at one step. */
    public static int nextReach(int reach, int grade, boolean up) {
        // Worked at reach 40: up from 30 reaches 40, the full reach, so the setting becomes 0; up
        // from 0 stays 0; down from 0 gives 30; down from 10 stays 10.
        int now = reachSet(reach, grade);
        int next = up ? now + REACH_STEP : now - REACH_STEP;
        if (next >= reach(grade)) {
            return 0;
        }
        return Math.max(REACH_STEP, next);
    }

    public static int capStep(int step) {
        // Holds the step within 0 to 10, so it always indexes CAPS.
        return Math.max(0, Math.min(CAPS.length - 1, step));
    }

    /** A cap step in units per second. */
    public static long capPerSecond(int step) {
        // Step 0 gives 0; step 10 gives 10000×20 = 200,000 per second.
        return CAPS[capStep(step)] * SECOND;
    }

    /** Whether {@code owner} is the placer; no owner owns nothing. */
    public static boolean ownedBy(UUID owner, UUID placer) {
        // A null owner never owns, even when placer is also null.
        return owner != null && owner.equals(placer);
    }

    /** Whether a button in [20, 30] belongs to the emitter. */
    public static boolean emitterButton(int button) {
        return button >= BUTTON_ON && button <= BUTTON_OWNER;
    }

    /** The settings an emitter holds and its buttons change. */
    public static final class Settings {
        public boolean on = true;
        public int reach = 0;
        /**
         * Fresh settings feed screens and machines only.
         */
        public int feeds = SHIPPED_FEEDS;
        public int sharing = EVENLY;
        public int cap = 0;

        /** Whether only its placer may use it. */
        public boolean ownerOnly;

        /** Applies a button press; false if the button is not the emitter's. */
        public boolean press(int button, int grade) {
            if (button == BUTTON_ON) {
                on = !on;
            } else if (button == BUTTON_REACH_DOWN || button == BUTTON_REACH_UP) {
                // Steps from the stored setting, so 0 keeps meaning full reach.
                reach = EmitterRules.nextReach(reach, grade, button == BUTTON_REACH_UP);
            } else if (button >= BUTTON_FEED && button < BUTTON_FEED + KIND_WORDS.size()) {
                // button - BUTTON_FEED is the kind: 23 toggles screens, 26 emitters.
                feeds = toggled(feeds, button - BUTTON_FEED);
            } else if (button == BUTTON_SHARING) {
                // An out-of-range stored way is read as evenly first, so it cycles evenly,
                // nearest, emptiest, evenly.
                sharing = (sharing(sharing) + 1) % SHARE_WORDS.size();
            } else if (button == BUTTON_CAP_DOWN || button == BUTTON_CAP_UP) {
                // Clamped, so down at step 0 and up at step 10 change nothing.
                cap = capStep(cap + (button == BUTTON_CAP_UP ? 1 : -1));
            } else if (button == BUTTON_OWNER) {
                ownerOnly = !ownerOnly;
            } else {
                return false;
            }
            return true;
        }

        /** The reach these settings give at a grade. */
        public int reach(int grade) {
            return EmitterRules.reachSet(reach, grade);
        }

        public long mostPerSecond() {
            return EmitterRules.capPerSecond(cap);
        }

        /** Whether every setting is at its default. */
        public boolean shipped() {
            return on && reach == 0 && feeds == SHIPPED_FEEDS && sharing == EVENLY && cap == 0 && !ownerOnly;
        }

        /** Brings every setting back into range for a grade. */
        public void held(int grade) {
            // Unlike reachSet, a full or out-of-range reach is stored as 0 rather than the grade's
            // reach, and 27 at a reach of 40 becomes 20.
            reach = reach <= 0 || reach >= EmitterRules.reach(grade)
                    ? 0 : EmitterRules.reachSet(reach, grade);
            feeds &= ALL_FEEDS;
            sharing = sharing(sharing);
            cap = capStep(cap);
        }
    }

    public static int status(long held, int inReach) {
        if (held <= 0L) return EMPTY;
        return inReach <= 0 ? ALONE : GIVING;
    }

    /** As {@link #status(long, int)}, but {@code SHORT} when giving and more
     *  was asked than {@code rate}. */
    public static int status(long held, int inReach, long asked, long rate) {
        int said = status(held, inReach);
        // SHORT only replaces GIVING: held 50, two in reach, asked 900 against rate 600 gives
        // SHORT, while nothing in reach stays ALONE.
        return said == GIVING && asked > Math.max(0L, rate) ? SHORT : said;
    }

    /** Something an emitter feeds. */
    public interface Target {
        /** What it wants out of a budget. */
        long want(long cap);

        /** Offers an amount and returns what it took. */
        long offer(long offered);

        /** How full it is, in thousandths, or {@code FILL_UNKNOWN}. */
        int fill();
    }

    /** One second of sharing: {@link #begin} fixes what each target is owed
     *  and {@link #tick} pays it out. */
    public static final class Second {
        private Target[] targets = new Target[0];
        private long[] owed = new long[0];
        /**
         * asked is the capped total of wants and may exceed the budget; allotted is what begin
         * handed out.
         */
        private long asked;
        private long allotted;

        /** Asks each target what it wants of {@code budget}, shares the
         *  budget under {@code sharing} and returns the total allotted. */
        public long begin(long budget, List<Target> fed, int sharing, long most) {
            // A null list acts as empty, leaving nothing owed.
            int n = fed == null ? 0 : fed.size();
            targets = fed == null ? new Target[0] : fed.toArray(new Target[0]);
            long[] wants = new long[n];
            int[] fills = new int[n];
            for (int i = 0; i < n; i++) {
                wants[i] = Math.max(0L, targets[i].want(budget));
                // Fills are read once here, so EMPTIEST orders by the fills at the start of the
                // second.
                fills[i] = targets[i].fill();
            }
            asked = EmitterRules.asked(wants, most);
            owed = EmitterRules.allot(budget, wants, fills, sharing, most);
            // Shares never total more than the budget, so this sum stays within a long.
            allotted = 0L;
            for (long one : owed) {
                allotted += one;
            }
            return allotted;
        }

        /** Pays out at most {@code most} of what is owed and returns what
         *  was taken; a target that takes nothing is owed nothing more. */
        public long tick(long most) {
            long sent = 0L;
            // The loop stops once most is sent; later targets keep what they are owed for the next
            // tick.
            for (int i = 0; i < owed.length && sent < most; i++) {
                if (owed[i] <= 0L) {
                    continue;
                }
                // Worked: owed {50, 30} with most 60: the first is offered 50 and the second 10.
                long offer = Math.min(owed[i], most - sent);
                long took = Math.max(0L, Math.min(offer, targets[i].offer(offer)));
                if (took <= 0L) {
                    // A target that takes nothing is dropped for the rest of the second, so a full
                    // target is not offered again every tick.
                    owed[i] = 0L;
                } else {
                    this.owed[i] -= took;
                    sent += took;
                }
            }
            return sent;
        }

        public boolean owing() {
            for (long one : owed) {
                if (one > 0L) {
                    return true;
                }
            }
            return false;
        }

        public void stop() {
            // After this, tick sends nothing and owing is false until the next begin; asked and
            // allotted keep their last values.
            this.owed = new long[0];
            this.targets = new Target[0];
        }

        public long asked() {
            return asked;
        }

        public long allotted() {
            return allotted;
        }
    }

    /** Shares a budget among wants, each capped at {@code most} where that is
     *  positive. {@code EVENLY} serves the smallest wants first, each up to
     *  an even share, rounded up, of what is left; {@code NEAREST} serves in
     *  the given order; {@code EMPTIEST} serves the least full first, with
     *  unknown fills last. */
    public static long[] allot(long budget, long[] wants, int[] fills, int sharing, long most) {
        int n = wants == null ? 0 : wants.length;
        long[] given = new long[n];
        long left = Math.max(0L, budget);
        if (n == 0 || left <= 0L) {
            return given; // nobody to give to, or nothing to give
        }
        // Wants are capped at most first, so no target is ever given more than most.
        long[] want = capped(wants, most);
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        switch (sharing(sharing)) {
            case NEAREST -> {
            } // in the order given
            case EMPTIEST -> Arrays.sort(order, (a, b) -> {
                int fa = fills != null && a < fills.length ? fills[a] : FILL_UNKNOWN;
                int fb = fills != null && b < fills.length ? fills[b] : FILL_UNKNOWN;
                boolean ua = fa < 0;
                boolean ub = fb < 0;
                // Unknown (negative) fills sort after known ones, known fills rise, and ties keep
                // the given order.
                return ua != ub ? (ua ? 1 : -1) : (fa != fb ? Integer.compare(fa, fb) : Integer.compare(a, b));
            });
            // EVENLY sorts by capped want, smallest first, ties by index, so small wants are met
            // in full and their unused share passes to larger ones.
            default -> Arrays.sort(order, (a, b) -> want[a] != want[b] ? Long.compare(want[a], want[b]) : Integer.compare(a, b));
        }
        boolean evenly = sharing(sharing) == EVENLY;
        int k = 0;
        while (k < n && left > 0L) {
            int i = order[k];
            // The even share is left divided by the targets still unserved, rounded up. Worked:
            // budget 100 and wants {10, 50, 80} give 10 (share 34), 45 (share 45) and 45. Other
            // ways offer all that is left, so earlier targets fill first.
            long share = evenly ? (left + (n - k) - 1L) / (n - k) : left;
            long give = Math.min(want[i], Math.min(share, left));
            given[i] = give;
            left -= give;
            k++;
        }
        return given;
    }

    /** The total of the capped wants, held at {@code Long.MAX_VALUE}. */
    public static long asked(long[] wants, long most) {
        long sum = 0L;
        for (long one : capped(wants, most)) {
            // Saturates instead of wrapping: two wants of Long.MAX_VALUE total Long.MAX_VALUE.
            sum = sum > Long.MAX_VALUE - one ? Long.MAX_VALUE : sum + one;
        }
        return sum;
    }

    private static long[] capped(long[] wants, long most) {
        long[] out = new long[wants == null ? 0 : wants.length];
        for (int i = 0; i < out.length; i++) {
            // A non-positive most means no cap; wants are also floored at 0.
            out[i] = Math.max(0L, most > 0L ? Math.min(wants[i], most) : wants[i]);
        }
        return out;
    }
}
