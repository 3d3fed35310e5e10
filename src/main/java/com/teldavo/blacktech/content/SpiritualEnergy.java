/*
 * Capability for holding spiritual energy; receive and extract return the amount moved, and
 * simulate leaves the store unchanged.
 */
package com.teldavo.blacktech.content;

/** Spiritual energy storage exposed as a capability. */
public interface SpiritualEnergy {
    long stored();
    long capacity();
    long receive(long amount, boolean sensedEnvironment, boolean simulate);
    long extract(long amount, boolean simulate);
    boolean canReceive();
    boolean canExtract();
}
