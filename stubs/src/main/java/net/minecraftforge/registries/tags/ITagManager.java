// Stand-in for Forge's `ITagManager` (host): only the members this mod calls.
package net.minecraftforge.registries.tags;

public class ITagManager<T> {
}
