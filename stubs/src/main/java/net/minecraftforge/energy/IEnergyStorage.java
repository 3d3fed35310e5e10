// Stand-in for Forge's `IEnergyStorage` (host): only the members this mod calls.
package net.minecraftforge.energy;

public interface IEnergyStorage {
}
