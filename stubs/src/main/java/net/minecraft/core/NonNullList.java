// Stand-in for Minecraft's `NonNullList` (host): only the members this mod calls.
package net.minecraft.core;

public class NonNullList<T> {
}
