// Stand-in for Forge's `Capability` (host): only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
