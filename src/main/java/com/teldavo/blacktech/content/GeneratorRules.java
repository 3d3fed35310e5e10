/*
 * Pure rule functions and tunable settings for the generators, the fume pipe network, the
 * lightning rod and the status lamps, with no world access of their own. Base settings live in
 * volatile static fields so they can be replaced at run time. The *At methods read those fields on
 * every call and pass them through MachineGrades' yield, speed or store ladder for a grade. The
 * carry methods split one tick of fume across a network's End objects by calling back into each
 * End's take. Status codes form one band from STATUS_BASE whose order must match STATUS_WORDS.
 * Products and sums go through saturating helpers, so an overflow answers Long.MAX_VALUE instead
 * of wrapping.
 */
package com.teldavo.blacktech.content;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;

public final class GeneratorRules {
    private GeneratorRules() {}

    /**
     * The coal burner: coal or a coal block burns into fume. One coal burns for
     * {@code coalBurnTicks} at {@code coalFumePerTick}; a coal block is nine coals.
     */
    public static final long DEFAULT_COAL_BURN_TICKS = 200;
    public static final long DEFAULT_COAL_FUME_PER_TICK = 40;
    public static final long DEFAULT_COAL_FUME_BUFFER = 100_000;
    public static final long COAL_BLOCK_COALS = 9;
    /**
     * Live settings start at the defaults. Because they are volatile, a replacement written on one
     * thread is seen by the next read on another.
     */
    public static volatile long coalBurnTicks = DEFAULT_COAL_BURN_TICKS;
    public static volatile long coalFumePerTick = DEFAULT_COAL_FUME_PER_TICK;
    public static volatile long coalFumeBuffer = DEFAULT_COAL_FUME_BUFFER;

    /** Fume one coal is worth: burn ticks times fume per tick, both floored at zero. */
    public static long coalFume(long burnTicks, long fumePerTick) {
        // Worked: the defaults give 200 ticks times 40 fume, so one coal is worth 8000 fume. A
        // negative setting counts as zero, so the worth never goes below zero.
        return times(Math.max(0, burnTicks), Math.max(0, fumePerTick));
    }

    /** Fume one coal is worth at a grade — the yield ladder's answer. */
    public static long coalFumeAt(int grade) {
        return MachineGrades.yield(coalFume(coalBurnTicks, coalFumePerTick), grade);
    }

    /** Fume burned per tick at a grade — the speed ladder's answer. */
    public static long fumePerTickAt(int grade) {
        return MachineGrades.speed(coalFumePerTick, grade);
    }

    public static long fumeBufferAt(int grade) {
        return MachineGrades.store(coalFumeBuffer, grade);
    }

    /**
     * Fume one item is worth: a coal block is nine coals, a coal {@code coalFume}, anything else
     * nothing. The worth is floored at zero.
     */
    public static long fuelFume(boolean coal, boolean coalBlock, long coalFume) {
        // The block test comes first, so an item flagged as both coal and coal block is valued as
        // a block. With the default 8000 fume per coal that is 72000.
        if (coalBlock) {
            return times(Math.max(0, coalFume), COAL_BLOCK_COALS);
        }
        if (coal) {
            return Math.max(0, coalFume);
        }
        return 0;
    }

    /** Light the next item once the last one is spent, the item is worth fume and the buffer has room. */
    public static boolean lights(long fuelLeft, long worth, long room) {
        // All three must hold. Any fuel left above zero means the current item is still burning,
        // so no new item is consumed.
        return fuelLeft <= 0 && worth > 0 && room > 0;
    }

    /** Drawn this game-tick: rate-capped, fuel-capped, and never past the buffer's room. */
    public static long burned(long fuelLeft, long perTick, long room) {
        // The smallest of remaining fuel, rate and room, each floored at zero. Worked: 30 fuel
        // left at 40 per tick with 1000 room burns 30; 500 left with only 25 room burns 25.
        return Math.max(0, Math.min(Math.min(Math.max(0, fuelLeft), Math.max(0, perTick)), Math.max(0, room)));
    }

    /** The coal line stands when its buffer is full while fuel is burning or coal is waiting. */
    public static boolean choked(long fuelLeft, boolean coalWaiting, long room) {
        // A buffer with no room, nothing burning and no coal waiting is not choked, so an idle
        // full buffer reads idle in coalStatus.
        return room <= 0 && (fuelLeft > 0 || coalWaiting);
    }

    /**
     * Whole seconds of burning time left: ceiling in ticks, then ceiling in seconds, so a fleck
     * of fuel still shows as a second.
     */
    public static long secondsLeft(long fuelLeft, long perTick) {
        if (fuelLeft <= 0 || perTick <= 0) {
            return 0;
        }
        // Worked, with 20 ticks to a second: 41 fuel at 40 per tick needs 2 ticks and shows 1
        // second; 801 fuel needs 21 ticks and shows 2 seconds.
        long ticks = (fuelLeft + perTick - 1) / perTick;
        return (ticks + 19) / 20;
    }

    /**
     * The fume pipe network: the scrubber efficiency (percent) per grade, the base rate a pipe
     * carries per tick, and how far a network walk may go.
     */
    public static final long[] DEFAULT_PIPE_EFFICIENCY = {50, 60, 70, 80, 90};
    public static final long DEFAULT_PIPE_FUME_PER_TICK = 400;
    public static final int DEFAULT_PIPE_WALK_LIMIT = 1000;
    public static final int SOOT_EVERY_TICKS = 20;

    /**
     * Cloned, so writing into the live ladder never changes the default array. The whole array may
     * also be swapped, which is why readers take it once into a local.
     */
    public static volatile long[] pipeEfficiency = DEFAULT_PIPE_EFFICIENCY.clone();
    public static volatile long pipeFumePerTick = DEFAULT_PIPE_FUME_PER_TICK;
    public static volatile int pipeWalkLimit = DEFAULT_PIPE_WALK_LIMIT;

    /** The lava generator's defaults; lava is counted in millibuckets. */
    public static final long DEFAULT_LAVA_TANK = 10_000;
    public static final long DEFAULT_LAVA_PER_TICK = 10;
    public static final long DEFAULT_LAVA_FE_PER_BUCKET = 10_000;
    public static final long DEFAULT_LAVA_BUFFER = 100_000;
    public static final long DEFAULT_LAVA_PUSH_PER_TICK = 1_000;
    public static final long BUCKET = 1_000;

    /** The percent of fume a joint passes at a grade, held to 0..100; an empty ladder answers zero. */
    public static long efficiency(int grade) {
        // The volatile array is read once, so the null check, the length and the index all see the
        // same array even if it is swapped meanwhile. Worked: with the default ladder a clamped
        // grade of 2 answers 70, and an entry of 120 would answer 100.
        long[] ladder = pipeEfficiency;
        if (ladder == null || ladder.length == 0) {
            return 0;
        }
        return Math.max(0, Math.min(100, ladder[MachineGrades.Rules.clamp(grade, ladder.length)]));
    }

    /** Fume a pipe carries per tick at a grade. */
    public static long pipeRate(int grade) {
        return MachineGrades.speed(pipeFumePerTick, grade);
    }

    /** The lowest clamped grade among them, skipping nulls; -1 when there is none. */
    public static int lowestGrade(Iterable<Integer> grades) {
        // The value -1 doubles as the none-seen mark, which is why the first non-null grade always
        // replaces it. An empty or all-null input answers -1.
        int lowest = -1;
        for (Integer grade : grades) {
            if (grade == null) {
                continue;
            }
            int read = MachineGrades.Rules.clamp(grade, MachineGrades.count());
            if (lowest < 0 || read < lowest) {
                lowest = read;
            }
        }
        return lowest;
    }

    /** Fume that survives a scrubber. Both factors floor at zero and the percent is capped at 100. */
    public static long scrubbed(long fume, long efficiencyPercent) {
        if (fume <= 0 || efficiencyPercent <= 0) {
            return 0;
        }
        // Integer percent, rounded down: 35 fume at 50 percent leaves 17, not 17.5. A huge fume
        // saturates in times before the divide, so it answers Long.MAX_VALUE / 100 rather than a
        // wrapped negative.
        return times(fume, Math.min(100, efficiencyPercent)) / 100;
    }

    /**
     * Fume that must enter a joint to leave {@code forgeEnergy} on the far side, rounded UP so
     * that even the smallest delivery is billed.
     */
    public static long fumeFor(long forgeEnergy, long efficiencyPercent) {
        if (forgeEnergy <= 0 || efficiencyPercent <= 0) {
            return 0;
        }
        long eff = Math.min(100, efficiencyPercent);
        // Ceiling division of energy times 100 by the percent. Worked: 17 energy at 50 percent
        // needs 1700 / 50 = 34 fume. 16 energy at 30 percent needs ceil(1600 / 30) = 54, and
        // scrubbing 54 at 30 percent gives back 16, so the bill always covers the energy given.
        return (times(forgeEnergy, 100) + eff - 1) / eff;
    }

    /** {@link #carry(long, long, long, List, boolean[], boolean[], int)} without raw ends, last figure dropped. */
    public static long[] carry(long held, long rate, long efficiencyPercent,
                               List<End> ends, boolean[] open, int start) {
        // Passes null raw flags, so every end that is not open is treated as a scrubbed end. Only
        // fumeSpent, energyGiven and fumeVented are copied out.
        return Arrays.copyOf(carry(held, rate, efficiencyPercent, ends, open, null, start), 3);
    }

    /**
     * One tick's carry into a network's ends, going round from {@code start}. Each end is offered
     * the fume left over the ends left, rounded up: an open end vents its share whole, a raw end
     * takes unscrubbed fume, and any other end takes scrubbed energy that is billed back in fume.
     *
     * @return {@code {fumeSpent, energyGiven, fumeVented, rawTaken}}
     */
    public static long[] carry(long held, long rate, long efficiencyPercent,
                               List<End> ends, boolean[] open, boolean[] raw, int start) {
        // The tick's budget is the lesser of what the network holds and the pipe rate. Nothing
        // held, no rate or no ends returns all zeros.
        long budget = Math.max(0, Math.min(held, rate));
        long[] out = {0, 0, 0, 0};
        int count = ends == null ? 0 : ends.size();
        if (budget <= 0 || count <= 0) {
            return out;
        }
        long left = budget;
        for (int i = 0; i < count && left > 0; i++) {
            // floorMod keeps the index in range for any start, even a negative one or one past the
            // end: start -1 with 3 ends begins at end 2.
            int at = Math.floorMod(start + i, count);
            int remaining = count - i;
            // The share is recomputed from what is still left over the ends still to visit,
            // rounded up, so fume an end refused is offered again to the later ends. Worked with
            // 100 fume, 50 percent and three scrubbed ends that take all they are offered: shares
            // of 34, 33 and 34 give 17, 16 and 17 energy and bill 34, 32 and 34, spending the
            // whole 100.
            long share = (left + remaining - 1) / remaining;
            // An open end spends its share without asking anything. Flag arrays shorter than the
            // ends list count as false for the missing entries.
            if (open != null && at < open.length && open[at]) {
                left -= share;
                out[0] += share;
                out[2] += share;
            } else if (raw != null && at < raw.length && raw[at]) {
                End whole = ends.get(at);
                // End.take works in int, so offers are capped at Integer.MAX_VALUE. The reply is
                // also held to 0..offered, so an end that reports too much cannot overdraw the
                // budget.
                int offeredWhole = (int) Math.min(Integer.MAX_VALUE, share);
                int took = whole == null ? 0 : Math.max(0, Math.min(offeredWhole, whole.take(offeredWhole)));
                if (took > 0) {
                    left -= took;
                    out[0] += took;
                    out[3] += took;
                }
            } else {
                End end = ends.get(at);
                long offer = scrubbed(share, efficiencyPercent);
                // A share too small to survive scrubbing, such as 1 fume at 50 percent, gives
                // nothing and stays in left for the later ends.
                if (end == null || offer <= 0) {
                    continue;
                }
                int offered = (int) Math.min(Integer.MAX_VALUE, offer);
                int taken = Math.max(0, Math.min(offered, end.take(offered)));
                if (taken <= 0) {
                    continue;
                }
                // The bill is capped at the share, so rounding up in fumeFor can never spend more
                // than this end was offered.
                long fumeUsed = Math.min(share, fumeFor(taken, efficiencyPercent));
                left -= fumeUsed;
                out[0] += fumeUsed;
                out[1] += taken;
            }
        }
        return out;
    }

    /**
     * Where the turn goes NEXT: the end after this turn's first, wrapping.
     * Zero ends turn to zero.
     */
    public static int nextTurn(int start, int count) {
        // Moving the start one end per tick rotates which end is offered first and gets the
        // rounded-up share. Zero ends answer 0, so floorMod is never given a zero count.
        return count <= 0 ? 0 : Math.floorMod(start + 1, count);
    }

    /** Whether a network walk may take another step under its limit. */
    public static boolean walksOn(int walked, int limit) {
        // A negative limit acts as zero, so no step is allowed.
        return walked < Math.max(0, limit);
    }

    /** A pipe joined on exactly one side is an open end. */
    public static boolean openEnd(int joinedSides) {
        return joinedSides == 1;
    }

    /** A remembered walk still holds when it was taken at the last change. */
    public static boolean walkStands(long walkedAt, long changedAt) {
        // A negative walkedAt marks no remembered walk, so it never stands, even when changedAt is
        // negative too.
        return walkedAt >= 0 && walkedAt == changedAt;
    }

    public static volatile long lavaTank = DEFAULT_LAVA_TANK;
    public static volatile long lavaPerTick = DEFAULT_LAVA_PER_TICK;
    public static volatile long lavaFePerBucket = DEFAULT_LAVA_FE_PER_BUCKET;
    public static volatile long lavaBuffer = DEFAULT_LAVA_BUFFER;
    public static volatile long lavaPushPerTick = DEFAULT_LAVA_PUSH_PER_TICK;

    /** The wind generator's defaults. */
    public static final int DEFAULT_WIND_LOW = 60;
    public static final int DEFAULT_WIND_HIGH = 260;
    public static final long DEFAULT_WIND_PER_TICK = 20;
    public static final long DEFAULT_WIND_RAIN_PERCENT = 150;
    public static final long DEFAULT_WIND_STORM_PERCENT = 200;
    public static final long DEFAULT_WIND_BUFFER = 100_000;
    public static final long DEFAULT_WIND_PUSH_PER_TICK = 1_000;

    public static long lavaTankAt(int grade) {
        return MachineGrades.store(lavaTank, grade);
    }

    public static long lavaPerTickAt(int grade) {
        return MachineGrades.speed(lavaPerTick, grade);
    }

    public static long lavaFePerBucketAt(int grade) {
        return MachineGrades.yield(lavaFePerBucket, grade);
    }

    public static long lavaBufferAt(int grade) {
        return MachineGrades.store(lavaBuffer, grade);
    }

    public static long lavaPushAt(int grade) {
        return MachineGrades.speed(lavaPushPerTick, grade);
    }

    /** Energy for an amount of lava in millibuckets. */
    public static long lavaEnergy(long millibuckets, long fePerBucket) {
        if (millibuckets <= 0 || fePerBucket <= 0) {
            return 0;
        }
        // Millibuckets times energy per bucket, over 1000, rounded down. Worked: 10 mB at 10000
        // per bucket gives 100; 1 mB at 500 per bucket gives 0.
        return times(millibuckets, fePerBucket) / 1_000;
    }

    /**
     * Lava burned this tick: capped by the tank and the rate, then lowered until its energy fits
     * the buffer's room, so no lava is burned into energy that has nowhere to go.
     */
    public static long lavaBurned(long lava, long perTick, long fePerBucket, long room) {
        long most = Math.max(0, Math.min(lava, perTick));
        // Steps down one millibucket at a time until the energy fits. Worked: at 10 mB per tick
        // and 10000 per bucket with 55 room, 10 mB gives 100, which is too much, and the loop
        // stops at 5 mB worth 50.
        while (most > 0 && lavaEnergy(most, fePerBucket) > Math.max(0, room)) {
            most--;
        }
        return most;
    }

    /** Whether the tank has room for a whole bucket. */
    public static boolean takesBucket(long lava, long tank) {
        // Worked: a 10000 tank holding 9000 takes a bucket, but holding 9001 it does not. Negative
        // lava counts as empty.
        return tank - Math.max(0, lava) >= BUCKET;
    }

    public static long lavaFilled(long offered, long lava, long tank) {
        // The offer is capped by the free space and never goes negative, so a tank already over
        // its capacity takes nothing.
        return Math.max(0, Math.min(offered, tank - Math.max(0, lava)));
    }

    public static volatile int windLow = DEFAULT_WIND_LOW;
    public static volatile int windHigh = DEFAULT_WIND_HIGH;
    public static volatile long windPerTick = DEFAULT_WIND_PER_TICK;
    public static volatile long windRainPercent = DEFAULT_WIND_RAIN_PERCENT;
    public static volatile long windStormPercent = DEFAULT_WIND_STORM_PERCENT;
    public static volatile long windBuffer = DEFAULT_WIND_BUFFER;
    public static volatile long windPushPerTick = DEFAULT_WIND_PUSH_PER_TICK;

    /** The clear sky, rain, and a thunderstorm. */
    public static final int CLEAR = 0;
    public static final int RAIN = 1;
    public static final int STORM = 2;
    /**
     * Indexed by the weather codes above, so CLEAR, RAIN and STORM must stay 0, 1 and 2 in this
     * order.
     */
    public static final String[] WEATHER_WORDS = {"clear", "rain", "storm"};

    /** The lightning rod: a strike fills its buffer in one go. */
    public static final long DEFAULT_ROD_STRIKE = 1_000_000;
    public static final long DEFAULT_ROD_BUFFER = 1_000_000;
    public static final long DEFAULT_ROD_PUSH_PER_TICK = 1_000;
    public static final int ROD_REACH = 128;

    /** Thunder wins over rain. */
    public static int weather(boolean raining, boolean thundering) {
        // Thunder is checked before rain, so a thunderstorm that also reports rain answers STORM.
        if (thundering) {
            return STORM;
        }
        return raining ? RAIN : CLEAR;
    }

    public static long windPerTickAt(int grade) {
        return MachineGrades.speed(windPerTick, grade);
    }

    public static long windBufferAt(int grade) {
        return MachineGrades.store(windBuffer, grade);
    }

    public static long windPushAt(int grade) {
        return MachineGrades.speed(windPushPerTick, grade);
    }

    /**
     * What a wind generator earns a tick, in tenths: the rate scaled by how far its height climbs
     * from {@code low} toward {@code high}, so one at the ceiling earns the whole rate, then by the
     * weather's percent. Nothing without sky or at or below {@code low}.
     */
    public static long windTenths(long perTick, int height, int low, int high,
                                  boolean sky, int weather,
                                  long rainPercent, long stormPercent) {
        if (!sky || perTick <= 0 || height <= low || high <= low) {
            return 0;
        }
        // Heights above high count as high, so a generator at or above the ceiling earns the whole
        // rate.
        long climb = (long) Math.min(height, high) - low;
        // Worked with the defaults at height 160: the climb is 100 of 200, so 20 per tick times 10
        // times 100, over 200, gives 100 tenths. In rain at 150 percent that becomes 150 tenths,
        // or 15 energy a tick. The long casts keep high minus low from overflowing int.
        long tenths = times(times(perTick, 10), climb) / ((long) high - low);
        // Any weather code other than STORM or RAIN earns 100 percent. A negative percent earns
        // nothing.
        long percent = weather == STORM ? stormPercent
                : weather == RAIN ? rainPercent : 100;
        return times(tenths, Math.max(0, percent)) / 100;
    }

    public static volatile long rodStrike = DEFAULT_ROD_STRIKE;
    public static volatile long rodBuffer = DEFAULT_ROD_BUFFER;
    public static volatile long rodPushPerTick = DEFAULT_ROD_PUSH_PER_TICK;

    // Generator status codes, from STATUS_BASE up; STATUS_WORDS names them in order.
    public static final int STATUS_BASE = 100;
    public static final int COAL_IDLE = 100;
    public static final int COAL_BURNING = 101;
    public static final int COAL_CHOKED = 102;
    public static final int LAVA_IDLE = 103;
    public static final int LAVA_BURNING = 104;
    public static final int LAVA_FULL = 105;
    public static final int WIND_TURNING = 106;
    public static final int WIND_NO_SKY = 107;
    public static final int WIND_TOO_LOW = 108;
    public static final int WIND_FULL = 109;
    public static final int ROD_WAITING = 110;
    public static final int ROD_GIVING = 111;
    public static final int ROD_FULL = 112;
    public static final int REACTOR_IDLE = 113;
    public static final int REACTOR_NO_COOLANT = 114;
    public static final int REACTOR_FULL = 115;
    public static final int REACTOR_WATER = 116;
    public static final int REACTOR_RUINED = 117;
    public static final int PUMP_NO_POWER = 118;
    public static final int PUMP_DRY = 119;
    public static final int PUMP_FULL = 120;
    public static final int PUMP_DRAWING = 121;

    public static final int TALISMAN_NO_MASTER = 122;
    public static final int TALISMAN_NO_PAPER = 123;
    public static final int TALISMAN_NO_INK = 124;
    public static final int TALISMAN_FULL = 125;
    public static final int TALISMAN_NO_SE = 126;
    public static final int TALISMAN_ABOVE = 127;
    public static final int TALISMAN_PRINTING = 128;

    public static final int BAY_EMPTY = 129;
    public static final int BAY_WHOLE = 130;
    public static final int BAY_NO_PILL = 131;
    public static final int BAY_NO_SE = 132;
    // The four mending words, first to last.
    public static final int BAY_MENDING_FIRST = 133;
    public static final int BAY_MENDING_LAST = 136;
    public static final int BAY_FEEDING = 137;

    /** A rod's strike at a grade — the yield ladder's answer. */
    public static long rodStrikeAt(int grade) {
        return MachineGrades.yield(rodStrike, grade);
    }

    public static long rodBufferAt(int grade) {
        return MachineGrades.store(rodBuffer, grade);
    }

    public static long rodPushAt(int grade) {
        return MachineGrades.speed(rodPushPerTick, grade);
    }

    /** The buffer after a strike: what it held plus the strike, held to its capacity. */
    public static long struck(long held, long strike, long capacity) {
        // A negative held or strike counts as zero before the add, and plus saturates instead of
        // wrapping.
        return MachineRules.clamp(plus(Math.max(0, held), Math.max(0, strike)), capacity);
    }

    /**
     * Whether a rod draws the strike: a storm is on, nothing else caused it, it is not marked,
     * the rod is the topmost, and it lies within reach.
     */
    public static boolean draws(boolean storms, boolean anyCause, boolean marked,
                                double distanceSquared, int reach, boolean topmost) {
        // The reach is squared in double so a large reach cannot overflow int. With ROD_REACH at
        // 128, a rod draws within a squared distance of 16384.
        return storms && !anyCause && !marked && topmost
                && distanceSquared <= (double) reach * reach;
    }

    /**
     * A word's position is its code minus STATUS_BASE: these 38 words cover codes 100 through 137.
     * A new status needs its word placed at the matching position.
     */
    public static final String[] STATUS_WORDS = {
            "coal_idle", "coal_burning", "coal_choked", "lava_idle", "lava_burning", "lava_full",
            "wind_turning", "wind_no_sky", "wind_too_low", "wind_full",
            "rod_waiting", "rod_giving", "rod_full",
            "reactor_idle", "reactor_no_coolant", "reactor_full", "reactor_water", "reactor_ruined",
            "pump_no_power", "pump_dry", "pump_full", "pump_drawing",
            "talisman_no_master", "talisman_no_paper", "talisman_no_ink", "talisman_full", "talisman_no_se",
            "talisman_above", "talisman_printing",
            "bay_empty", "bay_whole", "bay_no_pill", "bay_no_se",
            "bay_mending_frozen", "bay_mending_inverse", "bay_mending_dao_heart", "bay_mending_heartbane",
            "bay_feeding"};

    /** The word for a status in this band, or null outside it. */
    public static String statusWord(int status) {
        int at = status - STATUS_BASE;
        // Worked: 104 gives index 4, which is lava_burning; 99 and 138 answer null.
        return at >= 0 && at < STATUS_WORDS.length ? STATUS_WORDS[at] : null;
    }

    /**
     * The lamp a status lights: 10 working, 4 turning, 7 full, 6 no sky, 0 for any other word of
     * this band; codes outside the band pass through unchanged.
     */
    public static int lampStatus(int status) {
        // Worked: REACTOR_WATER (116) lights 10, LAVA_IDLE (103) falls through to 0, and 42, which
        // is outside the band, comes back as 42.
        if (status == COAL_BURNING || status == LAVA_BURNING || status == ROD_GIVING
                || status == REACTOR_WATER || status == REACTOR_RUINED) {
            return 10;
        }
        if (status == TALISMAN_PRINTING || status == TALISMAN_ABOVE
                || (status >= BAY_MENDING_FIRST && status <= BAY_MENDING_LAST) || status == BAY_FEEDING) {
            return 10;
        }
        if (status == WIND_TURNING || status == PUMP_DRAWING) {
            return 4;
        }
        if (status == LAVA_FULL || status == WIND_FULL || status == ROD_FULL
                || status == COAL_CHOKED || status == REACTOR_FULL || status == PUMP_FULL
                || status == TALISMAN_FULL) {
            return 7;
        }
        if (status == WIND_NO_SKY) {
            return 6;
        }
        // The band check comes after every named lamp, so any band code not listed above,
        // including every idle and waiting word, lights 0.
        if (status >= STATUS_BASE && status < STATUS_BASE + STATUS_WORDS.length) {
            return 0;
        }
        return status;
    }

    /** Which of the coal line's words fits: choked · burning · idle, in that order. */
    public static int coalStatus(long fuelLeft, boolean coalWaiting, long room) {
        if (choked(fuelLeft, coalWaiting, room)) {
            return COAL_CHOKED;
        }
        // Choked wins over burning, so a full buffer with fuel still left reads choked.
        return fuelLeft > 0 ? COAL_BURNING : COAL_IDLE;
    }

    /** Which of the lava line's words fits: idle when empty · full · burning. */
    public static int lavaStatus(long lava, long room) {
        // Empty wins over full, so an empty tank with a full buffer reads idle.
        if (lava <= 0) {
            return LAVA_IDLE;
        }
        return room <= 0 ? LAVA_FULL : LAVA_BURNING;
    }

    /** Which of the wind's words fits: no sky · not high enough · buffer full · turning. */
    public static int windStatus(boolean sky, int height, int low, long room) {
        if (!sky) {
            return WIND_NO_SKY;
        }
        if (height <= low) {
            return WIND_TOO_LOW;
        }
        return room <= 0 ? WIND_FULL : WIND_TURNING;
    }

    /** Which of the rod's words fits: giving · buffer full · waiting. */
    public static int rodStatus(long held, long capacity, long given) {
        // Giving anything this tick wins, even with a full buffer. Full also needs held above
        // zero, so a zero capacity with nothing held reads waiting.
        if (given > 0) {
            return ROD_GIVING;
        }
        return held > 0 && held >= capacity ? ROD_FULL : ROD_WAITING;
    }

    // ------------------------------------------------------------------
    // SIDES — which faces take and give what. A null side always
    // answers yes, except for the exhaust.
    // ------------------------------------------------------------------

    /** Fuel goes in from the top. */
    public static boolean takesFuel(Direction side) {
        // A null side answers yes here and in the other side rules that follow, except exhausts.
        return side == null || side == Direction.UP;
    }

    /** Buckets come out from below. */
    public static boolean givesBuckets(Direction side) {
        return side == null || side == Direction.DOWN;
    }

    /** Energy leaves every side but the top. */
    public static boolean givesEnergy(Direction side) {
        return side == null || side != Direction.UP;
    }

    /** Lava enters every side but the top. */
    public static boolean takesLava(Direction side) {
        return side == null || side != Direction.UP;
    }

    /** Any side but the front exhausts. */
    public static boolean exhausts(Direction side, Direction front) {
        // Unlike the other side rules, a null side answers no. A null front makes every real side
        // exhaust.
        return side != null && side != front;
    }

    /**
     * Saturating add: any overflow answers Long.MAX_VALUE, the same cap that times uses.
     */
    private static long plus(long a, long b) {
        try {
            return Math.addExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Saturating multiply: an overflow in either direction answers Long.MAX_VALUE, so callers'
     * floors and caps see a large positive value rather than a wrapped one.
     */
    private static long times(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException tooMuch) {
            return Long.MAX_VALUE;
        }
    }

    /** Something at the end of a pipe that takes part of what it is offered. */
    public interface End {
        /**
         * Answers how much of the offer was taken. Callers hold the reply to 0..offered, so a
         * negative or oversized reply has no effect beyond that range.
         */
        int take(int offered);
    }

}
