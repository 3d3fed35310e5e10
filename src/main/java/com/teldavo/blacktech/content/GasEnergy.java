/*
 * FE storage face for a gas machine, fixed at construction to only accept or only give. Capacity,
 * per-tick rate and the running flag are read live from suppliers on every call. Stored energy and
 * the remaining budget are kept here. The owner must call tick() each tick to refill the budget,
 * which external transfers and spendBudget draw down. changed runs after every real change so the
 * owner hears of it.
 */
package com.teldavo.blacktech.content;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import net.minecraftforge.energy.IEnergyStorage;

/**
 * 气体机器的 FE 口：taking 只收、giving 只出。每 tick 按 rate 重置本 tick 可收发的额度，
 * running 为假时不收也不出。
 */
public final class GasEnergy implements IEnergyStorage {

    private final boolean takes;
    private final LongSupplier capacity;
    private final LongSupplier rate;
    private final BooleanSupplier running;
    private final Runnable changed;

    private long energy;
    /**
     * The remaining transfer allowance for this tick; tick and spendBudget keep it at 0 or above.
     */
    private long budget;

    private GasEnergy(boolean takes, LongSupplier capacity,
                      LongSupplier rate,
                      BooleanSupplier running, Runnable changed) {
        this.takes = takes;
        this.capacity = capacity;
        this.rate = rate;
        this.running = running;
        this.changed = changed;
    }

    /** 只收电的口。 */
    public static GasEnergy taking(LongSupplier capacity,
                                   LongSupplier rate,
                                   BooleanSupplier running, Runnable changed) {
        return new GasEnergy(true, capacity, rate, running, changed);
    }

    /** 只出电的口。 */
    public static GasEnergy giving(LongSupplier capacity,
                                   LongSupplier rate,
                                   BooleanSupplier running, Runnable changed) {
        return new GasEnergy(false, capacity, rate, running, changed);
    }

    /** Call every tick to refresh the budget from rate. */
    public void tick() {
        // A negative rate gives a zero budget, which blocks every transfer until the next refill.
        budget = Math.max(0, rate.getAsLong());
    }

    // ── BE-internal book ──

    public long energy() {
        return energy;
    }

    public long capacity() {
        return Math.max(0, capacity.getAsLong());
    }

    /** 还能存多少。 */
    public long room() {
        return MachineRules.room(energy, capacity());
    }

    /** 按容量夹取后写入，值变了才通知。 */
    public void set(long value) {
        // set leaves the budget alone, so the owner's internal changes are not limited by the FE
        // rate.
        long clamped = MachineRules.clamp(value, capacity());
        if (clamped != energy) {
            energy = clamped;
            changed.run();
        }
    }

    /**
     * 本 tick 还能收发的额度。
     */
    public long budget() {
        return budget;
    }

    public void spendBudget(long amount) {
        // A negative amount counts as 0 and the budget floors at 0, so overspending cannot drive
        // it negative.
        budget = Math.max(0, budget - Math.max(0, amount));
    }

    // ── IEnergyStorage (FE cap face) ──

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        if (!takes || !running.getAsBoolean()) {
            return 0;
        }
        // The accepted amount is bounded through MachineRules.received by the offer, the free room
        // and the remaining budget. A simulated call reports it without storing or spending
        // anything.
        int accepted = MachineRules.received(maxReceive, room(), budget);
        if (!simulate && accepted > 0) {
            energy += accepted;
            budget -= accepted;
            changed.run();
        }
        return accepted;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        if (takes || !running.getAsBoolean()) {
            return 0;
        }
        // The request is first cut to the budget, then MachineRules.pushed bounds it by stored
        // energy.
        int pushed = MachineRules.pushed(energy, Math.min(maxExtract, budget));
        if (!simulate && pushed > 0) {
            energy -= pushed;
            budget -= pushed;
            changed.run();
        }
        return pushed;
    }

    @Override
    public int getEnergyStored() {
        // Capped at Integer.MAX_VALUE, because energy is a long that can exceed int range.
        return (int) Math.min(Integer.MAX_VALUE, energy);
    }

    @Override
    public int getMaxEnergyStored() {
        return (int) Math.min(Integer.MAX_VALUE, capacity());
    }

    @Override
    public boolean canExtract() {
        return !takes;
    }

    @Override
    public boolean canReceive() {
        return takes;
    }

}
