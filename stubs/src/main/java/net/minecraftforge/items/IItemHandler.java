// Stand-in for Forge's `IItemHandler` (host): only the members this mod calls.
package net.minecraftforge.items;

public interface IItemHandler {
}
