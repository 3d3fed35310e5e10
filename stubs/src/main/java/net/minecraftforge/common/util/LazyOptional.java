// Stand-in for Forge's `LazyOptional` (host): only the members this mod calls.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
