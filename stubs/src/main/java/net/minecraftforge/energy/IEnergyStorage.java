// Stand-in for Forge's `IEnergyStorage` (host): a store of Forge Energy (FE) that can be charged and drained.
package net.minecraftforge.energy;

public interface IEnergyStorage {
    /** Adds up to maxReceive; returns how much was (or would be) taken in. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Removes up to maxExtract; returns how much was (or would be) removed. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
