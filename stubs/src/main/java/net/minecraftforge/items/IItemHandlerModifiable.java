// Stand-in for Forge's `IItemHandlerModifiable` (host): only the members this mod calls.
package net.minecraftforge.items;

public interface IItemHandlerModifiable {
}
