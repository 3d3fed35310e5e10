/*
 * Pure numbers and checks behind the pump. Base sizes are scaled by grade through MachineGrades,
 * and draws and status share the same free-space test. That test requires room for a whole bucket,
 * FE_PER_BUCKET of 1000, in the tank, after a negative held amount is treated as zero.
 */
package com.teldavo.blacktech.content;

/**
 * The pump rules.
 */
public final class PumpRules {

    /**
     * The Buffer.
     */
    public static final long BUFFER = 10000L;

    /**
     * The Take.
     */
    public static final long TAKE = 1000L;

    /**
     * The Fe per bucket.
     */
    public static final long FE_PER_BUCKET = TAKE;

    /**
     * The Tank.
     */
    public static final long TANK = 10000L;

    /**
     * The Pace.
     */
    public static final int PACE = 20;

    /**
     * The Push.
     */
    public static final long PUSH = 1000L;

    /**
     * The Reach.
     */
    public static final int REACH = 10;

    /**
     * The Walk.
     */
    public static final int WALK = 1000;

    /**
     * The Bucket.
     */
    public static final long BUCKET = 1000L;

    /**
     * The Water kelvin.
     */
    public static final int WATER_KELVIN = 300;

    /**
     * The Ruined kelvin.
     */
    public static final int RUINED_KELVIN = 10;

    /**
     * The Liquid hydrogen kelvin.
     */
    public static final int LIQUID_HYDROGEN_KELVIN = 20;

    private PumpRules() {
    }

    /**
     * Buffer at long.
     *
     * @param grade the grade
     * @return the long
     */
    public static long bufferAt(int grade) {
        return MachineGrades.store(BUFFER, grade);
    }

    /**
     * Take at long.
     *
     * @param grade the grade
     * @return the long
     */
    public static long takeAt(int grade) {
        return MachineGrades.speed(TAKE, grade);
    }

    /**
     * Tank at long.
     *
     * @param grade the grade
     * @return the long
     */
    public static long tankAt(int grade) {
        return MachineGrades.store(TANK, grade);
    }

    /**
     * Push at long.
     *
     * @param grade the grade
     * @return the long
     */
    public static long pushAt(int grade) {
        return MachineGrades.speed(PUSH, grade);
    }

    /**
     * Pace at int.
     *
     * @param grade the grade
     * @return the int
     */
    public static int paceAt(int grade) {
        return MachineGrades.paced(PACE, grade);
    }

    /**
     * Draws boolean.
     *
     * @param tick      the tick
     * @param pace      the pace
     * @param held      the held
     * @param tank      the tank
     * @param forgeEnergy the forge energy
     * @return the boolean
     */
    public static boolean draws(long tick, int pace, long held, long tank, long forgeEnergy) {
        // The pace check runs first so tick % pace is never computed with pace 0, which would
        // throw for long division; a negative pace also returns false. With pace 20, only ticks 0,
        // 20, 40 and so on pass, and so does -20.
        if (pace <= 0 || tick % pace != 0L) {
            return false;
        }
        // For tank 10000 and held 9500 the free space is 500, short of 1000, so no draw happens
        // whatever the energy.
        return tank - Math.max(0L, held) >= FE_PER_BUCKET && forgeEnergy >= TAKE;
    }

    /**
     * Within boolean.
     *
     * @param dx the dx
     * @param dy the dy
     * @param dz the dz
     * @return the boolean
     */
    public static boolean within(int dx, int dy, int dz) {
        // Reach is a square of 10 either way horizontally, but dy must be negative, so only the 10
        // layers below count: dy -10 passes, while dy 0 and dy -11 do not.
        return Math.abs(dx) <= REACH && Math.abs(dz) <= REACH && dy < 0 && dy >= -REACH;
    }

    /**
     * Kelvin int.
     *
     * @param coolant the coolant
     * @return the int
     */
    public static int kelvin(int coolant) {
        // Codes map as follows: 2 gives RUINED_KELVIN 10, 1 gives WATER_KELVIN 300, and any other value gives 0.
        if (coolant == 2) {
            return RUINED_KELVIN;
        }
        return coolant == 1 ? WATER_KELVIN : 0;
    }

    /**
     * Takes boolean.
     *
     * @param empty   the empty
     * @param same    the same
     * @param coolant the coolant
     * @return the boolean
     */
    public static boolean takes(boolean empty, boolean same, int coolant) {
        // Code 0 is never taken; any other code needs the tank to be empty or to hold the same
        // contents.
        return coolant != 0 && (empty || same);
    }

    /**
     * Status int.
     *
     * @param forgeEnergy the forge energy
     * @param found     the found
     * @param held      the held
     * @param tank      the tank
     * @return the int
     */
    public static int status(long forgeEnergy, boolean found, long held, long tank) {
        // The tests run in order, so low energy wins over a full tank: energy 500 with no free
        // space still yields 118. The next test matches the free-space rule in draws.
        if (forgeEnergy < TAKE) {
            return 118;
        }
        if (tank - Math.max(0L, held) < FE_PER_BUCKET) {
            return 120;
        }
        return found ? 121 : 119;
    }
}
