// Stand-in for Forge's `RegistryObject` (host): only the members this mod calls.
package net.minecraftforge.registries;

public class RegistryObject<T> {
}
