// Stand-in for Minecraft's `StringRepresentable` (host): only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
}
