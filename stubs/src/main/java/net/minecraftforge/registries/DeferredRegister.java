// Stand-in for Forge's `DeferredRegister` (host): only the members this mod calls.
package net.minecraftforge.registries;

public class DeferredRegister<T> {
}
