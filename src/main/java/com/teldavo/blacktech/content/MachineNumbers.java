/*
 * Holds every tunable machine number as a public static volatile field beside a DEFAULT_ constant,
 * so other code can overwrite the live values at runtime and reset() writes every default back.
 * Graded getters pass a base field and a grade to MachineGrades: speed for rates, store for
 * capacities, paced for tick counts and yield for fuel worth. Batteries, relays and grand
 * batteries instead pick one field per grade through a switch. Energy cube numbers are battery
 * numbers scaled by energyCubeTimes through an overflow-capped multiply. Every getter reads the
 * live field on each call, so a new value shows up on the next call with nothing to rebuild.
 */
package com.teldavo.blacktech.content;

import java.util.List;

/**
 * Every number of the machines that can be changed to tune a pack, with its default and a reset.
 */
public final class MachineNumbers {
    /**
     * Private and empty so no instance is made from outside; all state lives in static fields
     * shared by every caller.
     */
    private MachineNumbers() {
    }

    /**
     * Unwinder bases: the graded getters pass store and buffer through MachineGrades.store and the
     * two per-tick rates through MachineGrades.speed.
     */
    public static final long DEFAULT_UNWINDER_STORE = 100_000L;
    public static final long DEFAULT_UNWINDER_PER_TICK = 10L;
    public static final long DEFAULT_UNWINDER_BUFFER = 100_000L;
    public static final long DEFAULT_UNWINDER_PUSH_PER_TICK = 2_000L;

    /**
     * Condenser bases; at the defaults the buffer holds 100 ticks of receiving, 10,000,000 /
     * 100,000 = 100.
     */
    public static final long DEFAULT_CONDENSER_BUFFER = 10_000_000L;
    public static final long DEFAULT_CONDENSER_RECEIVE_PER_TICK = 100_000L;
    public static final long DEFAULT_CONDENSER_STORE = 10_000L;

    /**
     * Gatherer bases; the rain and sky-realm shares are doubles with no graded getter in this
     * class, so readers take them from the live fields as they stand.
     */
    public static final long DEFAULT_GATHERER_PER_TICK = 2L;
    public static final double DEFAULT_GATHERER_RAIN_SHARE = 0.3;
    public static final double DEFAULT_GATHERER_SKY_REALM_SHARE = 1.5;
    public static final long DEFAULT_GATHERER_BUFFER = 100_000L;
    public static final long DEFAULT_GATHERER_PUSH_PER_TICK = 2_000L;

    /**
     * The stone default is the first entry of CONDENSER_STONES; this class does not check a value
     * written to condenserStone against that list.
     */
    public static final String DEFAULT_CONDENSER_STONE = "low";
    public static final int DEFAULT_CONDENSER_TRAY = 64;
    public static final List<String> CONDENSER_STONES = List.of("low", "mid", "high", "supreme", "none");

    /**
     * Grinder bases; at the defaults one piece costs 20 FE per tick over 200 ticks, 4,000 FE, as
     * grinderPerPiece computes.
     */
    public static final long DEFAULT_GRINDER_BUFFER = 40_000L;
    public static final long DEFAULT_GRINDER_RECEIVE_PER_TICK = 400L;
    public static final long DEFAULT_GRINDER_PER_TICK = 20L;
    public static final int DEFAULT_GRINDER_TICKS = 200;
    /**
     * The default fortune is the last entry of GRINDER_FORTUNES; as with the stone, this class
     * does not check a written value against the list.
     */
    public static final String DEFAULT_GRINDER_SPIRIT_STONE_FORTUNE = "fortune_iii";
    public static final List<String> GRINDER_FORTUNES = List.of("none", "fortune_i", "fortune_ii", "fortune_iii");

    /**
     * Generator bases; generatorLowStone is stored here, but generatorBurns takes its worth from
     * the caller rather than from this field.
     */
    public static final long DEFAULT_GENERATOR_LOW_STONE = 800L;
    public static final long DEFAULT_GENERATOR_PER_TICK = 80L;
    public static final long DEFAULT_GENERATOR_BUFFER = 100_000L;
    public static final long DEFAULT_GENERATOR_PUSH_PER_TICK = 2_000L;

    /**
     * Four fuel grades with no immortal entry, unlike BATTERY_GRADES, which has five.
     */
    public static final List<String> FUEL_GRADES = List.of("low", "mid", "high", "supreme");

    /**
     * Each battery grade holds 4 times the one below (1,600,000 × 4 = 6,400,000) and moves a
     * thousandth of its capacity per tick (1,600,000 / 1,000 = 1,600).
     */
    public static final long DEFAULT_BATTERY_LOW_CAPACITY = 1_600_000L;
    public static final long DEFAULT_BATTERY_LOW_PER_TICK = 1_600L;
    public static final long DEFAULT_BATTERY_MID_CAPACITY = 6_400_000L;
    public static final long DEFAULT_BATTERY_MID_PER_TICK = 6_400L;
    public static final long DEFAULT_BATTERY_HIGH_CAPACITY = 25_600_000L;
    public static final long DEFAULT_BATTERY_HIGH_PER_TICK = 25_600L;
    public static final long DEFAULT_BATTERY_SUPREME_CAPACITY = 102_400_000L;
    public static final long DEFAULT_BATTERY_SUPREME_PER_TICK = 102_400L;
    public static final long DEFAULT_BATTERY_IMMORTAL_CAPACITY = 409_600_000L;
    public static final long DEFAULT_BATTERY_IMMORTAL_PER_TICK = 409_600L;
    /**
     * Multiplier for energy cubes over batteries; the cube getters treat anything below 1 as 1, so
     * a cube's numbers never fall below its battery's for non-negative battery values.
     */
    public static final long DEFAULT_ENERGY_CUBE_TIMES = 10L;

    /**
     * Relay rates climb 16 times from low to mid (3,200 × 16 = 51,200), then 8 times per grade up
     * to 26,214,400 at immortal.
     */
    public static final long DEFAULT_RELAY_LOW_PER_TICK = 3_200L;
    public static final long DEFAULT_RELAY_MID_PER_TICK = 51_200L;
    public static final long DEFAULT_RELAY_HIGH_PER_TICK = 409_600L;
    public static final long DEFAULT_RELAY_SUPREME_PER_TICK = 3_276_800L;
    public static final long DEFAULT_RELAY_IMMORTAL_PER_TICK = 26_214_400L;

    /**
     * Grade names in index order; the switch getters map 1 to mid through 4 to immortal and every
     * other int, including 0 and negatives, to low.
     */
    public static final List<String> BATTERY_GRADES = List.of("low", "mid", "high", "supreme", "immortal");

    public static final long DEFAULT_FURNACE_BUFFER = 40_000L;
    public static final long DEFAULT_FURNACE_RECEIVE_PER_TICK = 400L;
    public static final long DEFAULT_FURNACE_PER_ITEM = 4_000L;
    public static final int DEFAULT_FURNACE_SPEED = 2;
    /**
     * Push interval in ticks; it has no graded getter here, and reset restores it like every other
     * field.
     */
    public static final int DEFAULT_PUSH_EVERY_TICKS = 8;
    /**
     * CUBE_GRADES is the very same list object as BATTERY_GRADES, while RELAY_GRADES is a separate
     * list holding the same five names.
     */
    public static final List<String> CUBE_GRADES = BATTERY_GRADES;
    public static final List<String> RELAY_GRADES = List.of("low", "mid", "high", "supreme", "immortal");

    /**
     * Grand battery rates start at 4 times the plain low battery rate (6,400 against 1,600) and
     * rise 4 times per grade.
     */
    public static final long DEFAULT_GRAND_BATTERY_LOW_PER_TICK = 6_400L;
    public static final long DEFAULT_GRAND_BATTERY_MID_PER_TICK = 25_600L;
    public static final long DEFAULT_GRAND_BATTERY_HIGH_PER_TICK = 102_400L;
    public static final long DEFAULT_GRAND_BATTERY_SUPREME_PER_TICK = 409_600L;
    public static final long DEFAULT_GRAND_BATTERY_IMMORTAL_PER_TICK = 1_638_400L;

    /**
     * Reservoir, turbine and boiler bases; turbineFePerMb and boilerFePerMb are the two inputs
     * that boilerCost hands to TurbineRules.
     */
    public static final long DEFAULT_RESERVOIR_CELL_ENERGY = 100_000_000L;
    public static final long DEFAULT_RESERVOIR_CONDUIT_PER_TICK = 100_000L;
    public static final int DEFAULT_RESERVOIR_REACH = 100;
    public static final long DEFAULT_TURBINE_FE_PER_MB = 10L;
    public static final long DEFAULT_TURBINE_VENT_FLOW = 1_000L;
    public static final long DEFAULT_BOILER_FE_PER_MB = 20L;
    public static final long DEFAULT_TURBINE_STEAM_PER_BLOCK = 10_000L;
    public static final long DEFAULT_TURBINE_COIL_ENERGY = 1_000_000L;
    public static final long DEFAULT_TURBINE_BLADE_FLOW = 100L;
    public static final int DEFAULT_TURBINE_REACH = 100;

    /**
     * The fusion and sun defaults share a radius of 250 but are separate fields, so tuning one
     * leaves the other alone.
     */
    public static final int DEFAULT_FUSION_MOST_RADIUS = 250;
    public static final boolean DEFAULT_FUSION_MELTDOWNS = false;
    public static final int DEFAULT_BALL_READ_BLOCKS = 4_000;
    public static final int DEFAULT_IGNITION_HEAT = 150;

    public static final int DEFAULT_SUN_MOST_RADIUS = 250;
    public static final boolean DEFAULT_SUN_BLASTS = true;
    public static final boolean DEFAULT_SUN_OVERLOADS = false;

    /**
     * The default is the MachineRules.DARK_WORLDS reference itself, not a copy, and reset puts
     * that same reference back.
     */
    public static final List<String> DEFAULT_DARK_WORLDS = MachineRules.DARK_WORLDS;
    public static volatile List<String> darkWorlds = DEFAULT_DARK_WORLDS;

    /**
     * Live values, each starting at its default; volatile makes a single write visible to the next
     * read on any thread, but a run of writes, such as reset, is not seen as one step.
     */
    public static volatile long unwinderStore = DEFAULT_UNWINDER_STORE;
    public static volatile long unwinderPerTick = DEFAULT_UNWINDER_PER_TICK;
    public static volatile long unwinderBuffer = DEFAULT_UNWINDER_BUFFER;
    public static volatile long unwinderPushPerTick = DEFAULT_UNWINDER_PUSH_PER_TICK;
    public static volatile long condenserBuffer = DEFAULT_CONDENSER_BUFFER;
    public static volatile long condenserReceivePerTick = DEFAULT_CONDENSER_RECEIVE_PER_TICK;
    public static volatile long condenserStore = DEFAULT_CONDENSER_STORE;
    public static volatile String condenserStone = DEFAULT_CONDENSER_STONE;
    public static volatile int condenserTray = DEFAULT_CONDENSER_TRAY;
    public static volatile long gathererPerTick = DEFAULT_GATHERER_PER_TICK;
    public static volatile double gathererRainShare = DEFAULT_GATHERER_RAIN_SHARE;
    public static volatile double gathererSkyRealmShare = DEFAULT_GATHERER_SKY_REALM_SHARE;
    public static volatile long gathererBuffer = DEFAULT_GATHERER_BUFFER;
    public static volatile long gathererPushPerTick = DEFAULT_GATHERER_PUSH_PER_TICK;
    public static volatile long grinderBuffer = DEFAULT_GRINDER_BUFFER;
    public static volatile long grinderReceivePerTick = DEFAULT_GRINDER_RECEIVE_PER_TICK;
    public static volatile long grinderPerTick = DEFAULT_GRINDER_PER_TICK;
    public static volatile int grinderTicks = DEFAULT_GRINDER_TICKS;
    public static volatile String grinderSpiritStoneFortune = DEFAULT_GRINDER_SPIRIT_STONE_FORTUNE;
    public static volatile long generatorLowStone = DEFAULT_GENERATOR_LOW_STONE;
    public static volatile long generatorPerTick = DEFAULT_GENERATOR_PER_TICK;
    public static volatile long generatorBuffer = DEFAULT_GENERATOR_BUFFER;
    public static volatile long generatorPushPerTick = DEFAULT_GENERATOR_PUSH_PER_TICK;
    public static volatile long batteryLowCapacity = DEFAULT_BATTERY_LOW_CAPACITY;
    public static volatile long batteryLowPerTick = DEFAULT_BATTERY_LOW_PER_TICK;
    public static volatile long batteryMidCapacity = DEFAULT_BATTERY_MID_CAPACITY;
    public static volatile long batteryMidPerTick = DEFAULT_BATTERY_MID_PER_TICK;
    public static volatile long batteryHighCapacity = DEFAULT_BATTERY_HIGH_CAPACITY;
    public static volatile long batteryHighPerTick = DEFAULT_BATTERY_HIGH_PER_TICK;
    public static volatile long batterySupremeCapacity = DEFAULT_BATTERY_SUPREME_CAPACITY;
    public static volatile long batterySupremePerTick = DEFAULT_BATTERY_SUPREME_PER_TICK;
    public static volatile long batteryImmortalCapacity = DEFAULT_BATTERY_IMMORTAL_CAPACITY;
    public static volatile long batteryImmortalPerTick = DEFAULT_BATTERY_IMMORTAL_PER_TICK;
    public static volatile long energyCubeTimes = DEFAULT_ENERGY_CUBE_TIMES;
    public static volatile long relayLowPerTick = DEFAULT_RELAY_LOW_PER_TICK;
    public static volatile long relayMidPerTick = DEFAULT_RELAY_MID_PER_TICK;
    public static volatile long relayHighPerTick = DEFAULT_RELAY_HIGH_PER_TICK;
    public static volatile long relaySupremePerTick = DEFAULT_RELAY_SUPREME_PER_TICK;
    public static volatile long relayImmortalPerTick = DEFAULT_RELAY_IMMORTAL_PER_TICK;
    public static volatile long furnaceBuffer = DEFAULT_FURNACE_BUFFER;
    public static volatile long furnaceReceivePerTick = DEFAULT_FURNACE_RECEIVE_PER_TICK;
    public static volatile long furnacePerItem = DEFAULT_FURNACE_PER_ITEM;
    public static volatile int furnaceSpeed = DEFAULT_FURNACE_SPEED;
    public static volatile int pushEveryTicks = DEFAULT_PUSH_EVERY_TICKS;
    public static volatile long grandBatteryLowPerTick = DEFAULT_GRAND_BATTERY_LOW_PER_TICK;
    public static volatile long grandBatteryMidPerTick = DEFAULT_GRAND_BATTERY_MID_PER_TICK;
    public static volatile long grandBatteryHighPerTick = DEFAULT_GRAND_BATTERY_HIGH_PER_TICK;
    public static volatile long grandBatterySupremePerTick = DEFAULT_GRAND_BATTERY_SUPREME_PER_TICK;
    public static volatile long grandBatteryImmortalPerTick = DEFAULT_GRAND_BATTERY_IMMORTAL_PER_TICK;

    public static volatile long reservoirCellEnergy = DEFAULT_RESERVOIR_CELL_ENERGY;
    public static volatile long reservoirConduitPerTick = DEFAULT_RESERVOIR_CONDUIT_PER_TICK;
    public static volatile int reservoirReach = DEFAULT_RESERVOIR_REACH;
    public static volatile long turbineFePerMb = DEFAULT_TURBINE_FE_PER_MB;
    public static volatile long turbineVentFlow = DEFAULT_TURBINE_VENT_FLOW;
    public static volatile long boilerFePerMb = DEFAULT_BOILER_FE_PER_MB;
    public static volatile long turbineSteamPerBlock = DEFAULT_TURBINE_STEAM_PER_BLOCK;
    public static volatile long turbineCoilEnergy = DEFAULT_TURBINE_COIL_ENERGY;
    public static volatile long turbineBladeFlow = DEFAULT_TURBINE_BLADE_FLOW;
    public static volatile int turbineReach = DEFAULT_TURBINE_REACH;

    /**
     * Cloned so writes into this array leave the TurbineRules table untouched; volatile covers
     * only the array reference, not its elements.
     */
    public static volatile int[] turbineDilutedPercent = TurbineRules.DILUTED_PERCENT.clone();
    /**
     * These three have literal defaults with no DEFAULT_ constant, and reset repeats the same
     * literals, so a new default must be changed in both places.
     */
    public static volatile int turbineHalfPercent = 50;
    public static volatile int turbineTricklePercent = 10;
    public static volatile int turbineSizeBonusPercent = 10;

    public static volatile int fusionMostRadius = DEFAULT_FUSION_MOST_RADIUS;
    public static volatile int ballReadBlocks = DEFAULT_BALL_READ_BLOCKS;
    public static volatile int ignitionHeat = DEFAULT_IGNITION_HEAT;
    public static volatile boolean fusionMeltdowns = DEFAULT_FUSION_MELTDOWNS;

    public static volatile int sunMostRadius = DEFAULT_SUN_MOST_RADIUS;
    public static volatile boolean sunBlasts = DEFAULT_SUN_BLASTS;
    public static volatile boolean sunOverloads = DEFAULT_SUN_OVERLOADS;

    /**
     * The graded getters share names with their fields: the field is the base and the method
     * returns the grade-scaled value, so callers wanting a machine's actual number must call the
     * method.
     */
    public static long unwinderPerTick(int grade) {
        return MachineGrades.speed(unwinderPerTick, grade);
    }

    public static long unwinderStore(int grade) {
        return MachineGrades.store(unwinderStore, grade);
    }

    public static long unwinderBuffer(int grade) {
        return MachineGrades.store(unwinderBuffer, grade);
    }

    public static long unwinderPushPerTick(int grade) {
        return MachineGrades.speed(unwinderPushPerTick, grade);
    }

    public static long condenserReceivePerTick(int grade) {
        return MachineGrades.speed(condenserReceivePerTick, grade);
    }

    public static long condenserBuffer(int grade) {
        return MachineGrades.store(condenserBuffer, grade);
    }

    public static long condenserStore(int grade) {
        return MachineGrades.store(condenserStore, grade);
    }

    public static long gathererPerTick(int grade) {
        return MachineGrades.speed(gathererPerTick, grade);
    }

    public static long gathererBuffer(int grade) {
        return MachineGrades.store(gathererBuffer, grade);
    }

    public static long gathererPushPerTick(int grade) {
        return MachineGrades.speed(gathererPushPerTick, grade);
    }

    public static long grinderBuffer(int grade) {
        return MachineGrades.store(grinderBuffer, grade);
    }

    public static long grinderReceivePerTick(int grade) {
        return MachineGrades.speed(grinderReceivePerTick, grade);
    }

    /**
     * Graded with MachineGrades.paced, unlike the other grinder getters, which use speed or store.
     */
    public static int grinderTicks(int grade) {
        return MachineGrades.paced(grinderTicks, grade);
    }

    /** The FE a grinder spends on one piece. */
    public static long grinderPerPiece() {
        // Uses the base grinderTicks rather than grinderTicks(grade), so the cost per piece is the
        // same at every grade. A negative rate counts as 0 and ticks below 1 count as 1: at the
        // defaults this gives 20 × 200 = 4,000 FE, and with grinderTicks at 0 it gives 20 × 1 =
        // 20.
        return Math.max(0L, grinderPerTick) * Math.max(1, grinderTicks);
    }

    public static long furnaceBuffer(int grade) {
        return MachineGrades.store(furnaceBuffer, grade);
    }

    public static long furnaceReceivePerTick(int grade) {
        return MachineGrades.speed(furnaceReceivePerTick, grade);
    }

    /**
     * The cooking time is first adjusted by furnaceSpeed through MachineRules.smeltTicks and only
     * then graded with MachineGrades.paced.
     */
    public static int furnaceSmeltTicks(int cookingTime, int grade) {
        return MachineGrades.paced(MachineRules.smeltTicks(cookingTime, furnaceSpeed), grade);
    }

    /**
     * The boiler getters grade fixed bases rather than tunable fields, so reset has nothing to
     * restore for them and only a code change alters them.
     */
    public static long boilerBuffer(int grade) {
        return MachineGrades.store(100_000L, grade);
    }

    public static long boilerWater(int grade) {
        return MachineGrades.store(10_000L, grade);
    }

    public static long boilerSteam(int grade) {
        return MachineGrades.store(10_000L, grade);
    }

    public static long boilerPerTick(int grade) {
        return MachineGrades.speed(100L, grade);
    }

    public static long boilerReceive(int grade) {
        return MachineGrades.speed(10_000L, grade);
    }

    public static long boilerPush(int grade) {
        return MachineGrades.speed(1_000L, grade);
    }

    /**
     * The vein and bay getters also grade fixed bases that no field here can change.
     */
    public static long veinStore(int grade) {
        return MachineGrades.store(100_000L, grade);
    }

    public static long bayBuffer(int grade) {
        return MachineGrades.store(1_000L, grade);
    }

    public static long bayChargePerSecond(int grade) {
        return MachineGrades.speed(100L, grade);
    }

    public static long generatorPerTick(int grade) {
        return MachineGrades.speed(generatorPerTick, grade);
    }

    public static long generatorBuffer(int grade) {
        return MachineGrades.store(generatorBuffer, grade);
    }

    public static long generatorPushPerTick(int grade) {
        return MachineGrades.speed(generatorPushPerTick, grade);
    }

    /**
     * Grades the worth the caller passes through MachineGrades.yield; generatorLowStone is not
     * read here.
     */
    public static long generatorBurns(long lowGradeWorth, int grade) {
        return MachineGrades.yield(lowGradeWorth, grade);
    }

    /**
     * Hands the boiler and turbine FE-per-mB values, 20 and 10 at the defaults, to
     * TurbineRules.boilerCost, so changing either field changes the result on the next call.
     */
    public static long boilerCost() {
        return TurbineRules.boilerCost(boilerFePerMb, turbineFePerMb);
    }

    /**
     * Grades 1 to 4 pick mid through immortal; 0 and any out-of-range grade fall through to the
     * low value instead of failing, so grade 7 returns relayLowPerTick.
     */
    public static long relayPerTick(int grade) {
        return switch (grade) {
            case 1 -> relayMidPerTick;
            case 2 -> relayHighPerTick;
            case 3 -> relaySupremePerTick;
            case 4 -> relayImmortalPerTick;
            default -> relayLowPerTick;
        };
    }

    /**
     * Same grade mapping as relayPerTick; the live field is returned as it stands, even if it has
     * been tuned to a negative value.
     */
    public static long batteryCapacity(int grade) {
        return switch (grade) {
            case 1 -> batteryMidCapacity;
            case 2 -> batteryHighCapacity;
            case 3 -> batterySupremeCapacity;
            case 4 -> batteryImmortalCapacity;
            default -> batteryLowCapacity;
        };
    }

    public static long batteryPerTick(int grade) {
        return switch (grade) {
            case 1 -> batteryMidPerTick;
            case 2 -> batteryHighPerTick;
            case 3 -> batterySupremePerTick;
            case 4 -> batteryImmortalPerTick;
            default -> batteryLowPerTick;
        };
    }

    /**
     * Grand battery rates follow the same mapping; this class has no capacity switch for them.
     */
    public static long grandBatteryPerTick(int grade) {
        return switch (grade) {
            case 1 -> grandBatteryMidPerTick;
            case 2 -> grandBatteryHighPerTick;
            case 3 -> grandBatterySupremePerTick;
            case 4 -> grandBatteryImmortalPerTick;
            default -> grandBatteryLowPerTick;
        };
    }

    public static long energyCubeCapacity(int grade) {
        // Scales the battery capacity by energyCubeTimes, at least 1; at the defaults a low cube
        // holds 1,600,000 × 10 = 16,000,000, and an overflowing product saturates at
        // Long.MAX_VALUE through times.
        return times(batteryCapacity(grade), Math.max(1, energyCubeTimes));
    }

    public static long energyCubePerTick(int grade) {
        // Capped at Integer.MAX_VALUE after scaling: with energyCubeTimes at 10,000, the immortal
        // rate 409,600 × 10,000 = 4,096,000,000 comes back as 2,147,483,647, while at the defaults
        // it is 4,096,000.
        return Math.min((long) Integer.MAX_VALUE, times(batteryPerTick(grade), Math.max(1, energyCubeTimes)));
    }

    /**
     * Clamps a negative value to 0 before multiplying, so the product is never negative for the
     * multipliers of 1 or more that the callers pass.
     */
    private static long times(long value, long multiplier) {
        try {
            return Math.multiplyExact(Math.max(0L, value), multiplier);
        } catch (ArithmeticException tooMuch) {
            // Math.multiplyExact throws on long overflow, and this turns the overflow into a
            // saturated result instead of a wrapped negative number.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Writes every live field back to its default one at a time; a reader on another thread during
     * the call may see some fields reset and others not yet.
     */
    public static void reset() {
        unwinderStore = DEFAULT_UNWINDER_STORE;
        unwinderPerTick = DEFAULT_UNWINDER_PER_TICK;
        unwinderBuffer = DEFAULT_UNWINDER_BUFFER;
        unwinderPushPerTick = DEFAULT_UNWINDER_PUSH_PER_TICK;
        condenserBuffer = DEFAULT_CONDENSER_BUFFER;
        condenserReceivePerTick = DEFAULT_CONDENSER_RECEIVE_PER_TICK;
        condenserStore = DEFAULT_CONDENSER_STORE;
        condenserStone = DEFAULT_CONDENSER_STONE;
        condenserTray = DEFAULT_CONDENSER_TRAY;
        gathererPerTick = DEFAULT_GATHERER_PER_TICK;
        gathererRainShare = DEFAULT_GATHERER_RAIN_SHARE;
        gathererSkyRealmShare = DEFAULT_GATHERER_SKY_REALM_SHARE;
        gathererBuffer = DEFAULT_GATHERER_BUFFER;
        gathererPushPerTick = DEFAULT_GATHERER_PUSH_PER_TICK;
        grinderBuffer = DEFAULT_GRINDER_BUFFER;
        grinderReceivePerTick = DEFAULT_GRINDER_RECEIVE_PER_TICK;
        grinderPerTick = DEFAULT_GRINDER_PER_TICK;
        grinderTicks = DEFAULT_GRINDER_TICKS;
        grinderSpiritStoneFortune = DEFAULT_GRINDER_SPIRIT_STONE_FORTUNE;
        generatorLowStone = DEFAULT_GENERATOR_LOW_STONE;
        generatorPerTick = DEFAULT_GENERATOR_PER_TICK;
        generatorBuffer = DEFAULT_GENERATOR_BUFFER;
        generatorPushPerTick = DEFAULT_GENERATOR_PUSH_PER_TICK;
        batteryLowCapacity = DEFAULT_BATTERY_LOW_CAPACITY;
        batteryLowPerTick = DEFAULT_BATTERY_LOW_PER_TICK;
        batteryMidCapacity = DEFAULT_BATTERY_MID_CAPACITY;
        batteryMidPerTick = DEFAULT_BATTERY_MID_PER_TICK;
        batteryHighCapacity = DEFAULT_BATTERY_HIGH_CAPACITY;
        batteryHighPerTick = DEFAULT_BATTERY_HIGH_PER_TICK;
        batterySupremeCapacity = DEFAULT_BATTERY_SUPREME_CAPACITY;
        batterySupremePerTick = DEFAULT_BATTERY_SUPREME_PER_TICK;
        batteryImmortalCapacity = DEFAULT_BATTERY_IMMORTAL_CAPACITY;
        batteryImmortalPerTick = DEFAULT_BATTERY_IMMORTAL_PER_TICK;
        energyCubeTimes = DEFAULT_ENERGY_CUBE_TIMES;
        relayLowPerTick = DEFAULT_RELAY_LOW_PER_TICK;
        relayMidPerTick = DEFAULT_RELAY_MID_PER_TICK;
        relayHighPerTick = DEFAULT_RELAY_HIGH_PER_TICK;
        relaySupremePerTick = DEFAULT_RELAY_SUPREME_PER_TICK;
        relayImmortalPerTick = DEFAULT_RELAY_IMMORTAL_PER_TICK;
        furnaceBuffer = DEFAULT_FURNACE_BUFFER;
        furnaceReceivePerTick = DEFAULT_FURNACE_RECEIVE_PER_TICK;
        furnacePerItem = DEFAULT_FURNACE_PER_ITEM;
        furnaceSpeed = DEFAULT_FURNACE_SPEED;
        pushEveryTicks = DEFAULT_PUSH_EVERY_TICKS;
        grandBatteryLowPerTick = DEFAULT_GRAND_BATTERY_LOW_PER_TICK;
        grandBatteryMidPerTick = DEFAULT_GRAND_BATTERY_MID_PER_TICK;
        grandBatteryHighPerTick = DEFAULT_GRAND_BATTERY_HIGH_PER_TICK;
        grandBatterySupremePerTick = DEFAULT_GRAND_BATTERY_SUPREME_PER_TICK;
        grandBatteryImmortalPerTick = DEFAULT_GRAND_BATTERY_IMMORTAL_PER_TICK;
        reservoirCellEnergy = DEFAULT_RESERVOIR_CELL_ENERGY;
        reservoirConduitPerTick = DEFAULT_RESERVOIR_CONDUIT_PER_TICK;
        reservoirReach = DEFAULT_RESERVOIR_REACH;
        turbineFePerMb = DEFAULT_TURBINE_FE_PER_MB;
        turbineVentFlow = DEFAULT_TURBINE_VENT_FLOW;
        boilerFePerMb = DEFAULT_BOILER_FE_PER_MB;
        turbineSteamPerBlock = DEFAULT_TURBINE_STEAM_PER_BLOCK;
        turbineCoilEnergy = DEFAULT_TURBINE_COIL_ENERGY;
        turbineBladeFlow = DEFAULT_TURBINE_BLADE_FLOW;
        turbineReach = DEFAULT_TURBINE_REACH;
        // A fresh clone on each reset, so edits made later to the previous array do not reach the
        // new one.
        turbineDilutedPercent = TurbineRules.DILUTED_PERCENT.clone();
        turbineHalfPercent = 50;
        turbineTricklePercent = 10;
        turbineSizeBonusPercent = 10;
        fusionMostRadius = DEFAULT_FUSION_MOST_RADIUS;
        ballReadBlocks = DEFAULT_BALL_READ_BLOCKS;
        ignitionHeat = DEFAULT_IGNITION_HEAT;
        fusionMeltdowns = DEFAULT_FUSION_MELTDOWNS;
        sunMostRadius = DEFAULT_SUN_MOST_RADIUS;
        sunBlasts = DEFAULT_SUN_BLASTS;
        sunOverloads = DEFAULT_SUN_OVERLOADS;
        darkWorlds = DEFAULT_DARK_WORLDS;
    }
}
