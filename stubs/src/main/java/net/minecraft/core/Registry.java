// Stand-in for Minecraft's `Registry` (host): only the members this mod calls.
package net.minecraft.core;

public class Registry<T> {
}
